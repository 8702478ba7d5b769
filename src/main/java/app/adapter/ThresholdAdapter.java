/*
 * Shows each promotion threshold as one line of text, "kind: target units", in a RecyclerView. The
 * threshold mode chooses the kind and precision, and the currency comes from the settings locale.
 * For quantities, the profile's integer-amounts setting chooses between a whole number and three
 * decimals. These values are read once, together with the inflater, on the first
 * onCreateViewHolder, and ids are the identity hash of each Category.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.NumberFormatter;

import com.mayer.esale2.R;

import content.ProfileSettings;
import content.SettingsStore;

import data.Category;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Provides view for each promotion threshold.
 *
 */
public final class ThresholdAdapter extends ObservableListAdapter<ThresholdAdapter.ThresholdViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<Category> thresholds;
    private NumberFormatter numberFormat;
    private Currency currency;
    private boolean showQuantityAsInt;

    public ThresholdAdapter(final ArrayList<Category> thresholds) {
        setHasStableIds(true);
        this.thresholds = thresholds;
    }

    @Override
    public void onBindViewHolder(final ThresholdViewHolder holder, final int position) {
        final Category treshold = this.thresholds.get(position);
        final Resources res = holder.text.getResources();
        final String fmt, type;
        final String units;

        // Modes other than 0 to 2 throw, so the list may hold only those modes.
        switch (treshold.mode) {
            case 0:
                fmt = showQuantityAsInt ? "%s: %d %s" : "%s: %.3f %s";
                type = res.getString(R.string.common_quantity);
                units = res.getString(R.string.measurement_units);
                break;
            case 1:
                type = res.getString(R.string.common_value_net);
                units = this.currency.getCurrencyCode();
                fmt = "%s: %.2f %s";
                break;
            case 2:
                type = res.getString(R.string.common_value_gross);
                units = this.currency.getCurrencyCode();
                fmt = "%s: %.2f %s";
                break;
            default:
                throw new IllegalArgumentException("Unknown threshold type: " + treshold.mode);
        }

        // The (Object) cast keeps the quantity a Long. Without it, numeric promotion in the
        // conditional would turn the long back into a double, which does not fit %d. The long cast
        // truncates, so a target of 12.7 shows as 12.
        holder.text.setText(this.numberFormat.format(
                fmt, type, showQuantityAsInt && treshold.mode == 0 ? (Object) (long) treshold.target : treshold.target, units));
    }

    @Override
    public long getItemId(final int position) {
        // identityHashCode of null is 0, so a missing item gets id 0.
        return System.identityHashCode(getItem(position));
    }

    @Override
    public Category getItem(final int position) {
        return this.thresholds != null ? this.thresholds.get(position) : null;
    }

    @Override
    public ThresholdViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        if (this.inflater == null) {
            final Context context = parent.getContext();
            final Locale locale = new SettingsStore(context).getLocale();

            this.inflater = LayoutInflater.from(context);
            this.currency = Currency.getInstance(locale);
            this.numberFormat = new NumberFormatter(locale);
            // Read only once, so an existing adapter does not see later changes to the
            // integer-amounts setting.
            this.showQuantityAsInt = new ProfileSettings(context).isIntegerAmounts();
        }

        final View itemView = this.inflater.inflate(R.layout.listitem_promotion_threshold, parent, false);

        itemView.setOnClickListener(this.clickHandler);
        itemView.setOnLongClickListener(this.clickHandler);

        return new ThresholdViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.thresholds != null ? this.thresholds.size() : 0;
    }

    public static final class ThresholdViewHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        ThresholdViewHolder(final View itemView) {
            super(itemView);
            // The row root is itself the TextView.
            this.text = (TextView) itemView;
        }
    }
}
