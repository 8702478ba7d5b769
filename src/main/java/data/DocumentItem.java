/*
 * Holds one line of a document and moves it between four forms: a new line built from a
 * merchandise and its document, a row of the item list cursor, the parameters of an insert bound
 * through a StatementBinder, and a Parcel. The price setters keep price, netPrice and grossPrice
 * in step through taxRate, so taxRate must be set before either setter runs. getField answers
 * lookups by stored column name plus three merchandise name columns. equals and hashCode decide
 * which lines count as the same merchandise at the same price.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.MoneyMath;
import db.StatementBinder;

/**
 * One line of a document (pozycje). The cursor constructor reads pozycje_list, whose columns are
 * the pozycje columns in table order followed by the merchandise names.
 */
public final class DocumentItem implements Cloneable, Parcelable, Attributed {

	public long rowId;
	public long documentUid;
	public long merchandiseUid;
	public String merchandiseId;
	public String code;
	public String alternateCode;
	public String productId;
	public String name;
	public String shortName;
	public String group;
	public String unit;
	public String note;
	public String feature;
	public String source;
	public String assigned;
	public String promotionCode;
	public String promotionGroup;
	public double quantity;
	public double returns;
	public double baseValue;
	public double listPrice;
	public double savedPrice;
	public double price;
	public double netPrice;
	public double grossPrice;
	public double purchasePrice;
	public double discount;
	public double discountAmount;
	public double grossDiscountAmount;
	public double netValue;
	public double grossValue;
	public double taxRate;
	public double packageSize = 1.0;
	public int packageCount;
	public int priceLevel;
	public int priceMode;
	public int editFlags;
	public boolean agreed;
	public boolean promotional;
	public boolean removable = true;

	/**
	 * A new line for the merchandise, priced at the document's price number.
	 */
	public DocumentItem(Document2 document, Merchandise merchandise) {
		merchandiseUid = merchandise.rowId;
		merchandiseId = merchandise.id;
		code = merchandise.id;
		alternateCode = merchandise.barcode;
		name = merchandise.name;
		shortName = merchandise.code;
		group = merchandise.group;
		unit = merchandise.unit;
		taxRate = merchandise.vatRate;
		// A zero or negative package size on the merchandise falls back to 1.0, the same default
		// the field has.
		packageSize = merchandise.packageSize > 0.0 ? merchandise.packageSize : 1.0;
		purchasePrice = merchandise.cost;
		priceLevel = document.priceNumber;
		listPrice = merchandise.priceAt(document.priceNumber);
		// taxRate is assigned above, before this call, because setPrice reads it to derive
		// grossPrice; listPrice becomes the starting net price.
		setPrice(listPrice);
	}

	/**
	 * Index 0 is _id and indexes 1 to 25 follow getColumnNames; indexes 26 to 30 are the
	 * merchandise columns. productId, source, assigned, baseValue, savedPrice, priceMode and
	 * removable are not read here and keep their defaults.
	 */
	public DocumentItem(Cursor c) {
		rowId = c.getLong(0);
		documentUid = c.getLong(1);
		merchandiseUid = c.getLong(2);
		// code and merchandiseId both come from idtowaru.
		code = merchandiseId = c.getString(3);
		quantity = c.getDouble(4);
		returns = c.getDouble(5);
		packageCount = c.getInt(6);
		priceLevel = c.getInt(7);
		listPrice = c.getDouble(8);
		netPrice = c.getDouble(9);
		grossPrice = c.getDouble(10);
		purchasePrice = c.getDouble(11);
		discount = c.getDouble(12);
		discountAmount = c.getDouble(13);
		grossDiscountAmount = c.getDouble(14);
		netValue = c.getDouble(15);
		grossValue = c.getDouble(16);
		note = c.getString(17);
		feature = c.getString(18);
		agreed = c.getInt(19) != 0;
		editFlags = c.getInt(20);
		promotionCode = c.getString(21);
		promotionGroup = c.getString(22);
		promotional = c.getInt(23) != 0;
		taxRate = c.getDouble(24);
		unit = c.getString(25);
		shortName = c.getString(26);
		name = c.getString(27);
		group = c.getString(28);
		// A null package size reads as 1.0 rather than 0.
		packageSize = c.isNull(29) ? 1.0 : c.getDouble(29);
		alternateCode = c.getString(30);
		// price is not a stored column, so it is restored from the net price.
		price = netPrice;
	}

	/**
	 * Column names, placeholders and bindValues share one order; _id is not among them.
	 */
	public static String getColumnNames() {
		// There are 25 names here, 25 placeholders in getPlaceholders, 25 binds in bindValues and
		// 25 entries in getField's values array. Adding a column means changing all four in the
		// same position.
		return "uiddokumentu, uidtowaru, idtowaru, ilosc, zwroty, opakowan, numerceny, cena, cenan, cenab, cenaz, rabat, upustn, upustb, wartoscn, wartoscb, opis, wartosccechy, uzgodnienie, zmiana, idpromocji, idprogu, gratis, vatstawka, jm";
	}

	public static String getPlaceholders() {
		return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
	}

	public void bindValues(StatementBinder binder) {
		// Resetting the binder starts again at parameter 1, so one binder and statement can be
		// reused row after row.
		binder.clear();
		binder.bind(documentUid);
		binder.bind(merchandiseUid);
		binder.bind(merchandiseId);
		binder.bind(quantity);
		binder.bind(returns);
		binder.bind(packageCount);
		binder.bind(priceLevel);
		binder.bind(listPrice);
		binder.bind(netPrice);
		binder.bind(grossPrice);
		binder.bind(purchasePrice);
		binder.bind(discount);
		binder.bind(discountAmount);
		binder.bind(grossDiscountAmount);
		binder.bind(netValue);
		binder.bind(grossValue);
		binder.bind(note);
		binder.bind(feature);
		binder.bind(agreed);
		binder.bind(editFlags);
		binder.bind(promotionCode);
		binder.bind(promotionGroup);
		binder.bind(promotional);
		binder.bind(taxRate);
		binder.bind(unit);
	}

	/**
	 * Sets the net price and derives the gross price from the tax rate.
	 */
	public void setPrice(double price) {
		this.price = price;
		netPrice = price;
		// The product is rounded to whole cents before dividing. Example: price 9.99 at 23% gives
		// 9.99 * 123 = 1228.77, which rounds to 1229, so gross is 12.29. A rate of zero or below
		// leaves gross equal to net.
		grossPrice = taxRate > 0.0 ? Math.round(price * (100.0 + taxRate)) / 100.0 : price;
	}

	/**
	 * Sets the gross price and derives the net price from the tax rate.
	 */
	public void setValue(double value) {
		grossPrice = value;
		// The net price is rounded to cents. Example: gross 12.29 at 23% gives 12.29 * 10000 / 123
		// = 999.19, which rounds to 999, so net is 9.99. Both price and netPrice take the result.
		price = netPrice = taxRate > 0.0 ? Math.round(value * 10000.0 / (100.0 + taxRate)) / 100.0 : value;
	}

	/**
	 * Sets the discount percent and prices the line at the list price less that percent.
	 */
	public void setDiscount(double percent) {
		discount = percent;
		// The percent is kept as given, while the resulting price goes through setPrice, so net
		// and gross are derived exactly as for a typed price.
		setPrice(MoneyMath.applyDiscount(percent, listPrice).doubleValue());
	}

	/**
	 * The discount actually given, in percent: how far the price lies below the list price.
	 */
	public double getRealDiscount() {
		// This works from price, not from the discount field, so it reflects a price that was
		// typed directly as well as one set through setDiscount.
		return MoneyMath.discountPercentage(price, listPrice).doubleValue();
	}

	@Override
	public Object getField(String name) {
		if (name == null) return null;
		// The names are matched ignoring case, and the values array must keep getColumnNames
		// order, since a match at index i returns values[i]. Example: "ilosc" is index 3 and gives
		// quantity. Primitives come back boxed; a null or unknown name gives null.
		final String[] columns = getColumnNames().split(", ");
		final Object[] values = {documentUid, merchandiseUid, merchandiseId, quantity, returns,
			packageCount, priceLevel, listPrice, netPrice, grossPrice, purchasePrice, discount,
			discountAmount, grossDiscountAmount, netValue, grossValue, note, feature, agreed, editFlags,
			promotionCode, promotionGroup, promotional, taxRate, unit};
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(name)) return values[i];
		}
		if ("skrottowaru".equalsIgnoreCase(name)) return shortName;
		if ("nazwatowaru".equalsIgnoreCase(name)) return this.name;
		if ("grupatowaru".equalsIgnoreCase(name)) return group;
		return null;
	}

	/**
	 * Two lines are equal when they carry the same merchandise at the same price and promotion
	 * marks, so mergeItem may add one into the other.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DocumentItem)) return false;
		final DocumentItem i = (DocumentItem) o;
		// Prices are compared exactly as doubles. Quantity, returns, discounts and note are not
		// compared, so lines that differ only in those count as equal.
		return merchandiseUid == i.merchandiseUid && price == i.price && promotional == i.promotional
			&& TextUtils.equals(merchandiseId, i.merchandiseId)
			&& TextUtils.equals(promotionCode, i.promotionCode)
			&& TextUtils.equals(promotionGroup, i.promotionGroup)
			&& TextUtils.equals(feature, i.feature);
	}

	@Override
	public int hashCode() {
		// Only merchandiseId feeds the hash. Equal lines always share it, so equal lines hash
		// alike.
		return merchandiseId != null ? merchandiseId.hashCode() : 0;
	}

	@Override
	public Object clone() {
		try {
			// The copy is shallow; every field is a primitive or an immutable String, so the copy
			// can be changed without touching the original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this branch is not reached.
			throw new AssertionError();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeLong(documentUid);
		dest.writeLong(merchandiseUid);
		dest.writeString(merchandiseId);
		dest.writeString(code);
		dest.writeString(alternateCode);
		dest.writeString(productId);
		dest.writeString(name);
		dest.writeString(shortName);
		dest.writeString(group);
		dest.writeString(unit);
		dest.writeString(note);
		dest.writeString(feature);
		dest.writeString(source);
		dest.writeString(assigned);
		dest.writeString(promotionCode);
		dest.writeString(promotionGroup);
		// Sixteen doubles whose order must match the indexes read back in the Parcel constructor.
		dest.writeDoubleArray(new double[] {quantity, returns, baseValue,
			listPrice, savedPrice, price, netPrice, grossPrice, purchasePrice, discount, discountAmount,
			grossDiscountAmount, netValue, grossValue, taxRate, packageSize});
		// Seven ints, with each boolean written as 1 or 0.
		dest.writeIntArray(new int[] {packageCount, priceLevel, priceMode, editFlags,
			agreed ? 1 : 0, promotional ? 1 : 0, removable ? 1 : 0});
	}

	/**
	 * Reads in exactly the order writeToParcel writes: three longs, fourteen strings, the double
	 * array, then the int array.
	 */
	protected DocumentItem(Parcel in) {
		rowId = in.readLong();
		documentUid = in.readLong();
		merchandiseUid = in.readLong();
		merchandiseId = in.readString();
		code = in.readString();
		alternateCode = in.readString();
		productId = in.readString();
		name = in.readString();
		shortName = in.readString();
		group = in.readString();
		unit = in.readString();
		note = in.readString();
		feature = in.readString();
		source = in.readString();
		assigned = in.readString();
		promotionCode = in.readString();
		promotionGroup = in.readString();
		final double[] d = in.createDoubleArray();
		quantity = d[0]; returns = d[1]; baseValue = d[2];
		listPrice = d[3]; savedPrice = d[4]; price = d[5]; netPrice = d[6]; grossPrice = d[7];
		purchasePrice = d[8]; discount = d[9]; discountAmount = d[10]; grossDiscountAmount = d[11];
		netValue = d[12]; grossValue = d[13]; taxRate = d[14]; packageSize = d[15];
		final int[] n = in.createIntArray();
		packageCount = n[0]; priceLevel = n[1]; priceMode = n[2]; editFlags = n[3];
		agreed = n[4] != 0; promotional = n[5] != 0; removable = n[6] != 0;
	}

	public static final Creator<DocumentItem> CREATOR = new Creator<DocumentItem>() {
		@Override
		public DocumentItem createFromParcel(Parcel in) {
			return new DocumentItem(in);
		}

		@Override
		public DocumentItem[] newArray(int size) {
			return new DocumentItem[size];
		}
	};
}
