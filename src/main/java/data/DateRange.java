/*
 * An immutable span between two millisecond instants, where null dates become open ends. The
 * public constructors enforce start <= end, and the parcel round trip copies both values.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public final class DateRange implements Parcelable, Serializable, Cloneable {

	private final long startMillis, endMillis;

	public static final Date MIN_DATE = new Date(0);

	public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

	public static final DateRange ALL_TIME = new DateRange(0, Long.MAX_VALUE);

	/**
	 * Throws IllegalArgumentException when start is after end; equal values give a zero-length
	 * range.
	 */
	public DateRange(long startMillis, long endMillis) {
		if (startMillis > endMillis)
			throw new IllegalArgumentException("Start date is after end date");
		this.startMillis = startMillis;
		this.endMillis = endMillis;
	}

	/**
	 * A null start becomes 0 (MIN_DATE) and a null end Long.MAX_VALUE (MAX_DATE), so either side
	 * can be left open. ALL_TIME is the range with both sides open.
	 */
	public DateRange(Date startDate, Date endDate) {
		this(startDate != null ? startDate.getTime() : 0, endDate != null ? endDate.getTime() : Long.MAX_VALUE);
	}

	public DateRange(Calendar startDate, Calendar endDate) {
		this(startDate != null ? startDate.getTimeInMillis() : 0, endDate != null ? endDate.getTimeInMillis() : Long.MAX_VALUE);
	}

	/**
	 * Zero-length range at the current time.
	 */
	public DateRange() {
		this.startMillis = new Date().getTime();
		this.endMillis = this.startMillis;
	}

	public long getDurationMillis() {
		return this.endMillis - this.startMillis;
	}

	/**
	 * Builds a fresh Date on each call, so changing the returned object does not touch the stored
	 * millis.
	 */
	public Date getEndDate() {
		return new Date(this.endMillis);
	}

	public Date getStartDate() {
		return new Date(this.startMillis);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object == this)
			result = true;
		else
			if (object instanceof DateRange) {
				DateRange other = (DateRange) object;
				result = this.startMillis == other.startMillis && this.endMillis == other.endMillis;
			}
		return result;
	}

	@Override
	public int hashCode() {
		int result = 1;
		// Folds each 64-bit value into 32 bits by XOR of its halves, as Long.hashCode does, so
		// ranges that are equal also hash equally.
		result = 31 * result + (int) (this.startMillis ^ this.startMillis >>> 32);
		result = 31 * result + (int) (this.endMillis ^ this.endMillis >>> 32);
		return result;
	}

	@Override
	public String toString() {
		return DateUtils.formatDateRange(null, this.startMillis, this.endMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.startMillis);
		dest.writeLong(this.endMillis);
	}

	public static final Parcelable.Creator<DateRange> CREATOR = new Parcelable.Creator<data.DateRange>() {

		@Override
		public DateRange createFromParcel(Parcel source) {
			return new DateRange(source);
		}

		@Override
		public DateRange[] newArray(int size) {
			return new DateRange[size];
		}
	};

	/**
	 * Reads in the order writeToParcel writes and does not repeat the start <= end check.
	 */
	protected DateRange(Parcel in) {
		this.startMillis = in.readLong();
		this.endMillis = in.readLong();
	}
}
