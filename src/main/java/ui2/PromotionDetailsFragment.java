/*
 * Shows a promotion passed as a Document parcel under "esale:OBJECT". It displays a header with
 * the promotion's name and two cards: one with id and type, one with start and end dates in the
 * locale from settings. onCreate reads the argument and the locale. createHeaderView and
 * createCards return null when no promotion was given, and createCards calls createCard only after
 * that check.
 */
package ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale2.R;
import content.SettingsStore;
import data.Document;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class PromotionDetailsFragment extends CardFragment
{
    private Locale locale;

    private Document promotion;

    private String promotionTypeName(int promotionType)
    {
        // Only types 0 and 1 have labels; any other value throws, so building card 1 fails for an
        // unknown type.
        switch(promotionType) {
            case 0: return getString(R.string.promotion_type_constant);
            case 1: return getString(R.string.promotion_type_flexible);
            default: throw new IllegalArgumentException("Unknown promotion type: " + promotionType);
        }
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        Bundle arguments = getArguments();
        // Without the argument, promotion and locale stay null, and the later callbacks return
        // null because promotion is null.
        if(arguments == null || !arguments.containsKey("esale:OBJECT"))
            return;

        promotion = (Document) arguments.getParcelable("esale:OBJECT");

        SettingsStore preferences = new SettingsStore(getContext());
        locale = preferences.getLocale();
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle paramBundle)
    {
        if(promotion == null)
            return null;

        View view = inflater.inflate(R.layout.header_entity, container, false);

        TextView tv1 = (TextView) view.findViewById(R.id.text1);
        tv1.setText(promotion.name);

        return view;
    }

    /**
     * Index 1 builds the identity card and index 2 the date card; any other index throws. A
     * missing date is passed as a null value, so a promotion with no end date shows date_end with
     * no text.
     */
    protected CardSection createCard(int index)
    {
        CardSection card = new CardSection(clickListener);

        switch(index) {
            case 1: {
                card.addItem(getString(R.string.details_id), promotion.id);
                card.addItem(getString(R.string.details_type), promotionTypeName(promotion.type));
            }
            break;
            case 2: {
                // LONG style gives a spelled-out date in the configured locale rather than a
                // numeric one.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);

                String startDate = promotion.startDate != null ? dateFormat.format(promotion.startDate) : null;
                card.addItem(getString(R.string.date_start), startDate);

                String endDate = promotion.endDate != null ? dateFormat.format(promotion.endDate) : null;
                card.addItem(getString(R.string.date_end), endDate);
            }
            break;
            default: throw new IllegalArgumentException("Unknown card type: " + index);
        }

        return card;
    }

    @Override
    public ArrayList<CardSection> createCards()
    {
        if(promotion == null)
            return null;

        // Cards are added in display order: identity first, then dates.
        ArrayList<CardSection> cardList = new ArrayList<>(2);
        cardList.add(createCard(1));
        cardList.add(createCard(2));

        return cardList;
    }

    /**
     * Card items do nothing when tapped or long-pressed.
     */
    @Override
    public void onCardItemClick(View card, CardItem item, boolean longClick)
    {

    }
}
