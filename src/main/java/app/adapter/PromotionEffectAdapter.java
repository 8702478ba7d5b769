/*
 * Lists promotion effects in a RecyclerView and writes each one into cells of a MultiTextView row:
 * source, description, quantity with units, a label for the effect kind, and its value. The
 * currency, number formatter and units label are built together with the inflater on the first
 * onCreateViewHolder, using the locale from the app settings, so binding depends on a holder
 * having been created. Ids are the identity hash of each Location2, and taps and long presses go
 * to the shared click handler.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.NumberFormatter;

import com.mayer.esale2.R;

import content.SettingsStore;

import data.Location2;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import widget.MultiTextView;

/**
 * Provides view for each promotion effect.
 *
 */
public final class PromotionEffectAdapter extends ObservableListAdapter<PromotionEffectAdapter.EffectViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<Location2> effects;
    private NumberFormatter numberFormat;
    private Currency currency;
    private String unitsLabel;

    public PromotionEffectAdapter(final ArrayList<Location2> effects) {
        setHasStableIds(true);
        this.effects = effects;
    }

    @Override
    public void onBindViewHolder(final EffectViewHolder holder, final int position) {
        final Location2 effect = this.effects.get(position);

        holder.text.setSuspendChanges(true);
        holder.text.setText(effect.source, 0);
        holder.text.setText(effect.description, 2);
        // Cell 3 is blank when quantity is zero or negative.
        holder.text.setText(effect.quantity > 0 ? this.numberFormat.format("%.3f %s", effect.quantity, this.unitsLabel) : null, 3);

        // Rank 0 shows value as a percentage, and ranks 1 and 2 show it with the currency. Any
        // other rank leaves cells 4 and 5 blank.
        switch (effect.rank) {
            case 0:
                holder.text.setText(R.string.promotion_effect_discount, 4);
                // %% prints a literal percent sign after the two-decimal value.
                holder.text.setText(this.numberFormat.format("%.2f %%", effect.value), 5);
                break;
            case 1:
                holder.text.setText(R.string.promotion_effect_price_cut, 4);
                // %s on a Currency prints its ISO 4217 code, so value 5 shows 5.00 followed by
                // that code.
                holder.text.setText(this.numberFormat.format("%.2f %s", effect.value, this.currency), 5);
                break;
            case 2:
                holder.text.setText(R.string.promotion_effect_price, 4);
                holder.text.setText(this.numberFormat.format("%.2f %s", effect.value, this.currency), 5);
                break;
            default:
                // The cast picks the string overload of setText, as opposed to the resource-id
                // overload used for cell 4 in the other cases.
                holder.text.setText((String) null, 4);
                holder.text.setText((String) null, 5);
                break;
        }

        holder.text.setSuspendChanges(false);
    }

    @Override
    public long getItemId(final int position) {
        // identityHashCode stays fixed for an object, so the id follows the Location2 instance
        // across list changes; a null from getItem gives 0.
        return System.identityHashCode(getItem(position));
    }

    @Override
    public Location2 getItem(final int position) {
        return this.effects != null ? this.effects.get(position) : null;
    }

    @Override
    public EffectViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        if (this.inflater == null) {
            final Context context = parent.getContext();
            final Locale locale = new SettingsStore(context).getLocale();

            this.inflater = LayoutInflater.from(context);
            // The currency comes from the settings locale, not the device default.
            this.currency = Currency.getInstance(locale);
            this.numberFormat = new NumberFormatter(locale);
            this.unitsLabel = context.getString(R.string.measurement_units);
        }

        final View itemView = this.inflater.inflate(R.layout.listitem_promotion_effect, parent, false);

        itemView.setOnClickListener(this.clickHandler);
        itemView.setOnLongClickListener(this.clickHandler);

        return new EffectViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.effects != null ? this.effects.size() : 0;
    }

    public static final class EffectViewHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;

        EffectViewHolder(final View itemView) {
            super(itemView);

            this.text = (MultiTextView) itemView;
            // Cell 1 stays disabled for every row, and onBindViewHolder never writes it.
            this.text.setCellEnabled(false, 1);
        }
    }
}
