/*
 * Builds a contractor record from a database cursor row, filling the inherited notification fields
 * and an address. It exposes those values by column-style field name through getField and carries
 * them through a Parcel.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class Contractor extends Notification implements Attributed {

    public Address2 address;

    /**
     * Expects the cursor to sit on a row with at least nine columns in this order: creation time,
     * key, title, text, detail, street, city, postal code and a blocked flag.
     */
    public Contractor(Cursor cursor) {
        createdAt = cursor.getLong(0);

        key = cursor.getString(1);

        title = cursor.getString(2);

        text = cursor.getString(3);

        detail = cursor.getString(4);

        address = new Address2(key, -1);
        address.streetName = cursor.getString(5);
        address.city = cursor.getString(6);
        address.postalCode = cursor.getString(7);

        // Any nonzero integer in the ninth column counts as checked.
        checked = (cursor.getInt(8) != 0);

    }

    @Override
    public Object getField(String name) {
        // Names match regardless of case; a null or unknown name yields null.
        if (name == null) return null;
        if ("id".equalsIgnoreCase(name)) return key;
        if ("skrot".equalsIgnoreCase(name)) return title;
        if ("nazwa1".equalsIgnoreCase(name)) return text;
        if ("nazwa2".equalsIgnoreCase(name)) return detail;
        if ("blokada".equalsIgnoreCase(name)) return checked;

        if ("adres".equalsIgnoreCase(name)) return address.streetName;
        if ("kod".equalsIgnoreCase(name)) return address.city;
        if ("miejscowosc".equalsIgnoreCase(name)) return address.postalCode;
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Superclass fields are written first and the address last; the Parcel constructor reads
        // in the same order, so both must change together.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(address, flags);
    }

    protected Contractor(Parcel in) {
        super(in);
        address = in.readParcelable(Address2.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Contractor> CREATOR = new Parcelable.Creator<Contractor>() {
        @Override
        public Contractor createFromParcel(Parcel source) {
            return new Contractor(source);
        }

        @Override
        public Contractor[] newArray(int size) {
            return new Contractor[size];
        }
    };
}
