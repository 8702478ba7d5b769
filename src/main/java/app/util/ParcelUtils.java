package app.util;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelUtils {

	/** Convert a Parcelable to bytes.
	 *
	 * @param src The Parcelable
	 * @return A byte[] array
	 */
	public static byte[] toByteArray(Parcelable src) {
		if(src == null) {
			return null;
		}
		// The bytes must be taken before recycle(), which returns the parcel to the pool.
		Parcel p = Parcel.obtain();
		src.writeToParcel(p, 0);
		byte[] buf = p.marshall();
		p.recycle();
		return buf;
	}

	/** Turn a bytes array into a Parcel.
	 *
	 * @param buf The data
	 * @return Parcel
	 */
	public static Parcel toParcel(byte[] buf) {
		if(buf == null) {
			return null;
		}
		// The caller owns the returned Parcel.
		Parcel p = Parcel.obtain();
		p.unmarshall(buf, 0, buf.length);
		// unmarshall leaves the position at the end, so it is rewound for reading.
		p.setDataPosition(0);
		return p;
	}

	public static <T> T fromByteArray(byte[] data, Parcelable.Creator<T> creator) {
		Parcel p = toParcel(data);
		if(p == null) {
			return null;
		}
		T result = creator.createFromParcel(p);
		p.recycle();
		return result;
	}
}
