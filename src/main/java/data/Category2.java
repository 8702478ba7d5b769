/*
 * Parcelable value built from a cursor whose first four columns are id, name, type and number. The
 * parcel writes and reads those same four fields in the same order. toString returns the name, so
 * a list widget can show the object directly.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A document that can be linked into another one: _id, id, typ, numer of dokumenty.
 */
public final class Category2 implements Parcelable {

	public long id;
	public String name;
	public String type;
	public int number;

	/**
	 * Columns are read by position, so the query must select them in exactly this order.
	 */
	public Category2(Cursor c) {
		id = c.getLong(0);
		name = c.getString(1);
		type = c.getString(2);
		number = c.getInt(3);
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeInt(number);
	}

	/**
	 * The read order must match writeToParcel field for field.
	 */
	protected Category2(Parcel in) {
		id = in.readLong();
		name = in.readString();
		type = in.readString();
		number = in.readInt();
	}

	public static final Creator<Category2> CREATOR = new Creator<Category2>() {
		@Override
		public Category2 createFromParcel(Parcel in) {
			return new Category2(in);
		}

		@Override
		public Category2[] newArray(int size) {
			return new Category2[size];
		}
	};
}
