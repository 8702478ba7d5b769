/*
 * Mutable holder for one printer's configuration: model, connection, command byte sequences, page
 * and timing values, and print options. Defaults are set in the field initializers.
 */
package print;

import connection.ConnectionType;

import java.util.HashMap;
import java.util.Locale;

public final class PrinterSettings {

    public PrinterModel model = PrinterModel.USER_DEFINED;
    public ConnectionType connectionType = ConnectionType.NONE;
    /**
     * Null until filled in, and while null supportsCommand returns false for every command.
     */
    public HashMap<PrinterCommand, byte[]> commands;

    public Locale locale;
    public int width = 40;
    public String encoding;
    public String macAddress;
    public int port = 9100;

    public String label;
    public String deviceAddress;
    public String charset;

    public int pageFeed;
    public int startDelay, endDelay, usbInterface, channel;
    public int copyDelay, pageHeight;
    public LineSpacing lineSpacing = LineSpacing.SINGLE;
    public Separator separator = Separator.NONE;
    public boolean discounts = true, drawer = true, secure, autoFeed = true;
    public boolean preview = true;

    public String networkAddress;
    public String footer;
    public boolean totalizers = true, linkedDocuments = true, comments = true;

    /** Determines if current printer supports given command, based on its settings. */
    public boolean supportsCommand(PrinterCommand command) {
        // Only the presence of the key counts, so a command mapped to null or to an empty array
        // still counts as supported.
        return commands != null && commands.containsKey(command);
    }
}
