/*
 * Names the printer control and text style commands. For each one it gives the opposite command,
 * the settings key, and whether it is an init or deinit control.
 */
package print;

/** Enumeration of printer commands supported by the application. */
public enum PrinterCommand {
    CTRL_INIT,
    CTRL_DEINIT,
    INTERLINE_SINGLE,
    INTERLINE_DOUBLE,
    STYLE_BOLD,
    STYLE_BOLD_END,
    STYLE_CONDENSED,
    STYLE_CONDENSED_END,
    STYLE_WIDE,
    STYLE_WIDE_END;

    /** Returns inverse of this command, or this command itself if inversion is not supported. */
    public PrinterCommand getInverse() {
        // Pairs init with deinit, single with double line spacing, and each style start with its
        // end, in both directions. Every current constant has a case here, so the default is
        // reached only by a constant added without one.
        switch (this) {
            case CTRL_INIT:
                return CTRL_DEINIT;
            case CTRL_DEINIT:
                return CTRL_INIT;
            case STYLE_BOLD:
                return STYLE_BOLD_END;
            case STYLE_BOLD_END:
                return STYLE_BOLD;
            case INTERLINE_SINGLE:
                return INTERLINE_DOUBLE;
            case INTERLINE_DOUBLE:
                return INTERLINE_SINGLE;
            case STYLE_WIDE:
                return STYLE_WIDE_END;
            case STYLE_WIDE_END:
                return STYLE_WIDE;
            case STYLE_CONDENSED:
                return STYLE_CONDENSED_END;
            case STYLE_CONDENSED_END:
                return STYLE_CONDENSED;
            default:
                return this;
        }
    }

    /** Returns preference key for this command, or null. */
    public String getPreferenceKey() {
        // Each current constant maps to its own key under the prefix "printer:command-". The null
        // default is reached only by a constant that has no case here.
        switch (this) {
            case CTRL_INIT:
                return "printer:command-init";
            case CTRL_DEINIT:
                return "printer:command-deinit";
            case STYLE_BOLD:
                return "printer:command-bold";
            case STYLE_BOLD_END:
                return "printer:command-bold-end";
            case INTERLINE_SINGLE:
                return "printer:command-single-line";
            case INTERLINE_DOUBLE:
                return "printer:command-double-line";
            case STYLE_WIDE:
                return "printer:command-wide";
            case STYLE_WIDE_END:
                return "printer:command-wide-end";
            case STYLE_CONDENSED:
                return "printer:command-condensed";
            case STYLE_CONDENSED_END:
                return "printer:command-condensed-end";
            default:
                return null;
        }
    }

    /** Returns true if this is a control (init/deinit) command. */
    public boolean isControlCommand() {
        // With no default branch, every constant other than the two below falls through to return
        // false.
        switch (this) {
            case CTRL_INIT:
            case CTRL_DEINIT:
                return true;
        }

        return false;
    }
}
