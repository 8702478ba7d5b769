package app.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import app.util.MoneyMath;

import content.SettingsStore;

import data.ChoiceItem;
import data.Merchandise;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Provides view for each choice item, optionally together with its amounts.
 *
 */
public final class CurrencyItemAdapter extends BaseHolderAdapter<ChoiceItem> {

    protected Merchandise summary;
    protected Currency currency;
    protected RelativeSizeSpan sizeSpan;

    public CurrencyItemAdapter(
            int layoutId,
            ArrayList<ChoiceItem> currencies) {
        this(layoutId, currencies, null);
    }

    public CurrencyItemAdapter(
            int layoutId,
            ArrayList<ChoiceItem> currencies,
            Merchandise summary) {
        super(layoutId, currencies);

        this.summary = summary;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the item's hashCode. Items with equal hashes share an id, and an
        // item whose hash changes while shown gets a new id. A null item maps to 0.
        ChoiceItem item = getItem(position);

        return item != null ? item.hashCode() : 0L;
    }

    @Override
    protected ItemBinder<ChoiceItem> createViewHolder(final View itemView) {
        return new ItemViewHolder(itemView);
    }

    private final class ItemViewHolder implements ItemBinder<ChoiceItem> {

        private final TextView textView;

        public ItemViewHolder(final View itemView) {
            // The size span and currency are created once, by the first holder. They are shared by
            // every row and follow the settings locale, not the device locale.
            // Currency.getInstance throws if that locale has no country.
            if (CurrencyItemAdapter.this.sizeSpan == null) {
                final Context context = itemView.getContext();
                final Locale locale = new SettingsStore(context).getLocale();

                CurrencyItemAdapter.this.sizeSpan = new RelativeSizeSpan(.75f);
                CurrencyItemAdapter.this.currency = Currency.getInstance(locale);
            }

            this.textView = (TextView) itemView;
        }

        @Override
        public void bind(final ChoiceItem item, final boolean selected) {
            String title = item.getLabel(this.textView.getResources());

            // An empty title keeps the span offsets below valid.
            if (title == null) title = "";
            if (CurrencyItemAdapter.this.summary == null) {
                this.textView.setText(title);
                return;
            }

            // Shows the value together with its converted counterpart
            double price;
            double priceWithTax;
            // Type -4 shows the same total twice. Type -3 reads the total as the second value and
            // derives the first by removing the markup. All other types read the first value and
            // derive the second by applying the markup.
            switch (item.id) {
                case -4:
                    priceWithTax = summary.priceAt(item.id);
                    price = priceWithTax;
                    break;
                case -3:
                    priceWithTax = summary.priceAt(item.id);
                    price = MoneyMath.removeMarkup(priceWithTax, summary.vatRate).doubleValue();
                    break;
                default:
                    price = summary.priceAt(item.id);
                    priceWithTax = MoneyMath.applyMarkup(price, summary.vatRate).doubleValue();
                    break;
            }

            // The digits use the device default locale, while the currency comes from the settings
            // locale and prints as its code. For example, price 12.5 and priceWithTax 10 give
            // "12.50 (10.00) " followed by the code.
            final String amounts = String.format(Locale.getDefault(),
                    "%.2f (%.2f) %s", price, priceWithTax, CurrencyItemAdapter.this.currency);

            final SpannableString formatted = new SpannableString(title + '\n' + amounts);
            // The span starts after the newline, so only the amounts line is drawn at 75% size.
            formatted.setSpan(CurrencyItemAdapter.this.sizeSpan, title.length() + 1, formatted.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.textView.setText(formatted);
        }
    }
}
