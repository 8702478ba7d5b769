/*
 * Holds one place record, filled either from a database cursor row or from a Parcel, and written
 * back to a Parcel in a fixed field order. Equality and hashing use only title, subtitle, address,
 * city and postal code. Time, phone, website and hours therefore never affect set or map lookups.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class LocationRecord implements Parcelable {

    public long time;
    public String title, subtitle, address, city, postalCode;
    public String phone, website, hours;

    /**
     * Fields are taken by column position: column 1 is time, then title, subtitle, address, phone,
     * website, hours, city and postalCode from columns 2 to 9. Column 0 is read but not stored.
     * The cursor must already be positioned on a row.
     */
    public LocationRecord(Cursor c) {
        if (c == null) throw new IllegalArgumentException("Cursor is null");
        c.getLong(0);
        this.time = c.getLong(1);
        this.title = c.getString(2);
        this.subtitle = c.getString(3);
        this.address = c.getString(4);
        this.phone = c.getString(5);
        this.website = c.getString(6);
        this.hours = c.getString(7);
        this.city = c.getString(8);
        this.postalCode = c.getString(9);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof LocationRecord == false) return false;
        LocationRecord rec = (LocationRecord) other;
        // TextUtils.equals treats two nulls as equal, so records whose compared fields are all
        // null are equal.
        return TextUtils.equals(title, rec.title)
                && TextUtils.equals(subtitle, rec.subtitle)
                && TextUtils.equals(address, rec.address)
                && TextUtils.equals(city, rec.city)
                && TextUtils.equals(postalCode, rec.postalCode);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes exactly the five fields that equals compares, so equal records always hash alike;
        // a null field contributes 0.
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((subtitle == null) ? 0 : subtitle.hashCode());
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((city == null) ? 0 : city.hashCode());
        result = prime * result + ((postalCode == null) ? 0 : postalCode.hashCode());
        return result;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field, because Parcel values are
     * read back by position only.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(website);
        dest.writeString(hours);
        dest.writeString(city);
        dest.writeString(postalCode);
    }

    public static final Creator<LocationRecord> CREATOR = new Creator<LocationRecord>() {
        @Override
        public LocationRecord createFromParcel(Parcel in) {
            return new LocationRecord(in);
        }

        @Override
        public LocationRecord[] newArray(int size) {
            return new LocationRecord[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes; reordering either side shifts every later
     * field.
     */
    protected LocationRecord(Parcel in) {
        time = in.readLong();
        title = in.readString();
        subtitle = in.readString();
        address = in.readString();
        phone = in.readString();
        website = in.readString();
        hours = in.readString();
        city = in.readString();
        postalCode = in.readString();
    }

}
