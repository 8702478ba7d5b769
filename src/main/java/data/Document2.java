/*
 * Document2 holds one business document (a header plus either goods lines or payment entries) and
 * computes its totals. It also carries that document between a database cursor, a SQL statement
 * binder, an Android Parcel and name-based field lookup for printing. The DocumentType decides
 * which list is used: getItems serves non-cash types and getPayments serves cash types. It also
 * decides which extra columns are stored. placeholders, columnNames and bindValues must stay in
 * step: each type yields the same number of columns, "?" markers and bound values, in the same
 * order. For example, FK and PR each give 30, made of 18 shared columns plus 12 extras.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateFormats;
import app.util.MoneyMath;
import content.ProfileSettings;
import db.StatementBinder;
import print.Printable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public final class Document2 implements Cloneable, Parcelable, Printable, Attributed {

	/**
	 * Required by Parcelable; it rebuilds instances through the protected Parcel constructor,
	 * which reads fields in exactly the order writeToParcel writes them.
	 */
	public static final Creator<Document2> CREATOR = new Creator<Document2>() {
		@Override
		public Document2 createFromParcel(Parcel in) {
			return new Document2(in);
		}

		@Override
		public Document2[] newArray(int size) {
			return new Document2[size];
		}
	};

	public String id;
	public String clientId;
	public long rowId;
	public String payerId;
	public String recipientId;
	public String agentId;
	public String addressId;
	public DocumentType type;
	public Date created;
	public Date modified;
	public Date approved;
	public Date gpsTime;
	public long entityOid;
	public int number;
	public int priceNumber;
	public int paymentDays;
	public int realizationDays;
	public int warehouseId;
	public int flags;
	public double net;
	public double gross;
	public double vat;
	public double margin;
	public double marginValue;
	public double cash;
	public double discount;
	public double counter;
	public double latitude;
	public double longitude;
	public boolean grossPricing;
	/**
	 * Only checked for emptiness by hasLinkedIds and carried through the Parcel; it is neither
	 * stored by bindValues nor read from a cursor.
	 */
	public long[] linkedIds;
	public String visitCode;
	public String comment;
	public PaymentType paymentType;
	public DocumentType realizationType;
	/**
	 * Cache filled only by recalculate when the type is a value type and items exist; it stays
	 * null until then and is replaced, not updated, on each recalculation.
	 */
	private VatBreakdown vatBreakdown;
	/**
	 * Both lists are created lazily by getItems and getPayments, and most other members treat a
	 * null list as empty.
	 */
	private ArrayList<DocumentItem> items;
	private ArrayList<DocumentEntry> entries;

	/**
	 * NaN coordinates mean "no position": bindValues turns them into SQL NULL, and the full cursor
	 * constructor turns NULL back into NaN. A priceNumber of -1 marks a price number that was
	 * never set.
	 */
	public Document2() {
		this.created = new Date();
		this.priceNumber = -1;
		this.longitude = Double.NaN;
		this.latitude = Double.NaN;
	}

	public int itemCount() {
		return this.items != null ? this.items.size() : 0;
	}

	public int entryCount() {
		return this.entries != null ? this.entries.size() : 0;
	}

	public boolean hasItems() {
		return this.items != null && !this.items.isEmpty();
	}

	public boolean hasEntries() {
		return this.entries != null && !this.entries.isEmpty();
	}

	/**
	 * Matches on each line's merchandiseUid and returns false when no item list exists yet.
	 */
	public boolean containsItem(long cashId) {
		if (this.items == null) {
			return false;
		}
		for (DocumentItem item : this.items) {
			if (item.merchandiseUid == cashId) {
				return true;
			}
		}
		return false;
	}

	public boolean containsEntry(long recordId) {
		if (this.entries == null) {
			return false;
		}
		for (DocumentEntry entry : this.entries) {
			if (entry.recordUid == recordId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums each line's stored packageCount, so the result is only as current as the last mergeItem
	 * or other update of those counts; it is 0 for a null or empty list.
	 */
	public int totalPackages() {
		int total = 0;
		if (this.items == null) {
			return 0;
		}
		for (DocumentItem item : this.items) {
			total += item.packageCount;
		}
		return total;
	}

	/**
	 * Items and entries are copied element by element, so edits to the copy's lines leave the
	 * original alone. The Date fields, linkedIds and vatBreakdown are still shared with the
	 * original.
	 */
	@Override
	public Object clone() {
		try {
			Document2 copy = (Document2) super.clone();
			if (this.items != null) {
				ArrayList<DocumentItem> list = new ArrayList<DocumentItem>(this.items.size());
				for (DocumentItem item : this.items) {
					list.add((DocumentItem) item.clone());
				}
				copy.items = list;
			}
			if (this.entries != null) {
				ArrayList<DocumentEntry> list = new ArrayList<DocumentEntry>(this.entries.size());
				for (DocumentEntry entry : this.entries) {
					list.add((DocumentEntry) entry.clone());
				}
				copy.entries = list;
			}
			return copy;
		}
		catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}

	/**
	 * Folds item into an existing line that equals() it but is a different instance, adding the
	 * quantities. If item itself is also in the list, that copy is removed first. The item list
	 * must already exist, because size() is called on it directly. It returns false, leaving the
	 * list untouched, when no equal line exists, even if the same instance is present.
	 */
	public boolean mergeItem(DocumentItem item) {
		if (item == null) {
			return false;
		}
		int mergeIdx = -1, sameIdx = -1;
		// The scan stops once both indices are found; if item matches several other lines by
		// equals(), only the last one seen before stopping is used.
		for (int i = 0, z = this.items.size(); i < z; i++) {
			DocumentItem x = this.items.get(i);
			if (item == x) {
				sameIdx = i;
			}
			else if (item.equals(x)) {
				mergeIdx = i;
			}
			if (mergeIdx != -1 && sameIdx != -1) {
				break;
			}
		}
		if (mergeIdx != -1) {
			if (sameIdx != -1) {
				// Example: the list holds [A, B, C], item is A and equals C. Then sameIdx is 0 and
				// mergeIdx is 2. Removing index 0 leaves [B, C], so C is now at index 1.
				this.items.remove(sameIdx);
				// removing an earlier element shifts the merge target down by one
				if (sameIdx < mergeIdx) {
					mergeIdx--;
				}
			}
			DocumentItem x = this.items.get(mergeIdx);
			// item's quantity is still readable after removal because the reference is held
			// locally; the merged line keeps its own price and other fields.
			x.quantity += item.quantity;
			// Whole packages only: a quantity of 25 with packageSize 12 gives floor(2.08), so
			// packageCount becomes 2.
			x.packageCount = (int) Math.floor(x.quantity / x.packageSize);
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return this.id;
	}

	/**
	 * Counts from created. For ZA both realization and payment days are added: day 1 plus 3 plus
	 * 14 gives day 18. Every other type adds payment days only. Calendar.add rolls over month and
	 * year ends.
	 */
	public Date dueDate() {
		Calendar c = Calendar.getInstance();
		c.setTime(this.created);
		if (this.type == DocumentType.ZA) {
			c.add(Calendar.DAY_OF_MONTH, this.realizationDays + this.paymentDays);
		}
		else {
			c.add(Calendar.DAY_OF_MONTH, this.paymentDays);
		}
		return c.getTime();
	}

	/**
	 * created plus realizationDays, using the same Calendar arithmetic as dueDate.
	 */
	public Date realDate() {
		Calendar c = Calendar.getInstance();
		c.setTime(this.created);
		c.add(Calendar.DAY_OF_MONTH, this.realizationDays);
		return c.getTime();
	}

	/**
	 * Returns null for a missing or cash type, so callers must check for null before adding lines.
	 * Otherwise the returned list is the live internal one, created on first use.
	 */
	public ArrayList<DocumentItem> getItems() {
		if (this.type == null || this.type.isCashType()) {
			return null;
		}
		if (this.items == null) {
			this.items = new ArrayList<DocumentItem>(30);
		}
		return this.items;
	}

	/**
	 * The mirror of getItems: only cash types get an entries list, so a document never hands out
	 * both lists.
	 */
	public ArrayList<DocumentEntry> getPayments() {
		if (this.type == null || !this.type.isCashType()) {
			return null;
		}
		if (this.entries == null) {
			this.entries = new ArrayList<DocumentEntry>(5);
		}
		return this.entries;
	}

	/**
	 * Non-payable or untyped documents get null. Otherwise, the first call runs recalculate, which
	 * also overwrites net, gross, vat, margin, marginValue and cash. The result can still be null
	 * if the type is not a value type or there are no items.
	 */
	public VatBreakdown getVatBreakdown(ProfileSettings prefs) {
		if (this.type == null || !this.type.isPayableType()) {
			return null;
		}
		if (this.vatBreakdown == null) {
			this.recalculate(prefs);
		}
		return this.vatBreakdown;
	}

	/**
	 * Rebuilds the totals from the lines. The VAT breakdown supplies net and gross per rate, and
	 * taxes are their difference. Margin comes from purchaseTotal. cash is always rewritten, even
	 * when nothing else is. prefs is dereferenced only on the value-type path with items, so it
	 * must be non-null there.
	 */
	public void recalculate(ProfileSettings prefs) {
		if (this.type == null) {
			return;
		}
		BigDecimal cashAmount = BigDecimal.ZERO;
		if (this.type.isValueType()) {
			if (this.items != null) {
				BigDecimal net = BigDecimal.ZERO;
				BigDecimal gross = BigDecimal.ZERO;
				// load(this) reads this document's lines; the breakdown is keyed by rate, and its
				// per-rate amounts are summed below in BigDecimal to avoid double drift.
				this.vatBreakdown = new VatBreakdown();
				this.vatBreakdown.load(this);
				for (Map.Entry<Double, VatBreakdown.VatAmounts> entry : this.vatBreakdown.entrySet()) {
					VatBreakdown.VatAmounts amounts = entry.getValue();
					net = net.add(amounts.net);
					gross = gross.add(amounts.gross);
				}
				BigDecimal taxes = gross.subtract(net);
				switch (this.type) {
					case FK:
					case PR:
					case PO:
					case WO:
						// Only these four types count a cash-paid document's gross as cash; for
						// any other type cash stays 0 here unless the type is a cash type.
						if (this.isCashPayment()) {
							cashAmount = gross;
						}
						break;
					default:
						break;
				}
				BigDecimal purchaseNet = this.purchaseTotal();
				BigDecimal valueNet = net.subtract(purchaseNet);
				BigDecimal margin;
				// With margin setting 1, margin is a share of net sales; otherwise it is a markup
				// on purchase cost. Example: net 200 and purchase 150 give valueNet 50, so mode 1
				// yields 25.00 and the other mode yields 33.33.
				if (prefs.getMargin() == 1) {
					if (net.signum() != 0) {
						margin = valueNet
								.multiply(MoneyMath.HUNDRED)
								.divide(net, 2, BigDecimal.ROUND_HALF_UP);
					}
					else {
						// With zero net the percentage cannot be computed, so mode 1 reports 100.
						// The markup mode below reports 0 when purchase cost is zero.
						margin = MoneyMath.HUNDRED;
					}
				}
				else {
					if (purchaseNet.signum() != 0) {
						margin = valueNet
								.multiply(MoneyMath.HUNDRED)
								.divide(purchaseNet, 2, BigDecimal.ROUND_HALF_UP);
					}
					else {
						margin = BigDecimal.ZERO;
					}
				}
				// Each stored total is rounded half-up to cents before conversion to double, so
				// the fields hold at most two decimals.
				this.net = net.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				this.gross = gross.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				this.vat = taxes.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				this.margin = margin.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				this.marginValue = valueNet.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			}
		}
		// For cash types the sum of payment entries replaces whatever cash amount was chosen
		// above.
		if (this.type.isCashType()) {
			cashAmount = this.entriesTotal();
		}
		this.cash = cashAmount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Each entry amount goes through MoneyMath.roundToCents before being added, so the total is
	 * the sum of per-entry roundings rather than a rounding of the raw sum.
	 */
	public BigDecimal entriesTotal() {
		if (this.entries == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal x = BigDecimal.ZERO;
		for (DocumentEntry value : this.entries) {
			x = x.add(MoneyMath.roundToCents(value.amount));
		}
		return x;
	}

	/**
	 * Adds MoneyMath.scaledDifference of each line's purchasePrice, quantity and returns.
	 * recalculate subtracts this from net to get marginValue.
	 */
	public BigDecimal purchaseTotal() {
		if (this.items == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal x = BigDecimal.ZERO;
		for (DocumentItem value : this.items) {
			x = x.add(MoneyMath.scaledDifference(value.purchasePrice, value.quantity, value.returns));
		}
		return x;
	}

	public boolean hasItemNotes() {
		if (this.items != null && !this.items.isEmpty()) {
			for (DocumentItem item : this.items) {
				if (item.note != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Requires the same marker character at both the start and the end of clientId; a null
	 * clientId gives false.
	 */
	public boolean isClientIdWrapped() {
		return this.clientId != null && this.clientId.startsWith("ÿ") && this.clientId.endsWith("ÿ");
	}

	/**
	 * Tests bit value 2 of flags; isFlag1Set tests bit 1 and isSuspended tests bit 8, so the three
	 * can be set together.
	 */
	public boolean isFlag2Set() {
		return (this.flags & 2) == 2;
	}

	/**
	 * True only for payment type G with zero payment days; any deferred term makes it false even
	 * for type G.
	 */
	public boolean isCashPayment() {
		return this.paymentType == PaymentType.G && this.paymentDays == 0;
	}

	public boolean isFlag1Set() {
		return (this.flags & 1) == 1;
	}

	/**
	 * True when a line carries a promotion mark; the client can't change then.
	 */
	public boolean hasSalesCode() {
		if (this.items != null) {
			for (DocumentItem item : this.items) {
				if (item.promotionCode != null) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasLinkedIds() {
		return this.linkedIds != null && this.linkedIds.length > 0;
	}

	public boolean isSuspended() {
		return (this.flags & 8) == 8;
	}

	/**
	 * Lookup by the same column names that columnNames uses, compared case-insensitively. Numbers
	 * come back boxed, and dates come back as "yyyy-MM-dd HH:mm:ss" strings. Unknown names and a
	 * null name give null; rowId, marginValue and linkedIds have no name here.
	 */
	@Override
	public Object getField(String name) {
		if (name == null) {
			return null;
		}
		if ("id".equalsIgnoreCase(name)) {
			return this.id;
		}
		if ("idklienta".equalsIgnoreCase(name)) {
			return this.clientId;
		}
		if ("oidpodmiotu".equalsIgnoreCase(name)) {
			return this.entityOid;
		}
		if ("idplatnika".equalsIgnoreCase(name)) {
			return this.payerId;
		}
		if ("idnabywcy".equalsIgnoreCase(name)) {
			return this.recipientId;
		}
		if ("idakwizytora".equalsIgnoreCase(name)) {
			return this.agentId;
		}
		if ("idadresu".equalsIgnoreCase(name)) {
			return this.addressId;
		}
		if ("typ".equalsIgnoreCase(name)) {
			return this.type;
		}
		if ("numer".equalsIgnoreCase(name)) {
			return this.number;
		}
		if ("flagi".equalsIgnoreCase(name)) {
			return this.flags;
		}
		if ("utworzony".equalsIgnoreCase(name)) {
			return DateFormats.formatDate(this.created, "yyyy-MM-dd HH:mm:ss");
		}
		if ("zmodyfikowany".equalsIgnoreCase(name)) {
			return DateFormats.formatDate(this.modified, "yyyy-MM-dd HH:mm:ss");
		}
		if ("zatwierdzony".equalsIgnoreCase(name)) {
			return DateFormats.formatDate(this.approved, "yyyy-MM-dd HH:mm:ss");
		}
		if ("podmiotwarhandl".equalsIgnoreCase(name)) {
			return this.warehouseId;
		}
		if ("typplat".equalsIgnoreCase(name)) {
			return this.paymentType;
		}
		if ("dniplat".equalsIgnoreCase(name)) {
			return this.paymentDays;
		}
		if ("typreal".equalsIgnoreCase(name)) {
			return this.realizationType;
		}
		if ("dnireal".equalsIgnoreCase(name)) {
			return this.realizationDays;
		}
		if ("numerceny".equalsIgnoreCase(name)) {
			return this.priceNumber;
		}
		if ("rabat".equalsIgnoreCase(name)) {
			return this.discount;
		}
		if ("vat".equalsIgnoreCase(name)) {
			return this.vat;
		}
		if ("netto".equalsIgnoreCase(name)) {
			return this.net;
		}
		if ("brutto".equalsIgnoreCase(name)) {
			return this.gross;
		}
		if ("marza".equalsIgnoreCase(name)) {
			return this.margin;
		}
		if ("kodwiz".equalsIgnoreCase(name)) {
			return this.visitCode;
		}
		if ("licznik".equalsIgnoreCase(name)) {
			return this.counter;
		}
		if ("odbrutta".equalsIgnoreCase(name)) {
			return this.grossPricing;
		}
		if ("komentarz".equalsIgnoreCase(name)) {
			return this.comment;
		}
		if ("kasa".equalsIgnoreCase(name)) {
			return this.cash;
		}
		if ("gpsszerokosc".equalsIgnoreCase(name)) {
			return this.latitude;
		}
		if ("gpsdlugosc".equalsIgnoreCase(name)) {
			return this.longitude;
		}
		if ("gpsczasutc".equalsIgnoreCase(name)) {
			return DateFormats.formatDate(this.gpsTime, "yyyy-MM-dd HH:mm:ss");
		}
		return null;
	}

	/**
	 * Reads the full row layout; the list layout is chosen only through the two-argument
	 * constructor.
	 */
	public Document2(Cursor cursor) {
		this(cursor, false);
	}

	/**
	 * Columns are read by position, so the query must select them in exactly this order. The list
	 * layout has 8 columns, and the full layout has 33, starting with rowId. The no-argument
	 * constructor runs first, so fields the list layout skips keep their defaults, such as
	 * priceNumber -1 and NaN coordinates.
	 */
	public Document2(Cursor cursor, boolean list) {
		this();
		if (list) {
			this.id = cursor.getString(0);
			this.clientId = cursor.getString(1);
			this.type = DocumentType.parse(cursor.getString(2), null);
			// created accepts either a full timestamp or a bare date; the other date columns
			// accept only the full timestamp pattern.
			this.created = DateFormats.parseDate(cursor.getString(3), new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"});
			this.modified = DateFormats.parseDate(cursor.getString(4), new String[]{"yyyy-MM-dd HH:mm:ss"});
			// NULL money columns become 0.0 rather than being left unset.
			this.net = cursor.isNull(5) ? 0.0 : cursor.getDouble(5);
			this.gross = cursor.isNull(6) ? 0.0 : cursor.getDouble(6);
			this.cash = cursor.isNull(7) ? 0.0 : cursor.getDouble(7);
		}
		else {
			this.rowId = cursor.getLong(0);
			this.id = cursor.getString(1);
			this.clientId = cursor.getString(2);
			this.agentId = cursor.getString(3);
			this.type = DocumentType.parse(cursor.getString(4), null);
			this.number = cursor.getInt(5);
			this.flags = cursor.getInt(6);
			this.created = DateFormats.parseDate(cursor.getString(7), new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"});
			this.modified = DateFormats.parseDate(cursor.getString(8), new String[]{"yyyy-MM-dd HH:mm:ss"});
			this.paymentType = PaymentType.parse(cursor.getString(9), null);
			this.paymentDays = cursor.isNull(10) ? 0 : cursor.getInt(10);
			this.realizationType = DocumentType.parse(cursor.getString(11), null);
			this.realizationDays = cursor.isNull(12) ? 0 : cursor.getInt(12);
			// A NULL price number reads as 0 here, unlike the -1 default a new document gets.
			this.priceNumber = cursor.isNull(13) ? 0 : cursor.getInt(13);
			this.discount = cursor.isNull(14) ? 0.0 : cursor.getDouble(14);
			this.vat = cursor.isNull(15) ? 0.0 : cursor.getDouble(15);
			this.net = cursor.isNull(16) ? 0.0 : cursor.getDouble(16);
			this.gross = cursor.isNull(17) ? 0.0 : cursor.getDouble(17);
			this.margin = cursor.isNull(18) ? 0.0 : cursor.getDouble(18);
			this.visitCode = cursor.getString(19);
			this.counter = cursor.getDouble(20);
			this.grossPricing = cursor.getInt(21) != 0;
			this.comment = cursor.getString(22);
			this.cash = cursor.isNull(23) ? 0.0 : cursor.getDouble(23);
			// NULL coordinates are restored as NaN, matching the NULL that bindValues writes for
			// NaN.
			this.latitude = cursor.isNull(24) ? Double.NaN : cursor.getDouble(24);
			this.longitude = cursor.isNull(25) ? Double.NaN : cursor.getDouble(25);
			this.gpsTime = DateFormats.parseDate(cursor.getString(26), new String[]{"yyyy-MM-dd HH:mm:ss"});
			this.entityOid = cursor.getLong(27);
			this.approved = DateFormats.parseDate(cursor.getString(28), new String[]{"yyyy-MM-dd HH:mm:ss"});
			this.payerId = cursor.getString(29);
			this.warehouseId = cursor.getInt(30);
			this.recipientId = cursor.getString(31);
			this.addressId = cursor.getString(32);
		}
	}

	/**
	 * Builds the VALUES marker list for the given type: 18 shared markers plus one per extra
	 * column of that type. Example: PO gets 18 + 3 + 6 = 27, matching the 27 names from
	 * columnNames and the 27 values bindValues binds. A null type throws from the switch.
	 */
	public static String placeholders(DocumentType type) {
		switch (type) {
			case FK:
			case PR:
			case ZA:
			{
				return "?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						// extra
						"?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, ?";
			}
			case PO:
			{
				return "?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						// extra
						"?, ?, ?, " +
						"?, ?, ?, ?, ?, ?";
			}
			case WO:
			{
				return "?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						// extra
						"?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, ?";
			}
			case DD:
			case DZ:
			{
				return "?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						// extra
						"?, ?, ?, " +
						"?, ?, ?, ?, ?, " +
						"?, ?, ?";
			}
			case MP:
			case MW:
			case ZP:
			case LI:
			case IN:
			case WG:
			{
				return "?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						// extra
						"?, ?, ?, ?";
			}
			case KP:
			case KPS:
			case KW:
			case KWS:
			{
				return "?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						// extra
						"?";
			}
			case WIZ:
			{
				return "?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						// extra
						"?";
			}
			default:
			{
				return "?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?";
			}
		}
	}

	/**
	 * The 18 shared columns come first, in the order bindValues binds them. Each case then appends
	 * its extra columns in that type's bind order. Types without a case get only the shared 18,
	 * the same as placeholders' default.
	 */
	public static String columnNames(DocumentType type) {
		String cols = "id, idklienta, oidpodmiotu, idplatnika, idnabywcy, idakwizytora, " +
				"idadresu, typ, numer, flagi, utworzony, zmodyfikowany, " +
				"zatwierdzony, licznik, komentarz, gpsszerokosc, gpsdlugosc, gpsczasutc";
		switch (type) {
			case FK:
			case PR:
			{
				cols += ", typplat, dniplat, dnireal, numerceny, rabat, " +
						"podmiotwarhandl, vat, netto, " +
						"brutto, marza, kasa, " +
						"odbrutta";
				break;
			}
			case PO:
			{
				cols += ", typplat, dniplat, " +
						"podmiotwarhandl, vat, netto, " +
						"brutto, marza, kasa, " +
						"odbrutta";
				break;
			}
			case WO:
			{
				cols += ", typplat, dniplat, dnireal, " +
						"podmiotwarhandl, vat, netto, " +
						"brutto, marza, kasa, " +
						"odbrutta";
				break;
			}
			case ZA:
			{
				cols += ", typplat, dniplat, typreal, dnireal, numerceny, rabat, " +
						"podmiotwarhandl, vat, netto, " +
						"brutto, marza, " +
						"odbrutta";
				break;
			}
			case DD:
			case DZ:
			{
				cols += ", typplat, dniplat, numerceny, rabat, " +
						"podmiotwarhandl, vat, netto, " +
						"brutto, marza, kasa, " +
						"odbrutta";
				break;
			}
			case MP:
			case MW:
			case ZP:
			case LI:
			case IN:
			case WG:
			{
				cols += ", numerceny, vat, netto, brutto";
				break;
			}
			case KP:
			case KPS:
			case KW:
			case KWS:
			{
				cols += ", kasa";
				break;
			}
			case WIZ:
			{
				cols += ", kodwiz";
				break;
			}
		}
		return cols;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in the exact order writeToParcel writes; moving or adding a field in one method
	 * without the other shifts every later value.
	 */
	protected Document2(Parcel in) {
		id = in.readString();
		clientId = in.readString();
		payerId = in.readString();
		recipientId = in.readString();
		agentId = in.readString();
		addressId = in.readString();
		visitCode = in.readString();
		comment = in.readString();
		paymentType = (PaymentType) in.readSerializable();
		type = (DocumentType) in.readSerializable();
		realizationType = (DocumentType) in.readSerializable();
		created = (Date) in.readSerializable();
		modified = (Date) in.readSerializable();
		approved = (Date) in.readSerializable();
		gpsTime = (Date) in.readSerializable();
		rowId = in.readLong();
		entityOid = in.readLong();
		number = in.readInt();
		priceNumber = in.readInt();
		paymentDays = in.readInt();
		realizationDays = in.readInt();
		warehouseId = in.readInt();
		flags = in.readInt();
		net = in.readDouble();
		gross = in.readDouble();
		vat = in.readDouble();
		margin = in.readDouble();
		marginValue = in.readDouble();
		cash = in.readDouble();
		discount = in.readDouble();
		counter = in.readDouble();
		latitude = in.readDouble();
		longitude = in.readDouble();
		grossPricing = in.readInt() != 0;
		linkedIds = in.createLongArray();
		vatBreakdown = (VatBreakdown) in.readSerializable();
		// The lists are rebuilt through the item and entry CREATORs; a null list written by
		// writeTypedList comes back as null.
		items = in.createTypedArrayList(DocumentItem.CREATOR);
		entries = in.createTypedArrayList(DocumentEntry.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(clientId);
		dest.writeString(payerId);
		dest.writeString(recipientId);
		dest.writeString(agentId);
		dest.writeString(addressId);
		dest.writeString(visitCode);
		dest.writeString(comment);
		dest.writeSerializable(paymentType);
		dest.writeSerializable(type);
		dest.writeSerializable(realizationType);
		dest.writeSerializable(created);
		dest.writeSerializable(modified);
		dest.writeSerializable(approved);
		dest.writeSerializable(gpsTime);
		dest.writeLong(rowId);
		dest.writeLong(entityOid);
		dest.writeInt(number);
		dest.writeInt(priceNumber);
		dest.writeInt(paymentDays);
		dest.writeInt(realizationDays);
		dest.writeInt(warehouseId);
		// this is needed because the parameter named flags shadows the field; without it the
		// Parcel flags would be stored instead.
		dest.writeInt(this.flags);
		dest.writeDouble(net);
		dest.writeDouble(gross);
		dest.writeDouble(vat);
		dest.writeDouble(margin);
		dest.writeDouble(marginValue);
		dest.writeDouble(cash);
		dest.writeDouble(discount);
		dest.writeDouble(counter);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(grossPricing ? 1 : 0);
		dest.writeLongArray(linkedIds);
		dest.writeSerializable(vatBreakdown);
		dest.writeTypedList(items);
		dest.writeTypedList(entries);
	}

	/**
	 * Clears the statement and binds values in columnNames order for this type. An untyped
	 * document binds nothing, not even the clear.
	 */
	public void bindValues(StatementBinder statement) {
		if (this.type == null) {
			return;
		}
		statement.clear();
		statement.bind(this.id);
		statement.bind(this.clientId);
		statement.bind(this.entityOid);
		statement.bind(this.payerId);
		statement.bind(this.recipientId);
		statement.bind(this.agentId);
		statement.bind(this.addressId);
		statement.bind(this.type);
		statement.bind(this.number);
		statement.bind(this.flags);
		statement.bind(DateFormats.formatDate(this.created, "yyyy-MM-dd HH:mm:ss"));
		statement.bind(DateFormats.formatDate(this.modified, "yyyy-MM-dd HH:mm:ss"));
		statement.bind(DateFormats.formatDate(this.approved, "yyyy-MM-dd HH:mm:ss"));
		statement.bind(this.counter);
		statement.bind(this.comment);
		// NaN coordinates are bound as SQL NULL so no position is stored as NULL rather than NaN.
		statement.bind(Double.isNaN(this.latitude) ? null : this.latitude);
		statement.bind(Double.isNaN(this.longitude) ? null : this.longitude);
		statement.bind(DateFormats.formatDate(this.gpsTime, "yyyy-MM-dd HH:mm:ss"));
		// Each case binds exactly the extra columns columnNames lists for the same type; ZA binds
		// realizationType but no cash, and PO binds no realization days.
		switch (this.type) {
			case FK:
			case PR:
				statement.bind(this.paymentType);
				statement.bind(this.paymentDays);
				statement.bind(this.realizationDays);
				statement.bind(this.priceNumber);
				statement.bind(this.discount);
				statement.bind(this.warehouseId);
				statement.bind(this.vat);
				statement.bind(this.net);
				statement.bind(this.gross);
				statement.bind(this.margin);
				statement.bind(this.cash);
				statement.bind(this.grossPricing);
				break;
			case PO:
				statement.bind(this.paymentType);
				statement.bind(this.paymentDays);
				statement.bind(this.warehouseId);
				statement.bind(this.vat);
				statement.bind(this.net);
				statement.bind(this.gross);
				statement.bind(this.margin);
				statement.bind(this.cash);
				statement.bind(this.grossPricing);
				break;
			case WO:
				statement.bind(this.paymentType);
				statement.bind(this.paymentDays);
				statement.bind(this.realizationDays);
				statement.bind(this.warehouseId);
				statement.bind(this.vat);
				statement.bind(this.net);
				statement.bind(this.gross);
				statement.bind(this.margin);
				statement.bind(this.cash);
				statement.bind(this.grossPricing);
				break;
			case ZA:
				statement.bind(this.paymentType);
				statement.bind(this.paymentDays);
				statement.bind(this.realizationType);
				statement.bind(this.realizationDays);
				statement.bind(this.priceNumber);
				statement.bind(this.discount);
				statement.bind(this.warehouseId);
				statement.bind(this.vat);
				statement.bind(this.net);
				statement.bind(this.gross);
				statement.bind(this.margin);
				statement.bind(this.grossPricing);
				break;
			case DD:
			case DZ:
				statement.bind(this.paymentType);
				statement.bind(this.paymentDays);
				statement.bind(this.priceNumber);
				statement.bind(this.discount);
				statement.bind(this.warehouseId);
				statement.bind(this.vat);
				statement.bind(this.net);
				statement.bind(this.gross);
				statement.bind(this.margin);
				statement.bind(this.cash);
				statement.bind(this.grossPricing);
				break;
			case MP:
			case MW:
			case ZP:
			case LI:
			case IN:
			case WG:
				statement.bind(this.priceNumber);
				statement.bind(this.vat);
				statement.bind(this.net);
				statement.bind(this.gross);
				break;
			case KP:
			case KPS:
			case KW:
			case KWS:
				statement.bind(this.cash);
				break;
			case WIZ:
				statement.bind(this.visitCode);
				break;
			default:
				break;
		}
	}
}
