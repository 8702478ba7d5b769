/*
 * Holds one priced entry with label, note and DiscountType base and sub types, plus optional
 * numbers where NaN or Integer.MIN_VALUE means absent. An entry is built either from a
 * DiscountType or from a cursor row. The cursor constructor turns four base types into variants
 * that depend on which of label and note are empty. Entries sort by sortOrder, then timestamp.
 */
package data;

import android.database.Cursor;
import android.text.TextUtils;

public final class RouteItem implements Comparable<RouteItem> {

    public String label, note;
    public DiscountType.BaseType baseType;
    public DiscountType.SubType subType;
    /**
     * NaN marks an unset value; test it with Double.isNaN, since NaN never equals itself.
     */
    public double price = Double.NaN, percent = Double.NaN, amount = Double.NaN;
    public int priceLevel = Integer.MIN_VALUE;
    public int sortOrder = Integer.MIN_VALUE;
    public long timestamp;
    public int combineMode;
    public boolean last;

    /**
     * A timestamp of Long.MAX_VALUE makes this entry sort after timestamped entries that share its
     * sortOrder.
     */
    public RouteItem(DiscountType type) {
        baseType = type.getBaseType();
        subType = type.getSubType();
        timestamp = Long.MAX_VALUE;
    }

    /**
     * A null argument returns -1, so non-null entries sort before it. Unset sortOrder (MIN_VALUE)
     * sorts first. Example: sortOrder 1 versus 2 gives -1; an equal sortOrder with timestamp 5
     * versus 9 also gives -1.
     */
    @Override public int compareTo(RouteItem o) {
        if (o == null) return -1;
        if (sortOrder == o.sortOrder) return timestamp > o.timestamp ? 1 : (timestamp < o.timestamp ? -1 : 0);
        else return sortOrder > o.sortOrder ? 1 : -1;
    }

    /**
     * Columns: 0 label, 1 note, 2 price, 3 percent, 4 priceLevel, 5 amount, 7 sortOrder, 8
     * combineMode, 9 last, 10 timestamp; column 6 is read but not stored. SQL NULLs become the
     * same sentinels the fields start with. subType is not assigned here.
     */
    public RouteItem(Cursor c, DiscountType.BaseType baseType) {
        label = c.getString(0);
        note = c.getString(1);
        price = c.isNull(2) ? Double.NaN : c.getDouble(2);
        percent = c.isNull(3) ? Double.NaN : c.getDouble(3);
        priceLevel = c.isNull(4) ? Integer.MIN_VALUE : c.getInt(4);
        amount = !c.isNull(5) ? c.getDouble(5) : Double.NaN;
        c.getInt(6);
        sortOrder = !c.isNull(7) ? c.getInt(7) : Integer.MIN_VALUE;
        combineMode = c.isNull(8) ? 0 : c.getInt(8);
        last = c.getInt(9) != 0;
        timestamp = c.isNull(10) ? Long.MAX_VALUE : c.getLong(10);
        // baseType must not be null, since a switch on a null enum throws NullPointerException.
        switch (baseType) {
            case KT:
            // Both label and note empty gives WKWT, only the label empty gives WKT, only the note
            // empty gives KWT, and both present keeps KT. Example: label "" and note "x" give WKT.
            if (TextUtils.isEmpty(label) && TextUtils.isEmpty(note))
                this.baseType = DiscountType.BaseType.WKWT;
            else if (TextUtils.isEmpty(label))
                this.baseType = DiscountType.BaseType.WKT;
            else if (TextUtils.isEmpty(note))
                this.baseType = DiscountType.BaseType.KWT;
            else this.baseType = DiscountType.BaseType.KT;
            break;
            // Same rule as KT: W before GK marks an empty label and W before T marks an empty
            // note.
            case GKT:
            if (TextUtils.isEmpty(label) && TextUtils.isEmpty(note))
                this.baseType = DiscountType.BaseType.WGKWT;
            else if (TextUtils.isEmpty(label))
                this.baseType = DiscountType.BaseType.WGKT;
            else if (TextUtils.isEmpty(note))
                this.baseType = DiscountType.BaseType.GKWT;
            else this.baseType = DiscountType.BaseType.GKT;
            break;
            case KGT:
            if (TextUtils.isEmpty(label) && TextUtils.isEmpty(note))
                this.baseType = DiscountType.BaseType.WKWGT;
            else if (TextUtils.isEmpty(label))
                this.baseType = DiscountType.BaseType.WKGT;
            else if (TextUtils.isEmpty(note))
                this.baseType = DiscountType.BaseType.KWGT;
            else this.baseType = DiscountType.BaseType.KGT;
            break;
            case GKGT:
            if (TextUtils.isEmpty(label) && TextUtils.isEmpty(note))
                this.baseType = DiscountType.BaseType.WGKWGT;
            else if (TextUtils.isEmpty(label))
                this.baseType = DiscountType.BaseType.WGKGT;
            else if (TextUtils.isEmpty(note))
                this.baseType = DiscountType.BaseType.GKWGT;
            else this.baseType = DiscountType.BaseType.GKGT;
            break;
            default:
            // Other base types are kept as passed.
            this.baseType = baseType;
            break;
        }
    }

}
