/*
 * Links a document, by its row id, to one record taken from an Invoice, with a title, amount and
 * description for the link. The Document2/Invoice constructor fills it from live objects and the
 * cursor constructor from a query row. getField exposes the same data by column name. bindValues
 * writes only the five stored columns named in getColumnNames, in that order.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import db.StatementBinder;
import app.util.DateFormats;
import app.util.MoneyMath;

public final class DocumentEntry implements Cloneable, Parcelable, Attributed {

	public long id;

	public String erpId;

	public String recordId;

	public String recordType;

	public Date date;

	public int number;

	public long documentUid;

	public long recordUid;

	public String title;

	public double amount;

	public String description;

	/**
	 * Either argument may be null, leaving its fields at their defaults. The title starts as the
	 * record's document id. The amount is the absolute amountDue passed through
	 * MoneyMath.roundToCents, so a negative amount due is stored as positive.
	 */
	public DocumentEntry(Document2 doc, Invoice rec) {
		if (doc != null)
			this.documentUid = doc.rowId;
		if (rec != null) {
			this.recordUid = rec.id;

			this.erpId = rec.erpId;
			this.date = rec.issueDate;
			this.recordId = rec.documentId;
			this.recordType = rec.type;
			this.number = rec.number;

			this.title = this.recordId;
			this.amount = MoneyMath.roundToCents(Math.abs(rec.amountDue)).doubleValue();
		}
	}

	public static String getColumnNames() {
		return "uiddokumentu, uidroz, tytulem, kwota, opis";
	}

	public static String getPlaceholders() {
		return "?, ?, ?, ?, ?";
	}

	@Override
	public Object getField(String name) {
		Object result = null;
		// The lookup ignores case. A null or unknown name gives null, numbers come back boxed and
		// the date comes back as yyyy-MM-dd text.
		if (name != null) {
			if ("uiddokumentu".equalsIgnoreCase(name))
				result = this.documentUid;
			else if ("uidroz".equalsIgnoreCase(name))
				result = this.recordUid;
			else if ("iderp".equalsIgnoreCase(name))
				result = this.erpId;
			else if ("idroz".equalsIgnoreCase(name))
				result = this.recordId;
			else if ("typroz".equalsIgnoreCase(name))
				result = this.recordType;
			else if ("numerroz".equalsIgnoreCase(name))
				result = this.number;
			else if ("datawystroz".equalsIgnoreCase(name))
				result = DateFormats.formatDate(this.date, "yyyy-MM-dd");
			else if ("tytulem".equalsIgnoreCase(name))
				result = this.title;
			else if ("kwota".equalsIgnoreCase(name))
				result = this.amount;
			else if ("opis".equalsIgnoreCase(name))
				result = this.description;
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Makes a shallow copy, so the Date object is shared with the copy. The AssertionError cannot
	 * occur because the class implements Cloneable.
	 */
	@Override
	public Object clone() {
		Object object;
		try {
			object = super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
		return object;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		out.writeString(this.erpId);
		out.writeString(this.recordId);
		out.writeString(this.recordType);
		out.writeSerializable(this.date);
		out.writeInt(this.number);
		out.writeLong(this.documentUid);
		out.writeLong(this.recordUid);
		out.writeString(this.title);
		out.writeDouble(this.amount);
		out.writeString(this.description);
	}

	public static final Parcelable.Creator<DocumentEntry> CREATOR = new Parcelable.Creator<data.DocumentEntry>() {

		@Override
		public DocumentEntry createFromParcel(Parcel in) {
			return new DocumentEntry(in);
		}

		@Override
		public DocumentEntry[] newArray(int size) {
			return new DocumentEntry[size];
		}
	};

	/**
	 * Reads by position: 0 to 5 are id and the stored columns, and 6 to 10 are the record fields.
	 * A NULL record uid or number becomes 0.
	 */
	public DocumentEntry(Cursor c) {
		this.id = c.getLong(0);
		this.documentUid = c.getLong(1);
		this.recordUid = c.isNull(2) ? 0 : c.getLong(2);
		this.title = c.getString(3);
		this.amount = c.getDouble(4);
		this.description = c.getString(5);
		this.erpId = c.getString(6);
		this.recordId = c.getString(7);
		this.recordType = c.getString(8);
		this.number = c.isNull(9) ? 0 : c.getInt(9);
		this.date = DateFormats.parseDate(c.getString(10), new String[]{"yyyy-MM-dd"});
	}

	public void bindValues(StatementBinder binder) {
		binder.clear();
		binder.bind(this.documentUid);
		// A recordUid of 0 is written as NULL, and the cursor constructor turns NULL back into 0,
		// so the value survives the round trip.
		binder.bind(this.recordUid != 0 ? this.recordUid : null);
		binder.bind(this.title);
		binder.bind(this.amount);
		binder.bind(this.description);
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them.
	 */
	protected DocumentEntry(Parcel in) {
		this.id = in.readLong();
		this.erpId = in.readString();
		this.recordId = in.readString();
		this.recordType = in.readString();
		this.date = (Date) in.readSerializable();
		this.number = in.readInt();
		this.documentUid = in.readLong();
		this.recordUid = in.readLong();
		this.title = in.readString();
		this.amount = in.readDouble();
		this.description = in.readString();
	}
}
