/*
 * Validates a number string against a per-country pattern and stores the stripped value with an
 * upper-case country code. isValid strips the input with normalize and matches the whole result
 * against the pattern from patternFor. parse calls isValid, strips again and maps GR to EL before
 * building an instance. Instances are immutable and go through a Parcel as number followed by
 * country code.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public final class PhoneNumber implements Parcelable {

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override public PhoneNumber createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the number
            // and the second the country code, matching writeToParcel.
            return new PhoneNumber(in.readString(), in.readString());
        }

        @Override public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    /**
     * A null argument or an unsupported country code throws IllegalArgumentException instead of
     * returning false. The country code is matched case-insensitively.
     */
    public static boolean isValid(CharSequence str, CharSequence countryCode) {
        if (str == null) throw new IllegalArgumentException("Number is null");
        if (countryCode == null) throw new IllegalArgumentException("CountryCode is null");
        return Pattern.matches(patternFor(countryCode), normalize(str));
    }

    public static String normalize(CharSequence str) {
        if (str == null) return null;
        // Removes everything except digits, ASCII letters, '+', '*' and '.', so "12 34-56" becomes
        // "123456". A null input returns null.
        return str.toString().replaceAll("[^0-9A-Za-z+*.]", "");
    }

    public static PhoneNumber parse(CharSequence num, CharSequence country) {
        // Returns null when the stripped number fails the country pattern; exceptions from isValid
        // propagate unchanged.
        if (!isValid(num, country)) return null;

        String simple = normalize(num);
        // Greece is stored as EL
        country = country.toString().toUpperCase(Locale.US);
        // Upper-casing comes first, so "gr" is stored as "EL" too; patternFor accepts both
        // spellings.
        if ("GR".equals(country)) country = "EL";
        return new PhoneNumber(simple, (String) country);
    }

    public static PhoneNumber parse(CharSequence number, Locale locale) {
        // A null locale passes a null country, which makes isValid throw.
        return parse(number, locale != null ? locale.getCountry() : null);
    }

    public final String number, countryCode;

    protected PhoneNumber(String number, String countryCode) {
        this.number = number;
        this.countryCode = countryCode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof PhoneNumber == false) return false;
        PhoneNumber num = (PhoneNumber) other;
        // Because parse stores stripped numbers, "12 34" and "1234" parsed for the same country
        // compare equal.
        return TextUtils.equals(number, num.number)
                && TextUtils.equals(countryCode, num.countryCode);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((number == null) ? 0 : number.hashCode());
        result = prime * result + ((countryCode == null) ? 0 : countryCode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Concatenates with no separator, e.g. country "EL" and number "123456789" give
        // "EL123456789".
        return countryCode + number;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(countryCode);
    }

    // Returns the validation pattern for the given country code
    private static String patternFor(CharSequence cc) {
        if (cc == null) throw new IllegalArgumentException("CountryCode is null");
        cc = cc.toString().toUpperCase(Locale.US);
        // The code is upper-cased before the switch; any code not listed falls to the default and
        // throws.
        switch ((String) cc) {
            case "AT":
                return "^(U[0-9]{8})$";
            case "BE":
                return "^(0[0-9]{9})$";
            case "BG":
                return "^([0-9]{9,10})$";
            case "CY":
                return "^([0-9]{8}[a-zA-Z])$";
            case "CZ":
                return "^([0-9]{8,10})$";
            case "DE":
            case "EE":
                return "^([0-9]{9})$";
            case "EL":
            case "GR":
                return "^([0-9]{9})$";
            case "ES":
                // Accepts a letter, seven digits and a final letter or digit, or a letter or
                // digit, seven digits and a final letter.
                return "^([a-zA-Z][0-9]{7}[0-9a-zA-Z]|[0-9a-zA-Z][0-9]{7}[a-zA-Z])$";
            case "FI":
            case "DK":
                return "^([0-9]{8})$";
            case "FR":
                return "^([a-zA-Z]{2}[0-9]{9})$";
            case "GB":
                // Letter prefixes are literal and upper-case, so "gd123" fails while "GD123"
                // passes.
                return "^([0-9]{9}|[0-9]{12}|GD[0-9]{3}|HA[0-9]{3})$";
            case "HR":
            case "IT":
            case "LV":
                return "^([0-9]{11})$";
            case "HU":
                return "^([0-9]{8})$";
            case "IE":
                // The second character may be '+' or '*', which normalize keeps for this check.
                return "^([0-9][0-9a-zA-Z\\+\\*][0-9]{5}[a-zA-Z])$";
            case "LU":
                return "^([0-9]{8})$";
            case "LT":
                return "^([0-9]{9}|[0-9]{12})$";
            case "MT":
                return "^([0-9]{8})$";
            case "NL":
                return "^([0-9]{9}B[0-9]{2})$";
            case "SE":
                return "^([0-9]{12})$";
            case "SI":
                return "^([0-9]{8})$";
            case "PL":
            case "SK":
                return "^([0-9]{10})$";
            case "PT":
                return "^([0-9]{9})$";
            case "RO":
                // Accepts any run of 2 to 10 digits.
                return "^([0-9]{2,10})$";
            default:
                throw new IllegalArgumentException("Unsupported country code: " + cc);
        }
    }

}
