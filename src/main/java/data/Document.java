/*
 * Holds one document row loaded from a Cursor or a Parcel, with lists attached afterwards through
 * package-private setters. The type field decides which lists are accepted: type 0 takes secondary
 * and tertiary Location2 lists, type 1 takes Category items, and positions are accepted for any
 * type. Lookups search those lists by code, isFullyPriced and recalculate read the Category
 * positions, and equality and hashing depend on id alone.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import app.util.DateFormats;

public final class Document implements Parcelable {
    public String id;
    public String name;
    public Date startDate;
    public Date endDate;
    public boolean active;
    public int type;
    public int itemCount;
    public int priority;
    public int rank;
    public boolean changed;
    private ArrayList<Category> items;
    private ArrayList<Location2> secondaryItems;
    private ArrayList<Location2> tertiaryItems;
    private ArrayList<Position> positions;

    /**
     * Expects cursor columns in the order id, name, type, start date, end date, priority, rank,
     * active flag; itemCount is not read and stays 0, and every list stays null until a setter
     * fills it.
     */
    public Document(Cursor cursor) {
        this.id = cursor.getString(0);
        this.name = cursor.getString(1);
        this.type = cursor.getInt(2);
        // DateFormats.parseDate gets both a full timestamp pattern and a date-only pattern, so
        // either column form is accepted.
        this.startDate = DateFormats.parseDate(cursor.getString(3), new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"});
        this.endDate = DateFormats.parseDate(cursor.getString(4), new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"});
        this.priority = cursor.getInt(5);
        this.rank = cursor.getInt(6);
        this.active = cursor.getInt(7) != 0;
    }

    /**
     * Returns the first item whose code equals ean, or null when there are no items, ean is null
     * or nothing matches.
     */
    public Category findItem(String ean) {
        if (items == null) {
            return null;
        }
        if (ean == null) {
            return null;
        }
        for (final Category item : items) {
            if (ean.equals(item.code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each entry is compared by its label, against the ean when that entry's priority is 1 and
     * against the sapId otherwise. For example, an entry with priority 2 and label "A7" matches
     * only when sapId is "A7". A null ean returns null at once, even if the sapId alone would
     * match.
     */
    public Location2 findEntry(String ean, String sapId, boolean tertiary) {
        if (ean == null) return null;
        final ArrayList<Location2> list = tertiary
                ? tertiaryItems
                : secondaryItems;
        if (list == null) return null;

        for (Location2 item : list) {
            final String value = item.priority == 1
                    ? ean
                    : sapId;

            if (TextUtils.equals(value, item.label)) {
                return item;
            }
        }
        return null;
    }

    public ArrayList<Location2> getSecondaryItems() {
        return secondaryItems;
    }

    public ArrayList<Location2> getTertiaryItems() {
        return tertiaryItems;
    }

    public ArrayList<Category> getItems() {
        return items;
    }

    public boolean hasSecondaryItems() {
        return secondaryItems != null && !secondaryItems.isEmpty();
    }

    public boolean hasTertiaryItems() {
        return tertiaryItems != null && !tertiaryItems.isEmpty();
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public boolean hasPositions() {
        return positions != null && !positions.isEmpty();
    }

    /**
     * Ignored unless type is 0, so other documents keep this list null; the tertiary setter below
     * has the same guard.
     */
    void setSecondaryItems(ArrayList<Location2> list) {
        if (this.type == 0) {
            this.secondaryItems = list;
        }
    }

    void setTertiaryItems(ArrayList<Location2> list) {
        if (this.type == 0) {
            this.tertiaryItems = list;
        }
    }

    /**
     * Only type 1 accepts Category items; for any other type the list stays null and hasItems
     * returns false.
     */
    void setItems(ArrayList<Category> list) {
        if (this.type == 1) {
            this.items = list;
        }
    }

    void setPositions(ArrayList<Position> list) {
        positions = list;
    }

    public ArrayList<Position> getPositions() {
        return positions;
    }

    /**
     * Hash and equals use id alone, so two documents with the same id count as one map key even
     * when other fields differ.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object instanceof Document) {
            final Document other = (Document) object;
            return TextUtils.equals(this.id, other.id);
        }
        return false;
    }

    public boolean isItemCountPositive() {
        return itemCount > 0;
    }

    /**
     * Type 0 needs no check; type 1 needs at least one item whose position is 100 or more; any
     * other type is never fully priced.
     */
    public boolean isFullyPriced() {
        switch (type) {
            case 0:
                return true;
            case 1:
                if (items == null) {
                    return false;
                }
                for (final Category ci : items) {
                    if (ci.position >= 100d) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Recomputes each item's position and sets changed when any of them drops; a drop from 80 to
     * 60 sets it, a rise from 60 to 80 does not. Type 0 only resets changed.
     */
    public void recalculate(Document2 doc) {
        changed = false;
        if (type == 0) return;

        if (type == 1) {
            for (Category item : items) {
                int original = item.position;
                item.position = item.computePercent(doc, positions, active);
                changed |= item.position < original;
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order of the Parcel constructor field for field; changed
     * is not written and comes back false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeSerializable(this.startDate);
        dest.writeSerializable(this.endDate);
        dest.writeInt(this.type);
        dest.writeInt(this.itemCount);
        dest.writeInt(this.priority);
        dest.writeInt(this.rank);
        dest.writeInt(this.active ? 1 : 0);
        dest.writeTypedList(this.items);
        dest.writeTypedList(this.secondaryItems);
        dest.writeTypedList(this.tertiaryItems);
        dest.writeTypedList(this.positions);
    }

    protected Document(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.startDate = (Date) in.readSerializable();
        this.endDate = (Date) in.readSerializable();
        this.type = in.readInt();
        this.itemCount = in.readInt();
        this.priority = in.readInt();
        this.rank = in.readInt();
        this.active = in.readInt() != 0;
        this.items = in.createTypedArrayList(Category.CREATOR);
        this.secondaryItems = in.createTypedArrayList(Location2.CREATOR);
        this.tertiaryItems = in.createTypedArrayList(Location2.CREATOR);
        this.positions = in.createTypedArrayList(Position.CREATOR);
    }

    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel source) {
            return new Document(source);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
