/*
 * Turns a stored text value into a brand constant, returning the caller's default when the value
 * is empty or unknown.
 */
package print.fiscal;

public enum FiscalBrand {
    NOVITUS, POSNET;

    public static FiscalBrand parse(String value, FiscalBrand defaultValue) {
        if (value == null || value.length() == 0) return defaultValue;

        try {
            // Matching is exact and case-sensitive, so "posnet" falls through to the default.
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
