/*
 * Holds a category (code, title, mode, target) with two optional lists of Location2 entries, and
 * measures how far a document's items meet it. Objects come from a cursor or a Parcel. The lists
 * are set only through the package-private setters or by unparceling. computePercent sums the
 * document's unassigned items against a list of positions. It writes per-position totals into each
 * Position and returns one capped percentage.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.MoneyMath;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

public final class Category implements Parcelable
{
    public String code;
    public String title;
    public int mode;
    public int position;
    public double target;
    public boolean hidden;
    private ArrayList<Location2> primaryItems;
    private ArrayList<Location2> secondaryItems;

    /**
     * Only four columns are read. position and hidden keep their defaults, and both item lists
     * stay null until the setters are called.
     */
    public Category(Cursor c)
    {
        code = c.getString(0);
        title = c.getString(1);
        mode = c.getInt(2);
        target = c.getDouble(3);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(code);
        dest.writeString(title);
        dest.writeInt(mode);
        dest.writeInt(position);
        dest.writeDouble(target);
        dest.writeInt(hidden ? 1 : 0);
        // A null list is written as such and comes back as null from createTypedArrayList, so the
        // has-methods stay correct after unparceling.
        dest.writeTypedList(primaryItems);
        dest.writeTypedList(secondaryItems);
    }

    protected Category(Parcel in)
    {
        code = in.readString();
        title = in.readString();
        mode = in.readInt();
        position = in.readInt();
        target = in.readDouble();
        hidden = in.readInt() != 0;
        primaryItems = in.createTypedArrayList(Location2.CREATOR);
        secondaryItems = in.createTypedArrayList(Location2.CREATOR);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>()
    {
        @Override
        public Category createFromParcel(Parcel source)
        {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size)
        {
            return new Category[size];
        }
    };

    public ArrayList<Location2> getPrimaryItems()
    {
        return primaryItems;
    }

    public ArrayList<Location2> getSecondaryItems()
    {
        return secondaryItems;
    }

    public boolean hasPrimaryItems()
    {
        return primaryItems != null && !primaryItems.isEmpty();
    }

    public boolean hasSecondaryItems()
    {
        return secondaryItems != null && !secondaryItems.isEmpty();
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality uses only code and title, and hashCode combines the same two fields so equal
        // categories hash alike.
        if (this == o)
            return true;
        if (!(o instanceof Category))
            return false;
        Category l = (Category) o;
        return TextUtils.equals(code, l.code) && TextUtils.equals(title, l.title);
    }

    @Override
    public int hashCode()
    {
        int hash = 31 + (code == null ? 0 : code.hashCode());
        hash = hash * 31 + (title == null ? 0 : title.hashCode());
        return hash;
    }

    /**
     * Throws on a null document. Returns 0 for no items, no positions or a negative target. It
     * works on a copy, so the document's own list is not changed. Each item is counted at most
     * once: the first position that matches it consumes it. Items with a non-null assigned are
     * dropped without being counted.
     */
    public int computePercent(Document2 doc, ArrayList<Position> positions, boolean adjx)
    {
        if (doc == null)
            throw new IllegalArgumentException("Document is null");

        ArrayList<DocumentItem> items = doc.getItems();
        if (items == null || items.isEmpty() || positions == null || positions.isEmpty() || target < 0.0)
            return 0;

        // Prepare for processing.
        ArrayList<DocumentItem> temp = new ArrayList<>(items);
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal amount;
        DocumentItem item;

        // Reset the positions' sums.
        for (Position p : positions)
            p.amount = BigDecimal.ZERO;

        // Then compute the values.
        for (Position p : positions) {
            Iterator<DocumentItem> it = temp.iterator();
            while (it.hasNext()) {
                item = it.next();
                if (item.assigned != null) {
                    it.remove();
                    continue;
                }
                // A position with a product name matches on productId when its quantity is 1, and
                // on code otherwise. A null product name matches every remaining item.
                if (p.productName != null && !TextUtils.equals(p.quantity == 1 ?
                        item.productId : item.code, p.productName))
                    continue;

                // A position with a price collects items into its own amount. With adjx set, the
                // unit price (price divided by quantity) is used instead of the line price.
                if (p.price > 0.0) {
                    if (adjx)
                        amount = MoneyMath.roundToMilli(item.price / item.quantity);
                    else
                        amount = MoneyMath.roundToMilli(item.price);
                    p.amount = p.amount.add(amount);
                }
                else {
                    // For unpriced positions, the category mode picks what is added to the shared
                    // sum. Mode 0 adds the price, mode 1 adds scaledValue(baseValue, price) and
                    // mode 2 adds scaledValue(quantity, price). Any other mode adds nothing, but
                    // the item is still consumed.
                    switch (mode) {
                        case 0:
                            if (adjx) {
                                amount = MoneyMath.roundToMilli(item.price / item.quantity);
                                sum = sum.add(amount);
                            } else {
                                amount = MoneyMath.roundToMilli(item.price);
                                sum = sum.add(amount);
                            }
                            break;

                        case 1:
                            amount = MoneyMath.scaledValue(item.baseValue, item.price);
                            sum = sum.add(amount);
                            break;

                        case 2:
                            amount = MoneyMath.scaledValue(item.quantity, item.price);
                            sum = sum.add(amount);
                            break;
                    }
                }
                // Removing the item means later positions never see it, so the order of the
                // positions decides which one gets an item that several could match.
                it.remove();
            }
        }

        // Compute the final percentage.
        int percent;
        // With a zero target the shared sum is treated as fully met. For example, a sum of 45 with
        // a target of 60 gives (int)(4500 / 60) = 75.
        if (target == 0.0)
            percent = 100;
        else
            percent = (int) (sum.doubleValue() * 100.0 / target);

        // Each priced position caps the result, and one that falls short of its price forces 0.
        // For example, a price of 20 with an amount of 30 gives 150, and min(75, 150) keeps 75.
        // The result can exceed 100 when every part is overfilled.
        for (Position p : positions) {
            if (p.price > 0.0) {
                if (p.amount.doubleValue() < p.price) {
                    percent = 0;
                    break;
                }
                percent = Math.min(percent, (int) (p.amount.doubleValue() * 100.0 / p.price));
            }
        }
        return percent;
    }

    /**
     * Searches the secondary or the primary list and returns the first entry whose label equals
     * value when its priority is 1, or totalValue otherwise. A null value returns null even if
     * totalValue is set.
     */
    public Location2 findItem(String value, String totalValue, boolean useSecondary)
    {
        if (value == null)
            return null;

        ArrayList<Location2> items = useSecondary ? secondaryItems : primaryItems;
        if (items == null)
            return null;

        for (Location2 l : items) {
            if (TextUtils.equals(l.priority == 1 ? value : totalValue, l.label))
                return l;
        }
        return null;
    }

    void setPrimaryItems(ArrayList<Location2> items)
    {
        primaryItems = items;
    }

    void setSecondaryItems(ArrayList<Location2> items)
    {
        secondaryItems = items;
    }
}
