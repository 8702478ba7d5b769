package print;

/** What follows a highlighted table row: nothing, a dashed line or an empty line. */
public enum Separator {
    NONE, LINE, EMPTY;

    public static Separator parse(String value, Separator defaultValue) {
        if (value == null || value.length() == 0) return defaultValue;

        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
