/*
 * Mutable long holder that can travel in a Parcel and be passed where a Printable is expected.
 * writeToParcel stores the value as one long, and the Parcel constructor that CREATOR calls reads
 * it back, so both must keep the same layout.
 */
package print.values;

import android.os.Parcel;
import android.os.Parcelable;

import print.Printable;

public final class ParcelableLong implements Parcelable, Printable {

	public long value;

	public ParcelableLong(final long value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeLong(value);
	}

	protected ParcelableLong(final Parcel in) {
		value = in.readLong();
	}

	public static final Parcelable.Creator<ParcelableLong> CREATOR =
		new Parcelable.Creator<ParcelableLong>() {

			@Override
			public ParcelableLong createFromParcel(final Parcel in) {
				return new ParcelableLong(in);
			}

			@Override
			public ParcelableLong[] newArray(final int size) {
				return new ParcelableLong[size];
			}
		};
}
