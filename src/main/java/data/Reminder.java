/*
 * Holds one reminder row, read by column position from a cursor, and carries its three fields
 * across a Parcel.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the reminders provider: _id, database, message.
 */
public final class Reminder implements Parcelable {

	public long id;
	public String database;
	public String message;

	public Reminder(Cursor cursor) {
		id = cursor.getLong(0);
		database = cursor.getString(1);
		message = cursor.getString(2);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(database);
		dest.writeString(message);
	}

	/**
	 * Reads in exactly the order writeToParcel writes: id, database, message.
	 */
	protected Reminder(Parcel in) {
		id = in.readLong();
		database = in.readString();
		message = in.readString();
	}

	public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
		@Override
		public Reminder createFromParcel(Parcel in) {
			return new Reminder(in);
		}

		@Override
		public Reminder[] newArray(int size) {
			return new Reminder[size];
		}
	};
}
