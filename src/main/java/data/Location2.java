/*
 * Holds one entry of a category's item lists, with identity, text fields, priority, rank,
 * quantity, value and an enabled flag. It is read from a cursor by column position or carried
 * through a Parcel. equals and hashCode compare every field except description and source.
 * Category.findItem matches entries on label according to priority.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.text.StringUtils;

import java.util.Locale;

public final class Location2 implements Parcelable
{
    public String uid;
    public String name;
    public String label;
    public String description;
    public String source;
    public int priority;
    public int rank;
    public double quantity;
    public double value;
    public boolean enabled;

    /**
     * Expects at least eleven columns in this order.
     */
    public Location2(Cursor c)
    {
        uid = c.getString(0);
        name = c.getString(1);
        label = c.getString(2);
        description = c.getString(3);
        source = c.getString(4);
        priority = c.getInt(5);
        rank = c.getInt(6);
        quantity = c.getDouble(7);
        value = c.getDouble(8);
        enabled = c.getInt(9) != 0;
        // Column 10 is read but not kept.
        c.getDouble(10);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Location2))
            return false;
        Location2 l = (Location2) o;
        // description and source do not take part in equality.
        return TextUtils.equals(uid, l.uid) && TextUtils.equals(name, l.name) &&
                StringUtils.equalsNullable(label, l.label, true) &&
                priority == l.priority && rank == l.rank &&
                quantity == l.quantity && value == l.value &&
                enabled == l.enabled;
    }

    @Override
    public int hashCode()
    {
        int hash = 31 + (uid == null ? 0 : uid.hashCode());
        hash = hash * 31 + (name == null ? 0 : name.hashCode());
        // The label is lower-cased before hashing, so the hash matches the label comparison made
        // in equals. Note that it uses the default locale.
        hash = hash * 31 + (label == null ? 0 : label.toLowerCase(Locale.getDefault()).hashCode());
        hash = hash * 31 + priority;
        hash = hash * 31 + rank;
        long lo = Double.doubleToLongBits(quantity);
        // The 64-bit pattern of the double is folded into an int by XOR-ing its high and low
        // halves.
        hash = hash * 31 + (int) (lo ^ (lo >>> 32));
        lo = Double.doubleToLongBits(value);
        hash = hash * 31 + (int) (lo ^ (lo >>> 32));
        hash = hash * 31 + (enabled ? 1 : 0);
        return hash;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the Parcel constructor's reads field for field.
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(description);
        dest.writeString(source);
        dest.writeInt(priority);
        dest.writeInt(rank);
        dest.writeDouble(quantity);
        dest.writeDouble(value);
        dest.writeInt(enabled ? 1 : 0);
    }

    protected Location2(Parcel in)
    {
        uid = in.readString();
        name = in.readString();
        label = in.readString();
        description = in.readString();
        source = in.readString();
        priority = in.readInt();
        rank = in.readInt();
        quantity = in.readDouble();
        value = in.readDouble();
        enabled = in.readInt() != 0;
    }

    public static final Creator<Location2> CREATOR = new Creator<Location2>()
    {
        @Override
        public Location2 createFromParcel(Parcel source)
        {
            return new Location2(source);
        }

        @Override
        public Location2[] newArray(int size)
        {
            return new Location2[size];
        }
    };
}
