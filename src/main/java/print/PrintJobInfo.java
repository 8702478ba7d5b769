/*
 * Holds the progress record of one print job (label, creation time, requested and remaining
 * copies, stage) and lets Android pass it as a Parcel.
 */
package print;

import android.os.Parcel;
import android.os.Parcelable;

public final class PrintJobInfo implements Parcelable {

    String name;
    long timestamp; //time the task was created, in ms
    int copies;
    int copiesLeft;
    int stage;

    /**
     * Defaults to one copy and stage 1. PrintTask2 then overwrites the name and both copy counts.
     */
    PrintJobInfo() {
        timestamp = System.currentTimeMillis();
        copiesLeft = copies = 1;
        stage = 1; //initial stage
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in PrintJobInfo(Parcel), because a Parcel
        // stores values without names.
        dest.writeString(this.name);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.copies);
        dest.writeInt(this.copiesLeft);
        dest.writeInt(this.stage);
    }

    protected PrintJobInfo(Parcel in) {
        this.name = in.readString();
        this.timestamp = in.readLong();
        this.copies = in.readInt();
        this.copiesLeft = in.readInt();
        this.stage = in.readInt();
    }

    /**
     * Android's Parcelable contract needs this static CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<PrintJobInfo> CREATOR = new Parcelable.Creator<PrintJobInfo>() {
        @Override
        public PrintJobInfo createFromParcel(Parcel source) {
            return new PrintJobInfo(source);
        }

        @Override
        public PrintJobInfo[] newArray(int size) {
            return new PrintJobInfo[size];
        }
    };
}
