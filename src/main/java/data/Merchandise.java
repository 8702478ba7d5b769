/*
 * Reads a towary row into a raw Object array indexed like COLUMNS, then fills the typed fields
 * from that array. The array is kept for getField and is the only thing written to a Parcel, so a
 * parceled merchandise rebuilds every field through the same private constructor. priceAt maps a
 * price number to a net price field. maxQuantity, featureMode, featureInputMode, featureId and
 * quantityLimitMode are never set here and keep their defaults.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A merchandise row of towary. Price levels 0 to 9 are cena and cena1 to cena9; the special
 * levels -1 to -5 are the purchase (cenaz), minimum (cenam), fixed (cenat), deposit (cenak) and
 * cenau prices.
 */
public final class Merchandise implements Parcelable, Attributed {

	/**
	 * The constructor reads fields by position, so this order must match the column order of the
	 * cursor.
	 */
	private static final String[] COLUMNS = {"_id", "id", "skrot", "nazwa", "producent", "typ",
		"grupa", "klasa", "stan", "stanpomocniczy", "stanogolny", "jm", "opak", "vatstawka", "swwpkwiu",
		"cena", "cenab", "cena1", "cenab1", "cena2", "cenab2", "cena3", "cenab3", "cena4", "cenab4",
		"cena5", "cenab5", "cena6", "cenab6", "cena7", "cenab7", "cena8", "cenab8", "cena9", "cenab9",
		"cenam", "cenaz", "cenat", "cenau", "idr", "grupar", "rabatmax", "marzamin", "barkod", "link",
		"wymaganezezwolenia", "info1", "info2", "info3", "nowy", "blokada", "promocja", "cenak", "opis",
		"uwagi"};

	public long rowId;
	public String id;
	public String code;
	public String name;
	public String producer;
	/** 1 = no stock kept. */
	public int type;
	public String group;
	public String classCode;
	public double stock;
	public double auxStock;
	public double generalStock;
	public String unit;
	public double packageSize;
	public double vatRate;
	public String swwpkwiu;
	/** Net prices of levels 0 to 9. */
	public double[] prices = new double[10];
	public double fixedMinPrice;
	public double cost;
	public double fixedPrice;
	public double otherPrice;
	public double depositPrice;
	public double maxQuantity;
	public int featureMode;
	public int featureInputMode;
	public String featureId;
	public int quantityLimitMode;
	public String discountId;
	public String discountGroup;
	public double maxDiscount;
	public double minMargin;
	public String barcode;
	public String webpage;
	public long permits;
	public String info1, info2, info3;
	public boolean isNew;
	public boolean blocked;
	public boolean promotion;
	public String description;
	public String remarks;
	private Object[] values;

	public Merchandise(Cursor c) {
		this(read(c));
	}

	private static Object[] read(Cursor c) {
		final Object[] values = new Object[COLUMNS.length];
		// Only as many cells as both the cursor and COLUMNS have are read. Extra cursor columns
		// are dropped, and missing ones stay null, which number turns into 0 and text into null.
		for (int i = 0, n = Math.min(c.getColumnCount(), COLUMNS.length); i < n; i++) {
			switch (c.getType(i)) {
				// Integers are stored as Long and floats as Double, nulls stay null, and every
				// other type is taken as text.
				case Cursor.FIELD_TYPE_INTEGER: values[i] = c.getLong(i); break;
				case Cursor.FIELD_TYPE_FLOAT: values[i] = c.getDouble(i); break;
				case Cursor.FIELD_TYPE_NULL: break;
				default: values[i] = c.getString(i); break;
			}
		}
		return values;
	}

	private Merchandise(Object[] v) {
		values = v;
		rowId = (long) number(0);
		id = text(1);
		code = text(2);
		name = text(3);
		producer = text(4);
		type = (int) number(5);
		group = text(6);
		classCode = text(7);
		stock = number(8);
		auxStock = number(9);
		generalStock = number(10);
		unit = text(11);
		packageSize = number(12);
		vatRate = number(13);
		swwpkwiu = text(14);
		prices[0] = number(15);
		for (int level = 1; level <= 9; level++) {
			// Net and gross prices alternate from index 15, so level n sits at 15 + 2n. Example:
			// level 3 reads index 21, cena3, which skips the gross cenab columns.
			prices[level] = number(15 + 2 * level);
		}
		fixedMinPrice = number(35);
		cost = number(36);
		fixedPrice = number(37);
		otherPrice = number(38);
		discountId = text(39);
		discountGroup = text(40);
		// When rabatmax is null, the discount limit is 100 rather than 0.
		maxDiscount = v[41] == null ? 100.0 : number(41);
		minMargin = number(42);
		barcode = text(43);
		webpage = text(44);
		permits = (long) number(45);
		info1 = text(46);
		info2 = text(47);
		info3 = text(48);
		isNew = number(49) != 0;
		blocked = number(50) != 0;
		promotion = number(51) != 0;
		depositPrice = number(52);
		description = text(53);
		remarks = text(54);
	}

	private double number(int i) {
		final Object value = values[i];
		// A Long or Double converts directly. Text is parsed, so "12.5" gives 12.5 and "abc" gives
		// 0.
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value == null) return 0.0;
		try {
			return Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	private String text(int i) {
		return values[i] != null ? values[i].toString() : null;
	}

	/**
	 * @param level price number -5 to 9
	 * @return the net price of that level, 0 for an unknown level
	 */
	public double priceAt(int level) {
		switch (level) {
			case -1: return cost;
			case -2: return fixedMinPrice;
			case -3: return fixedPrice;
			case -4: return depositPrice;
			case -5: return otherPrice;
			// A level outside -5 to 9, such as 10 or -6, gives 0.
			default: return level >= 0 && level <= 9 ? prices[level] : 0.0;
		}
	}

	@Override
	public Object getField(String name) {
		if (name == null) return null;
		for (int i = 0; i < values.length; i++) {
			// The raw cell is returned, which is a Long, Double, String or null, not the typed
			// field.
			if (COLUMNS[i].equalsIgnoreCase(name)) return values[i];
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing the raw array is enough, because createFromParcel passes it back through the
		// private constructor, which derives every field again.
		dest.writeArray(values);
	}

	public static final Creator<Merchandise> CREATOR = new Creator<Merchandise>() {
		@Override
		public Merchandise createFromParcel(Parcel in) {
			return new Merchandise(in.readArray(Merchandise.class.getClassLoader()));
		}

		@Override
		public Merchandise[] newArray(int size) {
			return new Merchandise[size];
		}
	};
}
