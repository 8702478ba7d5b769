package encoding;

import java.nio.charset.Charset;

/**
 * Character sets the app reads and writes with: its own files in UTF-8, the exchange files and
 * the printers in the Polish Windows code page.
 */
public final class Charsets {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /** The database scripts in the assets. */
    public static final Charset SCRIPTS = UTF_8;

    /** The tab-separated exchange files (*.ppc). */
    public static final Charset EXCHANGE = Charset.forName("windows-1250");

    /** Printers with no charset of their own. */
    public static final Charset DEFAULT = EXCHANGE;

    /** Frames sent to the fiscal printers. */
    public static final Charset PRINTER = EXCHANGE;

    private Charsets() { }

    public static Charset forName(String charsetName) {
        return Charset.forName(charsetName);
    }
}
