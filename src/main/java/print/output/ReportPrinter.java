/*
 * Base for reports written as plain text to a file, with subclasses supplying printContent.
 * printReport switches string resources to the configured locale, opens an EncodedWriter, resets
 * the page counters, runs printContent, and then restores the resources and closes the writer even
 * on failure. Text flows from printText through printStyledText, alignText and writeWrapped to
 * newLine, which counts lines and calls newPage to print the footer once the page is full.
 * usedWidth tracks the current line in normal columns, each character taking charScale columns as
 * set by applyStyle.
 */
package print.output;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.mayer.esale2.R;

import app.text.StringUtils;
import app.util.LocaleUtils;
import encoding.Charsets;
import content.ConfigUtils;
import print.PrinterCommand;
import print.PrinterSettings;
import print.Printable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class ReportPrinter {

    /**
     * CR LF line ending; several methods strip exactly these two characters from the end of a
     * value.
     */
    private static final String NEWLINE = "\r\n";

    protected PrinterSettings preferences;
    protected int pageNumber;
    protected int lineCount;
    /**
     * Columns already filled on the current line, in normal-width units; newLine and newPage reset
     * it to 0.
     */
    protected double usedWidth;
    
    /**
     * Width of one character in normal columns: 1.0 normally, 0.6 condensed, 2.0 wide on most
     * models.
     */
    protected double charScale;
    protected boolean condensed;
    private EncodedWriter writer;

    private Context context;
    private Resources resources;
    private String footer;

    ReportPrinter(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * A width of 132 is written back into the settings object as 80 with condensed set, so all
     * later width logic sees 80.
     */
    public void setPreferences(PrinterSettings preferences) {
        this.preferences = preferences;
        if (this.preferences.width == 132) {
            this.preferences.width = 80;
            condensed = true;
        }
        else {
            condensed = false;
        }
    }

    protected String getString(int resId) {
        return resources.getString(resId);
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    /**
     * When pageHeight is positive it is the page length in lines. The page breaks three lines
     * early because newPage writes three lines (blank, dashes, footer), so pageHeight 66 breaks
     * after 63 lines.
     */
    protected void newLine() throws IOException {
        writer.write(NEWLINE);
        usedWidth = 0;
        if (preferences.pageHeight > 0) {
            lineCount++;
            if (lineCount == preferences.pageHeight - 3) {
                newPage();
            }
        }
    }

    /**
     * A null or ROOT locale in the settings means no override, so the device default is used.
     */
    protected Locale getLocale() {
        if (preferences == null) {
            return Locale.getDefault();
        }
        else if (preferences.locale == null || Locale.ROOT.equals(preferences.locale)) {
            return Locale.getDefault();
        }
        else {
            return preferences.locale;
        }
    }

    protected Resources getResources2() {
        return resources;
    }

    protected void printText(String value) throws IOException {
        printText(value, null, null);
    }

    protected void printSeparator() throws IOException {
        printDashLine(preferences.width);
    }

    protected void printText(String value, Alignment alignment) throws IOException {
        printText(value, alignment, null);
    }

    protected void printText(String value, Alignment alignment, PrinterCommand command) throws IOException {
        printStyledText(value, alignment, command);
        newLine();
    }
    
    /**
     * setPreferences must have been called first. Counters are reset on each call, so one printer
     * can print several reports in turn.
     */
    public final void printReport(Printable content, File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("File is null");
        }
        
        if (preferences == null) {
            throw new IllegalStateException("Preferences were not set");
        }
        
        Resources currentResources = this.resources;
        Locale currentLocale = LocaleUtils.getLocale(currentResources);
        Locale overrideLocale = getLocale();
        boolean sameLocale = currentLocale.equals(overrideLocale);
        
        try {
            if (!sameLocale) {
                
                // Set the preferred Locale to Resources for string formatting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    
                    // Create an equivalent context with the preferred Locale and use its resources.
                    Configuration config = new Configuration(resources.getConfiguration());
                    ConfigUtils.setLocale(config, overrideLocale);
                    // Only the resources field is replaced, so the finally block restores it by
                    // reassigning; before API 17 the shared Resources object is changed in place
                    // and must be set back.
                    resources = context.createConfigurationContext(config).getResources();
                }
                else {
                    LocaleUtils.setLocale(resources, overrideLocale);
                }
            }

            String encoding = (preferences.charset != null)
                    ? preferences.charset
                    : Charsets.DEFAULT.name();
            
            // The encoding name comes from the settings or the app default. pageNumber starts at 0
            // and the footer shows pageNumber + 1.
            this.writer = new EncodedWriter(new FileOutputStream(file), encoding);
            this.lineCount = 0;
            this.pageNumber = 0;
            this.charScale = 1.0;
            this.usedWidth = 0;
            printContent(content);
            writer.flush();
        }
        finally {
            if (!sameLocale) {
                
                // Revert configuration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    resources = currentResources;
                }
                else {
                    LocaleUtils.setLocale(resources, currentLocale);
                }
            }
            
            // Closing finishes the encoder and flushes it, and runs even when printing throws.
            if (writer != null) {
                writer.close();
                writer = null;
            }
        }
    }

    /**
     * Writes the page footer and a form feed. It does nothing when pagination is off (pageHeight
     * below 1).
     */
    protected void newPage() throws IOException {
        // Without pagination this returns at once. The footer lines below bypass newLine, so they
        // are not counted and cannot start another page break.
        if (preferences.pageHeight < 1) {
            return;
        }
        
        // New page
        writer.write(NEWLINE);

        // While condensed at width 132, condensed mode is switched off so the footer uses 80
        // normal columns; it is switched back on after the form feed.
        boolean condensedDistance = false;
        if (preferences.width == 132) {
            applyStyle(PrinterCommand.STYLE_CONDENSED_END);
            preferences.width = 80;
            condensedDistance = true;
        }
        
        // Dash line
        for (int i = 0; i < preferences.width; i++) {
            writer.write('-');
        }
        writer.write(NEWLINE);
        
        // Footer and page number
        int w = preferences.width;
        // The footer sits on the left and the page number is padded into the rest of the width:
        // width 80 with a 20-character footer pads it to 60.
        if (footer != null) {
            writer.write(footer);
            w -= footer.length();
        }
        String pageNumberString = resources.getString(R.string.print_page_no, pageNumber + 1);
        writer.write(StringUtils.leftPad(pageNumberString, w));
        
        // Form feed
        writer.write("\r\f");

        if (condensedDistance) {
            preferences.width = 132;
            applyStyle(PrinterCommand.STYLE_CONDENSED);
            charScale = 1.0;
        }
        
        // Counters restart for the next page, which newLine counts from zero.
        pageNumber++;
        lineCount = 0;
        usedWidth = 0;
    }

    /**
     * Control commands are skipped here; they go through writeControlCode directly. After the
     * bytes are written, charScale follows the style so the width math matches the printer. PCL
     * and PJL models keep 1.0 for wide text.
     */
    protected void applyStyle(PrinterCommand command) throws IOException {
        if (command == null || command.isControlCommand()) {
            return;
        }

        writeControlCode(command);

        switch (command) {
        case STYLE_CONDENSED:
            charScale = 0.6;
            break;
        case STYLE_CONDENSED_END:
        case STYLE_WIDE_END:
            charScale = 1.0;
            break;
        case STYLE_WIDE:
            switch (preferences.model) {
            case PCL_BASED:
            case PJL_BASED:
                charScale = 1.0;
                break;
            default:
                charScale = 2.0;
                break;
            }
            break;
        default:
            break;
        }
    }

    protected String getFormattedString(int resId, Object... args) {
        return resources.getString(resId, args);
    }

    protected String alignText(String value, Alignment alignment) {
        return alignText(value, alignment, preferences.width);
    }

    protected String alignText(String value, Alignment alignment, int maxWidth) {
        if (maxWidth < 1) {
            throw new IllegalArgumentException("MaxWidth must be greater then or equal to 1");
        }
        
        if (alignment == null) {
            return value;
        }

        // Width in characters at the current scale, truncated: 48 columns give 24 wide characters,
        // and 80 condensed give 133.
        int width = (int)(maxWidth / charScale);

        if (value == null) {
            // A null value becomes a blank field as wide as the column.
            return StringUtils.leftPad(" ", width);
        }

        int valueLength = value.length();

        // Values that are too long are cut, never wrapped.
        if (valueLength > width) {
            return value.substring(0, width);
        }

        switch (alignment) {
        case RIGHT:
            return StringUtils.leftPad(value, width);
        case CENTER:
            // Example: width 10 and "abc" leave 7 spare; padding left to 6 then right to 10 gives
            // 3 spaces, abc, 4 spaces, so an odd spare space goes right.
            int left = width - valueLength; // extra space
            value = StringUtils.leftPad(value, left / 2 + valueLength);
            value = StringUtils.rightPad(value, width);
            return value;
        case LEFT:
        default:
            return StringUtils.rightPad(value, width);
        }
    }

    /**
     * Writes value from the current column and breaks lines where it would pass preferences.width.
     * A trailing CRLF is left out of the width and emitted through newLine so the line is counted.
     * Null or empty writes nothing.
     */
    protected void writeWrapped(String value) throws IOException {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        double width = preferences.width;
        double availableWidth = width - usedWidth;

        double stringWidth = value.length();
        if (value.endsWith(NEWLINE)) {
            stringWidth -= 2;
        }
        stringWidth *= charScale;

        if (stringWidth <= availableWidth) {
            if (value.endsWith(NEWLINE)) {
                writer.write(value, 0, value.length() - 2);
                newLine();
            }
            else {
                writer.write(value);
                usedWidth += stringWidth;
            }
        }
        else {
            // The split takes as many characters as fit in availableWidth at the current scale,
            // and the remainder is written recursively from a fresh line.
            int l = (int)(availableWidth / charScale);
            // Example: width 48, usedWidth 40, scale 1 and a 12-character value put 8 characters
            // on this line and 4 on the next. If less than one character fits, l is 0 and only the
            // line break is written first.
            writer.write(value.substring(0, l));
            newLine();
            value = value.substring(l);
            writeWrapped(value); // rec. call
        }
    }

    protected void printStyledText(String value, Alignment alignment, PrinterCommand style) throws IOException {
        // The style goes on first so that alignText already uses its charScale.
        if (style != null) {
            applyStyle(style);
        }

        // The CRLF is removed before aligning so the padding counts only visible text, then put
        // back so writeWrapped ends the line.
        if (value != null && value.endsWith(NEWLINE)) {
            value = value.substring(0, value.length() - 2);
            value = alignText(value, alignment);
            value += NEWLINE;
        }
        else {
            value = alignText(value, alignment);
        }
        writeWrapped(value);

        if (style != null) {
            // Apply the reversed operation
            applyStyle(style.getInverse());
        }
    }

    protected void printRow(Columns columns, String... values) throws IOException {
        printRow(columns, "|", false, values);
    }

    protected void printRow(Columns columns, boolean special, String... values) throws IOException {
        printRow(columns, "|", special, values);
    }

    /**
     * Prints one table row and, by recursion, continuation lines for cells longer than their
     * column. The values array is changed in place: cells printed in full become null and
     * overflowing ones keep their remainder. Missing values print as blank columns, and values
     * beyond the column count are ignored.
     */
    protected void printRow(Columns columns, String delimiter, boolean special, String... values) throws IOException {
        final int valuesLen = (values != null) ? values.length : 0;
        final int colsLen = columns.size();
        boolean hadOverflow = false;

        if (values != null) {
            for (int i = 0; i < colsLen; i++) {
                Column column = columns.get(i);
                if (i < valuesLen) {
                    String value = values[i];
                    if (value != null) {
                        value = value.trim();
                    }
                    if (value != null && value.length() > column.width) {
                        // Breaks at the last space at or before index width. Example: width 10 and
                        // "Sales total amount" print Sales, then total, then amount on three
                        // lines. With no space the cell is cut hard at width, without alignment.
                        int p = value.lastIndexOf(' ', column.width);
                        String substring;
                        String text;
                        if (p != -1) {
                            substring = value.substring(0, p);
                            text = alignText(substring, column.alignment, column.width);
                            writeWrapped(text);
                            substring = value.substring(p + 1);
                            values[i] = substring;
                        }
                        else {
                            substring = value.substring(0, column.width);
                            writeWrapped(substring);
                            substring = value.substring(column.width);
                            values[i] = substring;
                        }
                        hadOverflow = true;
                    }
                    else {
                        String text = alignText(value, column.alignment, column.width);
                        writeWrapped(text);
                        values[i] = null;
                    }
                }
                else {
                    writeRepeated(' ', column.width);
                }

                // Delimiters go between columns only, not after the last one.
                if (i != colsLen - 1) {
                    writeWrapped(delimiter);
                }
            }
        }
        else {
            for (int i = 0; i < colsLen; i++) {
                writeRepeated(' ', columns.get(i).width);
                if (i != colsLen - 1) {
                    writeWrapped(delimiter);
                }
            }
        }

        newLine();

        // The separator extra goes only after the last line of a special row.
        if (hadOverflow) {
            // Cells finished in this line are null now, so they print blank in the continuation
            // line.
            printRow(columns, delimiter, special, values);
        }
        else if (special && preferences.separator != null) {
            switch (preferences.separator) {
            case LINE:
                printSeparator();
                break;
            case EMPTY:
                newLine();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Goes through writeWrapped, so the run counts toward usedWidth and wraps like text; zero
     * times writes nothing.
     */
    protected void writeRepeated(char character, int times) throws IOException {
        char[] array = new char[times];
        for (int i = 0; i < times; i++) {
            array[i] = character;
        }
        writeWrapped(new String(array));
    }

    protected void printDashLine(int length) throws IOException {
        writeRepeated('-', length);
        newLine();
    }

    /**
     * Finishes the report. With pagination, it pads blank lines up to the footer position and
     * prints the footer, unless a later page is still empty. The padding bypasses newLine so it
     * cannot trigger a second page break. Without pagination, it prints a dashed tear line
     * followed by pageFeed extra blank lines.
     */
    protected void fillToPageEnd() throws IOException {
        if (preferences.pageHeight > 0) {
            // A page break was just taken and nothing has been written since, so the footer is
            // already out.
            if (usedWidth == 0 && lineCount == 0 && pageNumber > 0) {
                return;
            }

            int tmp = lineCount;
            int end = preferences.pageHeight - 3;
            while (tmp < end) {
                writer.write(NEWLINE);
                tmp++;
            }

            newPage();
        }
        else {
            writer.write(NEWLINE);
            for (int i = 0; i < preferences.width; i++) {
                // Even positions get dashes, so width 5 gives dash, space, dash, space, dash.
                writer.write((i % 2 == 0) ? '-' : ' ');
            }
            writer.write(NEWLINE);
            writer.write(NEWLINE);

            for (int i = 0; i < preferences.pageFeed; i++) {
                writer.write(NEWLINE);
            }
        }
    }

    /**
     * Looks up the raw bytes for the command in the settings and writes them unencoded through the
     * byte path, so they do not count toward usedWidth; a missing or empty entry writes nothing.
     */
    protected void writeControlCode(PrinterCommand command) throws IOException {
        if (command != null && preferences != null) {
            HashMap<PrinterCommand, byte[]> commands = preferences.commands;
            if (commands != null) {
                byte[] code = commands.get(command);
                if (code != null && code.length != 0) {
                    writer.write(code);
                }
            }
        }
    }

    protected abstract void printContent(Printable printable) throws IOException;

    protected enum Alignment {
        LEFT, CENTER, RIGHT
    }

    protected static final class Column {
        public Alignment alignment;
        public int width;

        public Column(int width, Alignment alignment) {
            this.width = width;
            this.alignment = alignment;
        }
    }

    protected static final class Columns extends ArrayList<Column> {

        public Columns(int initialCapacity) {
            super(initialCapacity);
        }

        public void addColumn(int width, Alignment alignment) {
            this.add(new Column(width, alignment));
        }

        /**
         * Returns new Column objects with the same widths, all centered, so changing a header
         * column's alignment leaves this set unchanged.
         */
        public Columns header() {
            Columns data = new Columns(this.size());
            for (Column column : this) {
                data.addColumn(column.width, Alignment.CENTER);
            }
            return data;
        }
    }
}
