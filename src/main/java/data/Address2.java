/*
 * Holds one postal address together with its record identity (id, key, label, category, code) and
 * turns it into display text. It is filled from a database cursor by column position, or rebuilt
 * from a Parcel that writeToParcel produced. formatAddress, formatLine and getLines each build the
 * street part with the same joining rules. toString joins the list from getLines with newlines.
 * Any null field is left out of the output.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

public final class Address2 implements Parcelable
{
    public int category;
    public long id;
    public String key;
    public String label;
    public String code;
    public String streetName;
    public String houseNumber;
    public String apartmentNumber;
    public String city;
    public String postalCode;
    public String region;
    public String state;
    public String note;
    public String district;
    public String countryCode;

    public Address2(String label, int category)
    {
        this.label = label;
        this.category = category;
    }

    /**
     * Builds at most two lines: the street part, then city, postal code and country name joined by
     * ", ". The newline is added only when the street part is non-empty. For example, street
     * "Main", house "5", apartment "2", city "Springfield" and postal code "12345" give "Main 5 /
     * 2\nSpringfield, 12345". If every field is null, the result is an empty string.
     */
    public String formatAddress()
    {
        StringBuilder sb = new StringBuilder(60);
        if (streetName != null)
            sb.append(streetName);
        if (houseNumber != null) {
            sb.append(streetName != null ? " " : "");
            sb.append(houseNumber);
        }
        if (apartmentNumber != null) {
            // " / " is used only after a house number. Without one, a plain space is used, even
            // when the street is also null, so the text then starts with a space.
            sb.append(houseNumber != null ? " / " : " ");
            sb.append(apartmentNumber);
        }
        if (city != null || postalCode != null || countryCode != null) {
            if (sb.length() > 0)
                sb.append('\n');
            // lineStart marks where the second line begins, so its ", " separators depend only on
            // that line's own content and not on the street text before it.
            int lineStart = sb.length();
            if (city != null)
                sb.append(city);
            if (postalCode != null) {
                sb.append(sb.length() > lineStart ? ", " : "");
                sb.append(postalCode);
            }
            if (countryCode != null) {
                sb.append(sb.length() > lineStart ? ", " : "");
                sb.append(getCountryName());
            }
        }

        return sb.toString();
    }

    /**
     * Returns null rather than an empty string when no street field is set. Otherwise it returns
     * the same text as the first line of formatAddress.
     */
    public String formatLine()
    {
        if (streetName == null && houseNumber == null && apartmentNumber == null)
            return null;
        StringBuilder sb = new StringBuilder(60);
        if (streetName != null)
            sb.append(streetName);
        if (houseNumber != null) {
            sb.append(streetName != null ? " " : "");
            sb.append(houseNumber);
        }
        if (apartmentNumber != null) {
            sb.append(houseNumber != null ? " / " : " ");
            sb.append(apartmentNumber);
        }
        return sb.toString();
    }

    public String getCountryName()
    {
        if (countryCode == null)
            return null;

        // The code is upper-cased with Locale.ROOT so the conversion does not depend on the device
        // locale. The name is then shown in the default locale.
        Locale loc = new Locale("", countryCode.toUpperCase(Locale.ROOT));
        return loc.getDisplayCountry();
    }

    /**
     * Returns up to five lines in this order: street part, city/postal/country, district,
     * region/state, note. The street line is skipped when it comes out empty. Each other group is
     * added when any of its fields is non-null. For example, region null and state "CA" give the
     * line "CA".
     */
    public ArrayList<String> getLines()
    {
        ArrayList<String> l = new ArrayList<String>(5);
        StringBuilder sb = new StringBuilder(60);

        if (streetName != null)
            sb.append(streetName);
        if (houseNumber != null) {
            sb.append(streetName != null ? " " : "");
            sb.append(houseNumber);
        }
        if (apartmentNumber != null) {
            sb.append(houseNumber != null ? " / " : " ");
            sb.append(apartmentNumber);
        }

        if (sb.length() > 0)
            l.add(sb.toString());
        // The builder is reused for each group. Without resetting it, the next group would be
        // appended onto the previous one.
        sb.setLength(0);

        if (city != null || postalCode != null || countryCode != null) {
            if (city != null)
                sb.append(city);
            if (postalCode != null) {
                sb.append(sb.length() > 0 ? ", " : "");
                sb.append(postalCode);
            }
            if (countryCode != null) {
                sb.append(sb.length() > 0 ? ", " : "");
                sb.append(getCountryName());
            }
            l.add(sb.toString());
            sb.setLength(0);
        }

        if (district != null)
            l.add(district);

        if (region != null || state != null) {
            if (region != null)
                sb.append(region);
            if (state != null) {
                sb.append(sb.length() > 0 ? ", " : "");
                sb.append(state);
            }
            l.add(sb.toString());
            sb.setLength(0);
        }

        if (note != null)
            l.add(note);

        return l;
    }

    /**
     * Only street name and postal code are checked. House number and city may still be null.
     */
    public boolean isComplete()
    {
        return streetName != null && postalCode != null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(120);
        for (String item : getLines()) {
            if (sb.length() != 0)
                sb.append('\n');
            sb.append(item);
        }
        return sb.toString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // The write order must match the Parcel constructor's read order exactly, since Parcel
        // fields carry no names. Note that category is written between label and code.
        parcel.writeLong(id);
        parcel.writeString(key);
        parcel.writeString(label);
        parcel.writeInt(category);
        parcel.writeString(code);
        parcel.writeString(streetName);
        parcel.writeString(houseNumber);
        parcel.writeString(apartmentNumber);
        parcel.writeString(city);
        parcel.writeString(postalCode);
        parcel.writeString(district);
        parcel.writeString(region);
        parcel.writeString(state);
        parcel.writeString(note);
        parcel.writeString(countryCode);
    }

    /**
     * Reads columns by index 0 to 14, so the query must select them in exactly this order.
     * District comes at 10, before region and state.
     */
    public Address2(Cursor c)
    {
        id = c.getLong(0);
        key = c.getString(1);
        label = c.getString(2);
        category = c.getInt(3);
        code = c.getString(4);
        streetName = c.getString(5);
        houseNumber = c.getString(6);
        apartmentNumber = c.getString(7);
        city = c.getString(8);
        postalCode = c.getString(9);
        district = c.getString(10);
        region = c.getString(11);
        state = c.getString(12);
        note = c.getString(13);
        countryCode = c.getString(14);
    }

    /**
     * Reads fields in the same order that writeToParcel writes them.
     */
    protected Address2(Parcel in)
    {
        id = in.readLong();
        key = in.readString();
        label = in.readString();
        category = in.readInt();
        code = in.readString();
        streetName = in.readString();
        houseNumber = in.readString();
        apartmentNumber = in.readString();
        city = in.readString();
        postalCode = in.readString();
        district = in.readString();
        region = in.readString();
        state = in.readString();
        note = in.readString();
        countryCode = in.readString();
    }

    public static final Creator<Address2> CREATOR = new Creator<Address2>()
    {
        @Override
        public Address2 createFromParcel(Parcel in)
        {
            return new Address2(in);
        }

        @Override
        public Address2[] newArray(int size)
        {
            return new Address2[size];
        }
    };
}
