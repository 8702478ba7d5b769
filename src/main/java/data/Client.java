/*
 * Client record that moves between a klienci cursor row, a prepared statement and a Parcel.
 * getColumnNames fixes one order of 42 columns, without _id. getPlaceholders,
 * getUpdateAssignments, bindValues and getField all follow that order, so an insert or update
 * statement built from these strings lines up with bindValues. The cursor constructor expects _id
 * at index 0 and the same columns shifted by one. The inherited key, title, text and detail mirror
 * the id, short name and the two name lines, so the record can be shown as a base-class item.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import db.StatementBinder;

/**
 * A client row of klienci. The key, title, text and detail of the base class hold the id, short
 * name and the two name lines; createdAt holds the rowid.
 */
public final class Client extends Notification implements Attributed {

	public String id;
	public String shortName;
	public String name1;
	public String name2;
	public Address2 address;
	public String taxNumber;
	public String taxNumber2;
	public String phone;
	public String email;
	public String webpage;
	public String group;
	public String route;
	/** rola: 4 payer, 8 recipient. */
	public int flags;
	public String discountId;
	public String discountGroup;
	public double discount;
	public PaymentType paymentType;
	public int paymentDays;
	public int priceNumber;
	public double debt;
	public double debtLimit;
	public int overdueDays;
	public double overdueLimit;
	public long permits;
	public String info1, info2, info3;
	public boolean isNew;
	public boolean blocked;
	public int restriction;
	public String payerId;
	public String buyerId;
	public String comments;

	public Client() {
		// The default constructor gives the client an empty address with no owner id, so address
		// fields can be assigned without a null check.
		address = new Address2(null, -1);
	}

	/**
	 * Reads a whole klienci row (SELECT *): _id first, then the columns in table order. A row
	 * without a payment type gets cash (G), the first of the default types, as the card shows it.
	 */
	public Client(Cursor c) {
		// Index 0 is _id, kept in createdAt. Every later index is one more than the column's place
		// in getColumnNames: nip is place 7, so taxNumber is read from index 8.
		createdAt = c.getLong(0);
		key = id = c.getString(1);
		title = shortName = c.getString(2);
		text = name1 = c.getString(3);
		detail = name2 = c.getString(4);
		// The address is created with the client's id as its owner.
		address = new Address2(id, -1);
		address.streetName = c.getString(5);
		address.city = c.getString(6);
		address.postalCode = c.getString(7);
		taxNumber = c.getString(8);
		taxNumber2 = c.getString(9);
		phone = c.getString(10);
		email = c.getString(11);
		webpage = c.getString(12);
		group = c.getString(13);
		route = c.getString(14);
		flags = c.getInt(15);
		discountId = c.getString(16);
		discountGroup = c.getString(17);
		discount = c.getDouble(18);
		paymentType = PaymentType.parse(c.getString(19), PaymentType.G);
		paymentDays = c.getInt(20);
		priceNumber = c.getInt(21);
		debt = c.getDouble(22);
		debtLimit = c.getDouble(23);
		overdueDays = c.getInt(24);
		overdueLimit = c.getDouble(25);
		permits = c.getLong(26);
		info1 = c.getString(27);
		info2 = c.getString(28);
		info3 = c.getString(29);
		// Flags are stored as integers, and any nonzero value reads as true.
		isNew = c.getInt(30) != 0;
		blocked = c.getInt(31) != 0;
		restriction = c.getInt(32);
		payerId = c.getString(33);
		// The extra address columns come after idplatnika in the table rather than next to the
		// street, so they are read from index 34 onwards.
		address.houseNumber = c.getString(34);
		address.apartmentNumber = c.getString(35);
		address.district = c.getString(36);
		address.region = c.getString(37);
		address.state = c.getString(38);
		address.note = c.getString(39);
		address.countryCode = c.getString(40);
		buyerId = c.getString(41);
		comments = c.getString(42);
	}

	/**
	 * Column names, placeholders, update assignments and bindValues share one order.
	 */
	public static String getColumnNames() {
		return "id, skrot, nazwa1, nazwa2, adres, kod, miejscowosc, nip, nip2, telefon, email, link, grupa, trasa, rola, idr, grupar, rabat, typplat, dniplat, numerceny, dlug, limitdlugu, dniprzeterm, limitprzeterm, zezwolenia, info1, info2, info3, nowy, blokada, ograniczenie, idplatnika, numerdomu, numerlokalu, wojewodztwo, powiat, gmina, poczta, kraj, idnabywcy, uwagi";
	}

	public static String getPlaceholders() {
		// 42 question marks joined by ", " make 124 characters, which fit within the initial
		// capacity.
		StringBuilder sb = new StringBuilder(126);
		// One placeholder is added per column name, so the count follows getColumnNames when
		// columns are added.
		for (String ignored : getColumnNames().split(", ")) {
			if (sb.length() > 0) sb.append(", ");
			sb.append('?');
		}
		return sb.toString();
	}

	public static String getUpdateAssignments() {
		// Each comma gets " = ?" in front of it, and the last column gets it appended: "id, skrot"
		// becomes "id = ?, skrot = ?".
		return getColumnNames().replace(",", " = ?,") + " = ?";
	}

	public void bindValues(StatementBinder binder) {
		// The binds below must keep the order of getColumnNames, because the statement's ?
		// parameters are positional.
		binder.clear();
		binder.bind(id);
		binder.bind(shortName);
		binder.bind(name1);
		binder.bind(name2);
		binder.bind(address.streetName);
		binder.bind(address.city);
		binder.bind(address.postalCode);
		binder.bind(taxNumber);
		binder.bind(taxNumber2);
		binder.bind(phone);
		binder.bind(email);
		binder.bind(webpage);
		binder.bind(group);
		binder.bind(route);
		binder.bind(flags);
		binder.bind(discountId);
		binder.bind(discountGroup);
		binder.bind(discount);
		binder.bind(paymentType);
		binder.bind(paymentDays);
		binder.bind(priceNumber);
		binder.bind(debt);
		binder.bind(debtLimit);
		binder.bind(overdueDays);
		binder.bind(overdueLimit);
		binder.bind(permits);
		binder.bind(info1);
		binder.bind(info2);
		binder.bind(info3);
		binder.bind(isNew);
		binder.bind(blocked);
		binder.bind(restriction);
		binder.bind(payerId);
		binder.bind(address.houseNumber);
		binder.bind(address.apartmentNumber);
		binder.bind(address.district);
		binder.bind(address.region);
		binder.bind(address.state);
		binder.bind(address.note);
		binder.bind(address.countryCode);
		binder.bind(buyerId);
		binder.bind(comments);
	}

	@Override
	public Object getField(String name) {
		if (name == null) return null;
		// The name is matched case-insensitively, and its index in the column list picks the value
		// at the same index: "NIP" is index 7 and returns taxNumber.
		final String[] columns = getColumnNames().split(", ");
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(name)) {
				// The values array is built only once a name has matched, and its order must stay
				// in step with getColumnNames.
				final Object[] values = {id, shortName, name1, name2, address.streetName, address.city,
					address.postalCode, taxNumber, taxNumber2, phone, email, webpage, group, route, flags,
					discountId, discountGroup, discount, paymentType, paymentDays, priceNumber, debt,
					debtLimit, overdueDays, overdueLimit, permits, info1, info2, info3, isNew, blocked,
					restriction, payerId, address.houseNumber, address.apartmentNumber, address.district,
					address.region, address.state, address.note, address.countryCode, buyerId, comments};
				return values[i];
			}
		}
		// An unknown name gives null, the same as a column whose value is null.
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base-class fields go first; the Parcel constructor reads them back through super(in)
		// at the same point.
		super.writeToParcel(dest, flags);
		dest.writeString(id);
		dest.writeString(shortName);
		dest.writeString(name1);
		dest.writeString(name2);
		// The address is written as one nested parcelable rather than field by field.
		dest.writeParcelable(address, flags);
		dest.writeString(taxNumber);
		dest.writeString(taxNumber2);
		dest.writeString(phone);
		dest.writeString(email);
		dest.writeString(webpage);
		dest.writeString(group);
		dest.writeString(route);
		dest.writeInt(this.flags);
		dest.writeString(discountId);
		dest.writeString(discountGroup);
		dest.writeDouble(discount);
		// The payment type goes through Java serialization and is read back with a cast.
		dest.writeSerializable(paymentType);
		dest.writeInt(paymentDays);
		dest.writeInt(priceNumber);
		dest.writeDouble(debt);
		dest.writeDouble(debtLimit);
		dest.writeInt(overdueDays);
		dest.writeDouble(overdueLimit);
		dest.writeLong(permits);
		dest.writeString(info1);
		dest.writeString(info2);
		dest.writeString(info3);
		dest.writeInt(isNew ? 1 : 0);
		dest.writeInt(blocked ? 1 : 0);
		dest.writeInt(restriction);
		// Here payerId, buyerId and comments come last, unlike in the column order; only the
		// Parcel constructor's order has to match this one.
		dest.writeString(payerId);
		dest.writeString(buyerId);
		dest.writeString(comments);
	}

	protected Client(Parcel in) {
		super(in);
		id = in.readString();
		shortName = in.readString();
		name1 = in.readString();
		name2 = in.readString();
		// The nested address needs Address2's class loader to be recreated.
		address = in.readParcelable(Address2.class.getClassLoader());
		taxNumber = in.readString();
		taxNumber2 = in.readString();
		phone = in.readString();
		email = in.readString();
		webpage = in.readString();
		group = in.readString();
		route = in.readString();
		flags = in.readInt();
		discountId = in.readString();
		discountGroup = in.readString();
		discount = in.readDouble();
		paymentType = (PaymentType) in.readSerializable();
		paymentDays = in.readInt();
		priceNumber = in.readInt();
		debt = in.readDouble();
		debtLimit = in.readDouble();
		overdueDays = in.readInt();
		overdueLimit = in.readDouble();
		permits = in.readLong();
		info1 = in.readString();
		info2 = in.readString();
		info3 = in.readString();
		isNew = in.readInt() != 0;
		blocked = in.readInt() != 0;
		restriction = in.readInt();
		payerId = in.readString();
		buyerId = in.readString();
		comments = in.readString();
	}

	/**
	 * Android finds this CREATOR field by name when it rebuilds a Client from a Parcel.
	 */
	public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
		@Override
		public Client createFromParcel(Parcel source) {
			return new Client(source);
		}

		@Override
		public Client[] newArray(int size) {
			return new Client[size];
		}
	};
}
