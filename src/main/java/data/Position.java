/*
 * Holds one document line read from a cursor or a Parcel, with equality defined by product id,
 * product name and quantity. hashCode follows the same three fields so positions can serve as set
 * or map keys.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Locale;

import app.text.StringUtils;

public final class Position implements Parcelable {
    public String productId;
    public String productName;
    public String unit;
    public String code;
    public int quantity;
    public double price;
    public BigDecimal amount;

    /**
     * Fills the fields from columns 0 to 5; amount is left null.
     */
    public Position(Cursor cursor) {
        this.productId = cursor.getString(0);
        this.productName = cursor.getString(1);
        this.unit = cursor.getString(2);
        this.code = cursor.getString(3);
        this.quantity = cursor.getInt(4);
        this.price = cursor.getDouble(5);
        cursor.getDouble(6);
    }

    /**
     * Price, unit and code take no part, so two lines with the same product, name and quantity
     * compare equal even at different prices.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object instanceof Position) {
            Position other = (Position) object;
            return TextUtils.equals(productId, other.productId)
                    && StringUtils.equalsNullable(
                            productName,
                            other.productName,
                            true)
                    && quantity == other.quantity;
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((productId == null) ? 0 : productId.hashCode());
        // The name is lowercased with the default locale before hashing, so names differing only
        // in letter case hash alike.
        result = prime * result + ((productName == null) ? 0 : productName.toLowerCase(Locale.getDefault()).hashCode());
        result = prime * result + quantity;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out in the order the Parcel constructor reads them; amount is not written and is
     * null after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeString(this.productName);
        dest.writeString(this.unit);
        dest.writeString(this.code);
        dest.writeInt(this.quantity);
        dest.writeDouble(this.price);
    }

    protected Position(Parcel in) {
        this.productId = in.readString();
        this.productName = in.readString();
        this.unit = in.readString();
        this.code = in.readString();
        this.quantity = in.readInt();
        this.price = in.readDouble();
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel source) {
            return new Position(source);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}
