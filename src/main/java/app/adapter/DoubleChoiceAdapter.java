/*
 * Lists past history entries for one merchandise, each as two text cells: a date line with an
 * optional note, and a line with quantity, unit, the entry's unit price, that price with the
 * merchandise VAT markup, and the currency. The formatting state lives on the adapter, is filled
 * in by the first view holder created and is then shared by every row.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import java.text.DateFormat;

import com.mayer.esale2.R;

import app.adapter.BaseHolderAdapter.ItemBinder;
import app.util.ConversionUtils;
import app.util.DateFormats;
import app.util.MoneyMath;
import app.util.NumberFormatter;
import content.SettingsStore;
import data.HistoryEntry;
import data.Merchandise;
import widget.MultiTextView;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Show 2 choice items
 */
public final class DoubleChoiceAdapter extends
    BaseHolderAdapter<HistoryEntry>
{
    private final class DoubleChoiceViewHolder implements ItemBinder<HistoryEntry> {
        private final MultiTextView textView;

        public DoubleChoiceViewHolder(View view) {
            // messageFormatter doubles as the init flag, so the locale, currency and date patterns
            // are read from settings only once; Currency.getInstance throws
            // IllegalArgumentException if that locale has no supported country.
            if (messageFormatter == null) {
                Context context = view.getContext();
                locale = new SettingsStore(context).getLocale();
                messageFormatter = new NumberFormatter(locale);
                currency = Currency.getInstance(locale);
                datePattern = DateFormats.datePattern(locale, DateFormat.LONG);
                dateTimePattern = DateFormats.dateTimePattern(
                    locale, DateFormat.LONG, DateFormat.SHORT);
            }
            textView = (MultiTextView) view;
        }

        @Override
        public void bind(HistoryEntry item, boolean selected) {
            final double orderPrice = item.unitPrice;
            // apply markup
            double price = MoneyMath.applyMarkup(orderPrice, merchandise.vatRate).doubleValue();
            // The pattern is dateTimePattern for rows the app wrote (they carry a document uid and
            // a time) and datePattern otherwise.
            String pattern = item.documentUid != 0 ? dateTimePattern : datePattern;

            // The stored date is accepted in either listed pattern and rewritten in the chosen
            // localized pattern.
            String dateText = DateFormats.reformatDateWithLocale(
                locale, item.date, pattern, new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" });

            // A note is appended in square brackets after the date text.
            if (item.note != null) {
                dateText = messageFormatter.format("%s [%s]",
                    dateText,
                    item.note);
            }

            textView.setText(dateText, 0);

            // The quantity comes from totalValue rounded to thousandths and printed as a plain
            // string, followed by the unit, the entry price and the marked-up price with two
            // decimals each, then the currency.
            textView.setText(
                messageFormatter.format("%s %s \u00d7 %.2f (%.2f) %s",
                // qty
                ConversionUtils.toPlainString2(MoneyMath.roundToMilli(item.totalValue)),
                // unit
                merchandise.unit,
                // orig price
                orderPrice,
                // this price
                price,
                // currency
                currency),
            1);
        }
    }

    protected Merchandise merchandise;
    protected String datePattern, dateTimePattern;
    protected NumberFormatter messageFormatter;
    protected Locale locale;
    protected Currency currency;

    /**
     * Construct new Double Choice adapter
     * @param entries - source entries
     * @param merchandise - the merchandise
     */
    public DoubleChoiceAdapter(ArrayList<HistoryEntry> entries, Merchandise merchandise) {
        super(R.layout.listitem_double_choice, entries);
        this.merchandise = merchandise;
    }

    @Override
    protected ItemBinder<HistoryEntry> createViewHolder(View view) {
        return new DoubleChoiceViewHolder(view);
    }
}
