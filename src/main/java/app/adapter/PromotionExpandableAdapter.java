/*
 * Backs an expandable list of promotions. Each Document is a group row, and the Category
 * thresholds from its getItems are its children. Group rows show name, dates and item count, plus
 * an expand indicator or a checkbox depending on the promotion type. Child rows show the threshold
 * kind, target with units, a percentage and a checkbox for the hidden flag. Formatters, currency
 * and units label are built with the inflater in createGroupViewHolder from the settings locale,
 * and child rows reuse them, so a group view must exist before any child view. Rows are disabled
 * when the promotion is not fully priced.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.util.NumberFormatter;

import com.mayer.esale2.R;

import content.SettingsStore;

import data.Category;
import data.Document;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import widget.MultiTextView;

/**
 * Provides view for each promotion and its thresholds.
 *
 */
public final class PromotionExpandableAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private ArrayList<Document> groups;
    private String unitsLabel;
    private Currency currency;
    private DateFormat dateFormat;
    private NumberFormatter numberFormat;

    public PromotionExpandableAdapter(final ArrayList<Document> promotions) {
        this.groups = promotions;
    }

    /**
     * Uses the inflater set in createGroupViewHolder and does not create one, so it must run after
     * at least one group view has been made.
     */
    public ChildViewHolder createChildViewHolder(final ViewGroup parent, final int childType) {
        final View itemView = this.inflater.inflate(R.layout.listitem_promotion_child, parent, false);

        return new ChildViewHolder(itemView);
    }

    public GroupViewHolder createGroupViewHolder(final ViewGroup parent, final int groupType) {
        // Lazy setup on the first group view takes the context from a live parent and the locale
        // stored in settings.
        if (this.inflater == null) {
            final Context context = parent.getContext();
            final Locale locale = new SettingsStore(context).getLocale();

            this.currency = Currency.getInstance(locale);
            this.inflater = LayoutInflater.from(context);
            this.numberFormat = new NumberFormatter(locale);
            this.dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale);
            this.unitsLabel = context.getString(R.string.measurement_units);
        }

        final View itemView = this.inflater.inflate(R.layout.listitem_promotion, parent, false);

        return new GroupViewHolder(itemView);
    }

    @Override
    public View getChildView(final int groupPos, final int childPos, final boolean last, final View convertView, final ViewGroup parent) {
        final View itemView;
        final ChildViewHolder vh;

        if (convertView == null) {
            vh = createChildViewHolder(parent, getChildType(groupPos, childPos));
            itemView = vh.itemView;
            itemView.setTag(vh);
        } else {
            vh = (ChildViewHolder) convertView.getTag();
            itemView = convertView;
        }

        bindChildView(vh, groupPos, childPos, last);

        return itemView;
    }

    @Override
    public int getChildrenCount(final int groupPos) {
        // A promotion whose getItems is null has no thresholds, just as a null promotion list has
        // no groups.
        if (this.groups == null) return 0;

        final ArrayList<Category> thresholds = this.groups.get(groupPos).getItems();
        return thresholds != null ? thresholds.size() : 0;
    }

    @Override
    public int getGroupCount() {
        return this.groups != null ? this.groups.size() : 0;
    }

    @Override
    public View getGroupView(final int groupPos, final boolean expanded, final View convertView, final ViewGroup parent) {
        final View itemView;
        final GroupViewHolder vh;

        if (convertView == null) {
            vh = createGroupViewHolder(parent, getGroupType(groupPos));
            itemView = vh.itemView;
            itemView.setTag(vh);
        } else {
            vh = (GroupViewHolder) convertView.getTag();
            itemView = convertView;
        }

        bindGroupView(vh, groupPos, expanded);

        return itemView;
    }

    @Override
    public long getChildId(final int groupPos, final int childPos) {
        // Packs the child position into the high 32 bits and the group position into the low 32;
        // the mask keeps a negative group index from sign-extending over the child bits. For group
        // 2, child 3 the id is 3 << 32 | 2 = 12884901890.
        return ((long) childPos << 32) | (groupPos & 0xFFFFFFFFL);
    }

    @Override
    public long getGroupId(final int groupPos) {
        return groupPos;
    }

    @Override
    public Category getChild(final int groupPos, final int childPos) {
        if (this.groups == null) return null;

        final ArrayList<Category> thresholds = this.groups.get(groupPos).getItems();
        return thresholds != null ? thresholds.get(childPos) : null;
    }

    @Override
    public Document getGroup(final int groupPos) {
        return this.groups != null ? this.groups.get(groupPos) : null;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPos, final int childPos) {
        return true;
    }

    public void bindGroupView(final GroupViewHolder holder, final int groupPos, final boolean expanded) {
        final Document promotion = getGroup(groupPos);

        // A missing promotion clears the texts and returns early, so the checkbox, icon and
        // enabled state keep their values from the last bind.
        if (promotion == null) {
            holder.text.clearTexts();
            return;
        }

        holder.text.setSuspendChanges(true);
        holder.text.setText(promotion.name, 0);
        // Missing dates leave cells 3 and 4 blank; dates use the SHORT style of the settings
        // locale.
        holder.text.setText(promotion.startDate != null ? this.dateFormat.format(promotion.startDate) : null, 3);
        holder.text.setText(promotion.endDate != null ? this.dateFormat.format(promotion.endDate) : null, 4);
        holder.text.setText(this.numberFormat.format("%d", promotion.itemCount), 5);
        holder.text.setSuspendChanges(false);

        // Type 1 shows an expand indicator, type 0 a checkbox
        switch (promotion.type) {
            case 1:
                holder.checkBox.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageLevel(expanded ? 1 : 0);
                break;
            case 0:
                holder.checkBox.setVisibility(View.VISIBLE);
                // For type 0 the checkbox only displays isItemCountPositive; no change listener is
                // set here.
                holder.checkBox.setChecked(promotion.isItemCountPositive());
                holder.icon.setVisibility(View.GONE);
                break;
            default:
                // Any type other than 0 or 1 throws, after the text cells have already been
                // written.
                throw new IllegalArgumentException("Unknown promotion type: " + promotion.type);
        }

        holder.setItemEnabled(promotion.isFullyPriced());
    }

    public void bindChildView(final ChildViewHolder holder, final int groupPos, final int childPos, final boolean last) {
        final Category treshold = getChild(groupPos, childPos);
        final Resources res = holder.text.getResources();
        final String fmt, type;
        final String units;

        // A null threshold throws, including one returned because the group list or its items are
        // null.
        if (treshold == null)
            throw new IllegalArgumentException("Threshold is null");

        // The mode picks label, units and precision. Mode 0 is a quantity with three decimals and
        // the units label; modes 1 and 2 are net and gross values with two decimals and the
        // currency code. Any other mode throws.
        switch (treshold.mode) {
            case 0:
                type = res.getString(R.string.common_quantity);
                units = this.unitsLabel;
                fmt = "%.3f %s";
                break;
            case 1:
                type = res.getString(R.string.common_value_net);
                units = this.currency.getCurrencyCode();
                fmt = "%.2f %s";
                break;
            case 2:
                type = res.getString(R.string.common_value_gross);
                units = this.currency.getCurrencyCode();
                fmt = "%.2f %s";
                break;
            default:
                throw new IllegalArgumentException("Unknown threshold type: " + treshold.mode);
        }

        holder.text.setSuspendChanges(true);
        holder.text.setText(type, 0);
        holder.text.setText(this.numberFormat.format(fmt, treshold.target, units), 1);
        // The position is shown as a whole-number percentage, so 10 gives "10 %".
        holder.text.setText(this.numberFormat.format("%d %%", treshold.position), 2);
        holder.text.setSuspendChanges(false);
        holder.checkBox.setChecked(treshold.hidden);
        final Document parent = getGroup(groupPos);
        // A threshold row is enabled only if its promotion exists and is fully priced, and it is
        // not the case that the promotion has a positive item count while the threshold is not
        // hidden. For example, in a fully priced promotion with a positive count, a hidden
        // threshold is enabled and a visible one is disabled.
        holder.setItemEnabled(parent != null && parent.isFullyPriced() && !(parent.isItemCountPositive() && !treshold.hidden));
    }

    public static final class GroupViewHolder extends RecyclerView.ViewHolder {

        /**
         * Cached state that starts as true; setItemEnabled skips the view calls when the requested
         * state equals it.
         */
        private boolean enabled = true;
        public final MultiTextView text;
        public final CheckBox checkBox;
        public final ImageView icon;

        GroupViewHolder(final View itemView) {
            super(itemView);

            this.text = (MultiTextView) itemView.findViewById(R.id.text);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox1);
            this.icon = (ImageView) itemView.findViewById(R.id.icon1);

            // Cells 1 and 2 are disabled once per holder, and bindGroupView never writes them.
            this.text.setCellEnabled(false, 1);
            this.text.setCellEnabled(false, 2);
        }

        public void setItemEnabled(final boolean enabled) {
            if (this.enabled == enabled) return;

            this.enabled = enabled;
            this.text.setEnabled(enabled);
            this.checkBox.setEnabled(enabled);
        }
    }

    public static final class ChildViewHolder extends RecyclerView.ViewHolder {

        private boolean enabled = true;
        public final MultiTextView text;
        public final CheckBox checkBox;

        ChildViewHolder(final View itemView) {
            super(itemView);

            this.text = (MultiTextView) itemView.findViewById(R.id.text);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox1);
        }

        public void setItemEnabled(final boolean enabled) {
            if (this.enabled == enabled) return;

            this.enabled = enabled;
            this.text.setEnabled(enabled);
            this.checkBox.setEnabled(enabled);
        }
    }
}
