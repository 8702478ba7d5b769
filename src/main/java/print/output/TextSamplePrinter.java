/*
 * Prints a printer test page: character rulers in normal and condensed pitch, letter and symbol
 * sets, one line per text style, then either numbered lines to the end of the page or blank feed
 * lines. It uses the same init, line-spacing and deinit steps as the report printers and never
 * reads the document passed in.
 */
package print.output;

import android.content.Context;

import com.mayer.esale2.R;

import java.io.IOException;

import print.LineSpacing;
import print.Printable;
import print.PrinterCommand;

final class TextSamplePrinter extends ReportPrinter {

    TextSamplePrinter(Context context) {
        super(context);
    }

    @Override
    protected void printContent(Printable document) throws IOException {
        writeControlCode(PrinterCommand.CTRL_INIT);
        if (preferences.lineSpacing == LineSpacing.DOUBLE && preferences.supportsCommand(PrinterCommand.INTERLINE_DOUBLE)) {
            applyStyle(PrinterCommand.INTERLINE_DOUBLE);
        } else {
            applyStyle(PrinterCommand.INTERLINE_SINGLE);
        }
        // 80-character ruler with a bar every tenth column, for checking the normal line width.
        printText("123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|");
        // Condensed ruler of thirteen ten-character groups plus two digits, 132 characters in all.
        printText("123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|123456789|12", null, PrinterCommand.STYLE_CONDENSED);
        // The letter lines include accented characters, so the page shows how the printer's
        // character set handles them.
        printText("abcdefghijklmnopqrstuvwxyz ąćęłńóśżź");
        printText("ABCDEFGHIJKLMNOPQRSTUVWXYZ ĄĆĘŁŃÓŚŻŹ");
        printText("~@#$%^&*?!+-=_|.,:;<>(){}[]/\\`\'\"");
        newLine();
        printText(getString(R.string.print_text_normal));
        printText(getString(R.string.print_text_bold), null, PrinterCommand.STYLE_BOLD);
        printText(getString(R.string.print_text_wide), null, PrinterCommand.STYLE_WIDE);
        printText(getString(R.string.print_text_condensed), null, PrinterCommand.STYLE_CONDENSED);
        newLine();
        int pageHeight = preferences.pageHeight;
        // The loop starts at lineCount+1: with 20 lines already counted it writes 21: through 99:,
        // and nothing once lineCount reaches 99.
        if (pageHeight > 0) {
            preferences.pageHeight = 0;
            // numbered lines up to 99 with the setting cleared, then restored
            for (int i = lineCount; ++i < 100;)
                writeWrapped(i + ":\r\n");
            // Puts the saved value back so later jobs see the configured page height.
            preferences.pageHeight = pageHeight;
        } else {
            // Without page height, pageFeed blank lines are fed instead; zero or negative feeds
            // none.
            if (preferences.pageFeed > 0)
                for (int i = 0; i < preferences.pageFeed; i++)
                    newLine();
        }
        writeControlCode(PrinterCommand.CTRL_DEINIT);
    }
}
