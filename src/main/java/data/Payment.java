/*
 * Holds the start and end dates of a period and a list of ReportRow objects. getRows hands out the
 * list itself, so callers fill the report by adding to it. The Parcel stores each date as epoch
 * milliseconds, with Long.MIN_VALUE standing for null, followed by the rows.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import print.Printable;

/**
 * The sales summary of a period: one ReportRow per summed item.
 */
public final class Payment implements Parcelable, Printable {

	private final Date startDate;
	private final Date endDate;
	/**
	 * This list is created once and never replaced; getRows returns this same instance.
	 */
	private final ArrayList<ReportRow> rows = new ArrayList<>(14);

	public Payment(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public ArrayList<ReportRow> getRows() {
		return rows;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The report travels in the print intent, so it is written whole: the dates and the rows.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(startDate != null ? startDate.getTime() : Long.MIN_VALUE);
		dest.writeLong(endDate != null ? endDate.getTime() : Long.MIN_VALUE);
		dest.writeTypedList(rows);
	}

	private Payment(Parcel in) {
		final long start = in.readLong();
		final long end = in.readLong();
		startDate = start != Long.MIN_VALUE ? new Date(start) : null;
		endDate = end != Long.MIN_VALUE ? new Date(end) : null;
		// The typed list is read into the existing final list.
		in.readTypedList(rows, ReportRow.CREATOR);
	}

	public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
		@Override
		public Payment createFromParcel(Parcel in) {
			return new Payment(in);
		}

		@Override
		public Payment[] newArray(int size) {
			return new Payment[size];
		}
	};
}
