/*
 * Models an invoice built from a Document2 or read back from a cursor or Parcel, and writes itself
 * through a StatementBinder. getColumnNames, getPlaceholders, getField and bindValues all describe
 * the same eleven columns, and bindValues binds values in exactly the column-name order, so the
 * four must change together. The numeric id is read from the cursor and the parcel but is never
 * bound, so it is not among the written columns.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import db.StatementBinder;

import java.util.Date;

import app.util.DateFormats;

public final class Invoice implements Parcelable, Attributed {

    public long id;
    public String erpId;
    public String clientId;
    public String documentId;
    public String type;
    public int number;
    public Date issueDate;
    public Date paymentDate;
    public double amountDue;
    public double initialAmount;
    public String notes;
    public boolean isNew;

    /**
     * The payer, when present, takes precedence over the client as clientId; erpId and documentId
     * both take the document id, both amounts start at the gross value, and the invoice is marked
     * new.
     */
    public Invoice(Document2 doc) {
        erpId = doc.id;
        clientId = doc.payerId != null ? doc.payerId : doc.clientId;
        documentId = doc.id;
        type = doc.type.toString();
        number = doc.number;
        issueDate = doc.created;
        paymentDate = doc.dueDate();
        amountDue = initialAmount = doc.gross;
        isNew = true;
    }

    /**
     * Expects the numeric id in column 0, the ERP id through the initial amount in columns 1 to 9,
     * isNew in column 10 and notes in column 11. A null number or initial amount becomes 0.
     */
    public Invoice(Cursor cursor) {
        id = cursor.getLong(0);
        erpId = cursor.getString(1);
        clientId = cursor.getString(2);
        documentId = cursor.getString(3);
        type = cursor.getString(4);
        number = cursor.isNull(5) ? 0 : cursor.getInt(5);
        // Dates are parsed with the date-only pattern, the same form getField and bindValues
        // write.
        issueDate = DateFormats.parseDate(cursor.getString(6), new String[]{"yyyy-MM-dd"});
        paymentDate = DateFormats.parseDate(cursor.getString(7), new String[]{"yyyy-MM-dd"});
        amountDue = cursor.getDouble(8);
        initialAmount = cursor.isNull(9) ? 0 : cursor.getDouble(9);
        isNew = cursor.getInt(10) != 0;
        notes = cursor.getString(11);
    }

    public static String getColumnNames() {
        return "iderp, idklienta, iddokumentu, typ, numer, datawyst, dataplat, dozaplaty, wartoscpocz, uwagi, nowy";
    }

    public static String getPlaceholders() {
        return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
    }

    /**
     * Names match case-insensitively, so "IDERP" and "iderp" both return erpId; dates come back as
     * yyyy-MM-dd strings, and a null or unknown name gives null.
     */
    @Override
    public Object getField(String name) {
        if (name == null) return null;
        if ("iderp".equalsIgnoreCase(name)) return erpId;
        if ("idklienta".equalsIgnoreCase(name)) return clientId;
        if ("iddokumentu".equalsIgnoreCase(name)) return documentId;
        if ("typ".equalsIgnoreCase(name)) return type;
        if ("numer".equalsIgnoreCase(name)) return number;
        if ("datawyst".equalsIgnoreCase(name)) return DateFormats.formatDate(issueDate, "yyyy-MM-dd");
        if ("dataplat".equalsIgnoreCase(name)) return DateFormats.formatDate(paymentDate, "yyyy-MM-dd");
        if ("dozaplaty".equalsIgnoreCase(name)) return amountDue;
        if ("wartoscpocz".equalsIgnoreCase(name)) return initialAmount;
        if ("uwagi".equalsIgnoreCase(name)) return notes;
        if ("nowy".equalsIgnoreCase(name)) return isNew;
        return null;
    }

    /**
     * Clears the binder first so values from a previous row are not carried over, then binds
     * eleven values in getColumnNames order to fill the eleven placeholders.
     */
    public void bindValues(StatementBinder binder) {
        binder.clear();
        binder.bind(erpId);
        binder.bind(clientId);
        binder.bind(documentId);
        binder.bind(type);
        binder.bind(Integer.valueOf(number));
        binder.bind(DateFormats.formatDate(issueDate, "yyyy-MM-dd"));
        binder.bind(DateFormats.formatDate(paymentDate, "yyyy-MM-dd"));
        binder.bind(Double.valueOf(amountDue));
        binder.bind(Double.valueOf(initialAmount));
        binder.bind(notes);
        binder.bind(Boolean.valueOf(isNew));
    }

    public int describeContents() {
        return 0;
    }

    /**
     * isNew is written before notes, and the Parcel constructor reads them back in that same
     * order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.erpId);
        dest.writeString(this.clientId);
        dest.writeString(this.documentId);
        dest.writeString(this.type);
        dest.writeInt(this.number);
        dest.writeSerializable(this.issueDate);
        dest.writeSerializable(this.paymentDate);
        dest.writeDouble(this.amountDue);
        dest.writeDouble(this.initialAmount);
        dest.writeInt(this.isNew ? 1 : 0);
        dest.writeString(this.notes);
    }

    protected Invoice(Parcel in) {
        this.id = in.readLong();
        this.erpId = in.readString();
        this.clientId = in.readString();
        this.documentId = in.readString();
        this.type = in.readString();
        this.number = in.readInt();
        this.issueDate = (Date) in.readSerializable();
        this.paymentDate = (Date) in.readSerializable();
        this.amountDue = in.readDouble();
        this.initialAmount = in.readDouble();
        this.isNew = in.readInt() != 0;
        this.notes = in.readString();
    }

    public static final Creator<Invoice> CREATOR = new Creator<Invoice>() {
        @Override
        public Invoice createFromParcel(Parcel source) {
            return new Invoice(source);
        }

        @Override
        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };
}
