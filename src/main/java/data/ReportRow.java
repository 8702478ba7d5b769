/*
 * One line of a summary report: a type code plus optional count, net, gross and amount totals for
 * a date span. The cursor constructor marks missing totals with sentinels, which the has* methods
 * test. The type code selects both a display title and a data code from string resources. Every
 * field except note is final; note is set afterwards and travels with the others through the
 * parcel.
 */
package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.mayer.esale2.R;

import java.util.Date;

import print.Printable;

public final class ReportRow implements Parcelable, Printable {

	public final int type;

	public final int count;

	public final double net;

	public final double gross;

	public final double amount;

	public final Date startDate;

	public final Date endDate;

	private String note;

	/**
	 * Column 0 is the type and columns 1 to 4 are the totals. A NULL count becomes -1 and a NULL
	 * money column becomes NaN, so a real zero stays distinct from a missing value. The dates come
	 * from the caller, not the cursor.
	 */
	public ReportRow(Cursor c, Date startDate, Date endDate) {
		this.type = c.getInt(0);
		this.count = c.isNull(1) ? -1 : c.getInt(1);
		this.net = c.isNull(2) ? Double.NaN : c.getDouble(2);
		this.gross = c.isNull(3) ? Double.NaN : c.getDouble(3);
		this.amount = c.isNull(4) ? Double.NaN : c.getDouble(4);
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * Types 0 to 13 each map to a string resource; any other type gives null.
	 */
	public String getItemTitle(Resources res) {
		switch (type) {
			case 0:
				return res.getString(R.string.report_item_invoices);
			case 1:
				return res.getString(R.string.report_item_receipts);
			case 2:
				return res.getString(R.string.report_item_delivery_notes);
			case 3:
				return res.getString(R.string.report_item_return_notes);
			case 4:
				return res.getString(R.string.report_item_sales);
			case 5:
				return res.getString(R.string.report_item_orders);
			case 6:
				return res.getString(R.string.report_item_turnover);
			case 7:
				return res.getString(R.string.report_item_cash_receipts);
			case 8:
				return res.getString(R.string.report_item_cash_payments);
			case 9:
				return res.getString(R.string.report_item_cash);
			case 10:
				return res.getString(R.string.report_item_cash_total);
			case 11:
				return res.getString(R.string.report_item_inventory_receipts);
			case 12:
				return res.getString(R.string.report_item_inventory_transfers);
			case 13:
				return res.getString(R.string.report_item_inventory_operations);
			default:
				return null;
		}
	}

	/**
	 * NaN must be tested with isNaN, since NaN never equals itself, not even another NaN.
	 */
	public boolean hasAmount() {
		return !Double.isNaN(amount);
	}

	/**
	 * A count of zero is a real value; only a negative count, such as the -1 sentinel, reports
	 * false.
	 */
	public boolean hasCount() {
		return count >= 0;
	}

	public boolean hasGross() {
		return !Double.isNaN(gross);
	}

	public boolean hasNet() {
		return !Double.isNaN(net);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * NaN totals and the -1 count are written as they are, so the sentinels survive the parcel
	 * round trip. The order must match the parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.type);
		out.writeInt(this.count);
		out.writeDouble(this.net);
		out.writeDouble(this.gross);
		out.writeDouble(this.amount);
		out.writeSerializable(this.startDate);
		out.writeSerializable(this.endDate);
		out.writeString(this.note);
	}

	public static final Parcelable.Creator<ReportRow> CREATOR = new Parcelable.Creator<data.ReportRow>() {

		@Override
		public ReportRow createFromParcel(Parcel in) {
			return new ReportRow(in);
		}

		@Override
		public ReportRow[] newArray(int size) {
			return new ReportRow[size];
		}
	};

	/**
	 * Uses the same 0 to 13 type codes as getItemTitle; unknown types return null.
	 */
	public String getDataCode(Resources resources) {
		switch (type) {
			case 0:
				return resources.getString(R.string.reports_data_FK);
			case 1:
				return resources.getString(R.string.reports_data_PR);
			case 2:
				return resources.getString(R.string.reports_data_DD);
			case 3:
				return resources.getString(R.string.reports_data_DZ);
			case 4:
				return resources.getString(R.string.reports_data_SALES);
			case 5:
				return resources.getString(R.string.reports_data_ZA);
			case 6:
				return resources.getString(R.string.reports_data_TURNOVER);
			case 7:
				return resources.getString(R.string.reports_data_KP);
			case 8:
				return resources.getString(R.string.reports_data_KW);
			case 9:
				return resources.getString(R.string.reports_data_CASH);
			case 10:
				return resources.getString(R.string.reports_data_CASH_TOTAL);
			case 11:
				return resources.getString(R.string.reports_data_MP);
			case 12:
				return resources.getString(R.string.reports_data_MW);
			case 13:
				return resources.getString(R.string.reports_data_WAREHOUSE_OPS);
			default:
				return null;
		}
	}

	protected ReportRow(Parcel in) {
		this.type = in.readInt();
		this.count = in.readInt();
		this.net = in.readDouble();
		this.gross = in.readDouble();
		this.amount = in.readDouble();
		this.startDate = (Date) in.readSerializable();
		this.endDate = (Date) in.readSerializable();
		this.note = in.readString();
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
