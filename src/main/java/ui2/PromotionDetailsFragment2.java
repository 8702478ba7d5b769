/*
 * Shows details of a promotion as a header and three cards. onCreate reads the promotion from the
 * esale:OBJECT argument, looks up its summary through repository by the promotion's title and
 * loads the locale used for number formatting. createHeaderView and createCards return null unless
 * that lookup gave a summary. The cards show the summary id and threshold kind, the formatted
 * target value, and two yes/no states; clicks on card items do nothing.
 */
package ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale2.R;

import app.util.NumberFormatter;
import content.SettingsStore;
import data.Category;
import data.Document;

import java.util.ArrayList;
import java.util.Locale;

public final class PromotionDetailsFragment2 extends CardFragment
{
    private Locale locale;
    private Document summary;
    private Category promotion;

    /**
     * Labels the promotion's mode: 0 quantity, 1 net, 2 gross; any other value throws
     * IllegalArgumentException.
     */
    private String thresholdTypeLabel(final int type)
    {
        switch (type)
        {
            case 0:
                return getString(R.string.promotion_threshold_quantity);
            case 1:
                return getString(R.string.promotion_threshold_net);
            case 2:
                return getString(R.string.promotion_threshold_gross);
        }

        throw new IllegalArgumentException("Unknown threshold type: " + type);
    }

    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);
        final Bundle args = getArguments();

        boolean hasPromotion = false;

        if (args != null)
        {
            hasPromotion = args.containsKey("esale:OBJECT");
        }

        if (hasPromotion)
        {
            promotion = args.getParcelable("esale:OBJECT");
            // summary stays null when there is no promotion or the lookup returns null, and either
            // case later suppresses the header and the cards.
            summary = (promotion != null) ? repository.findPromotionById(promotion.title) : null;
            locale = new SettingsStore(getContext()).getLocale();
        }
    }

    /**
     * Builds one card for types 1 to 3 and throws for any other; it reads summary, promotion and,
     * for type 2, locale, all of which are set whenever summary is non-null.
     */
    protected CardFragment.CardSection createCard(final int cardType)
    {
        CardFragment.CardSection section = new CardFragment.CardSection(clickListener);

        switch (cardType)
        {
            case 1:
                section.addItem(getString(R.string.details_id), summary.id);
                section.addItem(getString(R.string.details_type), thresholdTypeLabel(promotion.mode));

                break;
            case 2:
                final NumberFormatter formatter = new NumberFormatter(locale);
                section.addItem(getString(R.string.details_value), formatter.formatDouble(promotion.target));

                break;
            case 3:
                // Available reads yes when position is 100 or more, so 100 gives yes and 99 gives
                // no; active reads yes when hidden is true.
                section.addItem(getString(R.string.state_available), getString((promotion.position >= 100) ? R.string.common_yes : R.string.common_no));
                section.addItem(getString(R.string.state_active), getString((promotion.hidden) ? R.string.common_yes : R.string.common_no));

                break;
            default:
                throw new IllegalArgumentException("Unknown card type: " + cardType);
        }

        return section;
    }

    @Override
    public ArrayList<CardFragment.CardSection> createCards()
    {
        // A missing summary means no cards, and it guards the reads of promotion and locale in
        // createCard.
        if (summary == null)
        {
            return null;
        }

        final ArrayList<CardFragment.CardSection> cards = new ArrayList<>(2);
        cards.add(createCard(1));
        cards.add(createCard(2));
        cards.add(createCard(3));

        return cards;
    }

    @Override
    public View createHeaderView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Without both objects there is no header, and the title shown comes from the summary's
        // name.
        if (promotion == null || summary == null)
        {
            return null;
        }

        final View headerView = inflater.inflate(R.layout.header_entity, container, false);
        final TextView titleView = (TextView) headerView.findViewById(R.id.text1);
        titleView.setText(summary.name);

        return headerView;
    }

    @Override
    public void onCardItemClick(final View view, final CardFragment.CardItem cardItem, final boolean longClick)
    {
        // no action
    }
}
