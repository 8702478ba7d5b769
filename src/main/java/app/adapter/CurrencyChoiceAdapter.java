/*
 * Lists price choices, each row showing a label and a net and gross amount with a currency.
 * Amounts come from the Merchandise passed to setSettings, whose vatRate converts between the two
 * amounts through MoneyMath. Locale, currency and number formatter are set up on the first
 * onCreateViewHolder from SettingsStore and reused by onBindViewHolder. setSelectedId marks one
 * row as activated. Row ids are the items' own ids, and stable ids are enabled whenever a list is
 * given.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import app.util.MoneyMath;
import app.util.NumberFormatter;
import content.SettingsStore;
import data.ChoiceItem;
import data.Merchandise;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import widget.MultiTextView;

public final class CurrencyChoiceAdapter extends ObservableListAdapter<CurrencyChoiceAdapter.CurrencyHolder> {

    private ArrayList<ChoiceItem> items;
    private Merchandise settings;
    private Currency currency;
    private NumberFormatter numberFormat;

    /**
     * Integer.MIN_VALUE means nothing is selected; getItemId uses the same value as its fallback.
     */
    private int selectedId = Integer.MIN_VALUE;

    private LayoutInflater inflater;

    public CurrencyChoiceAdapter(ArrayList<ChoiceItem> items) {
        this.items = items;
        // Stable ids are enabled only with a list, because getItemId reads ids from the items.
        setHasStableIds(items != null);
    }

    @Override
    public void onBindViewHolder(CurrencyHolder holder, int position) {
        ChoiceItem item = items.get(position);
        // Without settings the row is left unchanged, so a recycled holder keeps the text it
        // showed before.
        if(item == null || settings == null) return;

        double price;
        double priceWithTax;

        // For -4, both amounts are the stored value. For -3, the stored value is the second
        // amount, and the first is derived with removeMarkup. Every other id derives the second
        // amount from the stored value with applyMarkup.
        switch(item.id) {
            case -4:
                priceWithTax = price = settings.priceAt(item.id);
                break;
            case -3:
                priceWithTax = settings.priceAt(item.id);
                price = MoneyMath.removeMarkup(priceWithTax, settings.vatRate).doubleValue();
                break;
            default:
                price = settings.priceAt(item.id);
                priceWithTax = MoneyMath.applyMarkup(price, settings.vatRate).doubleValue();
                break;
        }

        Resources res = holder.itemView.getResources();
        // Cell 0 holds the label and cell 1 holds the amounts.
        holder.text.setText(item.getLabel(res), 0);
        // With price 10 and priceWithTax 12.3, the result reads like "10.00 (12.30)" followed by
        // the currency's code; the decimal mark follows the formatter's locale.
        holder.text.setText(numberFormat.format("%.2f (%.2f) %s",
                price, priceWithTax, currency), 1);
        // Marks only the row whose id equals the selected id.
        holder.text.setActivated(item.id == selectedId);
    }

    public void setSelectedId(int id) {
        selectedId = id;
        // Refreshes all rows, because the positions of the old and new selected rows are not
        // tracked.
        notifyDataSetChanged();
    }

    @Override
    public ChoiceItem getItem(int position) {
        return (items != null ? items.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return (items != null ? items.get(position).id :
                Integer.MIN_VALUE);
    }

    @Override
    public CurrencyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(inflater == null) {
            Context ctx = parent.getContext();
            // This local variable shadows the settings field; it only supplies the locale.
            SettingsStore settings = new SettingsStore(ctx);
            Locale loc = settings.getLocale();
            inflater = LayoutInflater.from(ctx);
            currency = Currency.getInstance(loc);
            numberFormat = new NumberFormatter(loc);
        }

        View view = inflater.inflate(R.layout.listitem_double_choice, parent, false);
        return new CurrencyHolder(view);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setSettings(Merchandise settings) {
        // An identical reference is ignored, which avoids a needless full refresh.
        if(this.settings == settings) return;

        this.settings = settings;
        notifyDataSetChanged();
    }

    public static final class CurrencyHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;

        CurrencyHolder(View view) {
            super(view);
            // The row's root view is the MultiTextView itself, so the layout must have it as its
            // root.
            this.text = (MultiTextView)view;
        }
    }
}
