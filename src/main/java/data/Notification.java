/*
 * Abstract base for notification records with a key, title, text, detail, checked flag and
 * creation time, giving text formatting and Parcel support that subclasses extend.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Subclasses must write these fields first and read them back through Notification(Parcel) in the same
 * order.
 */
public abstract class Notification implements Parcelable {

    protected Notification() {
    }

    public String key, title, text, detail;
    public boolean checked;
    public long createdAt;

    /**
     * Title is shown only when requested and non-empty. Example: title "A", text "B" gives "[A]
     * B"; empty text gives "[A]"; no title and no text with key "k" gives "{k}".
     */
    public String format(boolean title) {
        title &= !TextUtils.isEmpty(this.title);
        if (!TextUtils.isEmpty(text))
            return title ? String.format("[%s] %s", this.title, text) : text;
        return title ? String.format("[%s]", this.title) : String.format("{%s}", key);
    }

    @Override
    public String toString() {
        return format(true);
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(detail);
        // The boolean travels as 1 or 0 and is read back as any nonzero value being true.
        dest.writeInt(checked ? 1 : 0);
        dest.writeLong(createdAt);
    }

    protected Notification(Parcel in) {
        key = in.readString();
        title = in.readString();
        text = in.readString();
        detail = in.readString();
        checked = in.readInt() != 0;
        createdAt = in.readLong();
    }

}
