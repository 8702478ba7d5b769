/*
 * Parses a line spacing by constant name, returning the default for null, empty or unknown text.
 */
package print;

/** Line spacing of printouts. */
public enum LineSpacing {
    SINGLE, DOUBLE;

    public static LineSpacing parse(String value, LineSpacing defaultValue) {
        if (value == null || value.length() == 0) return defaultValue;

        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
