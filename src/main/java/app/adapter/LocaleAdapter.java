/*
 * Lists Locale values as rows whose text depends on the sort order: the full display name, the
 * language in that locale's own language, the country or the variant. Sorting happens on request
 * with a comparator for the same order, and a country code can be mapped back to a row position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mayer.esale2.R;

import app.adapter.BaseHolderAdapter.ItemBinder;
import app.util.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Adapt Locale as list items
 */
public final class LocaleAdapter extends BaseHolderAdapter<Locale> {
    private final class LocaleViewHolder implements ItemBinder<Locale> {
        private final TextView textView;

        public LocaleViewHolder(View view) {
            textView = (TextView) view;
        }

        @Override
        public void bind(Locale item, boolean selected) {
            // A null entry or the root locale shows the "default" string.
            if (item == null || Locale.ROOT.equals(item)) {
                textView.setText(R.string.locale_default);
                return;
            }

            String name;

            switch (getSortOrder()) {
                case 1:
                    // Example: Locale.FRENCH shows "français", capitalized below to "Français".
                    name = item.getDisplayLanguage(item);
                    break;
                case 2:
                    name = item.getDisplayCountry();
                    break;
                case 3:
                    name = item.getDisplayVariant();
                    break;
                // Unknown orders fall through to the full display name.
                default:
                case 0:
                    name = item.getDisplayName();
                    break;
            }

            // Names can be empty, such as the country of a language-only locale, so the
            // first-letter capitalization is guarded.
            if (name != null && name.length() > 0) {
                char c = Character.toUpperCase(name.charAt(0));
                name = c + name.substring(1);
            }

            textView.setText(name);
        }
    }

    private int sortOrder;

    public LocaleAdapter(int resId, ArrayList<Locale> locales) {
        super(resId, locales);
        sortOrder = 0;
    }

    /**
     * Changing the order affects later binds and sort(), but neither re-sorts nor refreshes the
     * list by itself.
     */
    public void setSortOrder(int order) {
        sortOrder = order;
    }

    @Override
    protected ItemBinder<Locale> createViewHolder(View view) {
        return new LocaleViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        Locale locale = items.get(position);
        // The hash code serves as the id; null entries get 0.
        return locale != null ? locale.hashCode() : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public int indexOfCountry(String isoCountry) {
        if (isoCountry == null)
            return -1;

        List<Locale> locales = items;
        final int count = locales.size();
        for (int i = 0; i < count; i++) {
            Locale locale = locales.get(i);
            if (locale == null)
                continue;

            String country = locale.getCountry();
            // Matching ignores case, so "de" finds a locale whose country is "DE"; the first match
            // wins and null entries are skipped.
            if (isoCountry.equalsIgnoreCase(country))
                return i;
        }

        return -1;
    }

    public void sort() {
        if (items != null && !items.isEmpty()) {
            Collections.sort(items, LocaleUtils.LocaleNameComparator.create(sortOrder));
        }
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public static LocaleAdapter fromStringArray(Context context,
        int rowLayoutResId, int stringArrayId)
    {
        String[] localeIds = context.getResources().getStringArray(stringArrayId);
        ArrayList<Locale> locales = new ArrayList<>(localeIds.length);
        for (String localeId: localeIds) {
            // Each string in the resource array becomes one row, in the same order.
            locales.add(LocaleUtils.parseLocale(localeId));
        }
        return new LocaleAdapter(rowLayoutResId, locales);
    }
}
