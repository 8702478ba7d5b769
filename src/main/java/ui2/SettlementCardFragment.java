/*
 * Shows one settlement record as a header followed by six card sections: identifier, payer, dates,
 * amounts, status and notes. onCreate loads the record from the id argument and prepares a
 * formatter for the locale taken from settings; createCards and createHeaderView then read that
 * shared state and return null when no id was passed or the lookup found nothing, while buildCard
 * assembles each section by its number.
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
import data.Invoice;
import data.Notification;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public final class SettlementCardFragment extends CardFragment {
    
    /**
     * Null when no id argument was given or the lookup found nothing; locale and formatter are
     * only set together with a lookup.
     */
    private Invoice settlement;
    
    private Locale locale;
    private NumberFormatter formatter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The -1 default applies only if the key exists but does not hold a long.
        Bundle args = getArguments();
        if (args != null && args.containsKey("esale:ID")) {
            long id = args.getLong("esale:ID", -1);
            settlement = repository.findReceivable(id);
            // The locale comes from the app settings and drives date formatting, number formatting
            // and the currency.
            locale = new SettingsStore(getContext()).getLocale();
            formatter = new NumberFormatter(locale);
        }
    }
    
    /**
     * Builds section 1 to 6 from settlement and throws for any other number. Sections read
     * settlement without a null check, so callers must first make sure it was loaded, as
     * createCards does.
     */
    protected CardSection buildCard(int type) {
        switch (type) {
            case 1: {
                CardSection section = new CardSection(this.clickListener);
                section.addItem(getString(R.string.column_rozrachunki_iderp), settlement.erpId);
                return section;
            }
            case 2: {
                CardSection section = new CardSection(this.clickListener);
                // A payer that cannot be found gives an untitled, empty section rather than null,
                // so the list still holds six entries.
                Notification p = repository.findClientById(settlement.clientId);
                if (p == null)
                    return section;
                    
                section.setTitle(getString(R.string.entity_payer));
                
                section.addItem(getString(R.string.column_klienci_nazwa1), p.text);
                section.addItem(getString(R.string.column_klienci_nazwa2), p.detail);
                section.addItem(getString(R.string.column_klienci_skrot), p.title);
                section.addItem(getString(R.string.column_klienci_id), p.key);
                return section;
            }
            case 3: {
                // Missing dates are passed on as null values instead of formatted text.
                DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, locale);
                CardSection section = new CardSection(this.clickListener);
                
                section.setTitle(getString(R.string.details_terms));
                section.addItem(getString(R.string.column_rozrachunki_datawyst),
                    (settlement.issueDate != null) ? df.format(settlement.issueDate) : null);
                section.addItem(getString(R.string.column_rozrachunki_dataplat),
                    (settlement.paymentDate != null) ? df.format(settlement.paymentDate) : null);
                return section;
            }
            case 4: {
                // The currency follows the settings locale's country, e.g. Locale.US gives USD;
                // getInstance throws for a locale without a supported country.
                Currency currency = Currency.getInstance(locale);
                CardSection section = new CardSection(this.clickListener);
                
                section.setTitle(getString(R.string.details_values));
                // The pattern yields the amount with two decimals followed by the currency's
                // string form, its ISO code, e.g. 1234.5 becomes 1234.50 followed by USD.
                section.addItem(getString(R.string.column_rozrachunki_dozaplaty), formatter.format("%.2f %s", settlement.amountDue, currency));
                section.addItem(getString(R.string.column_rozrachunki_wartoscpocz), formatter.format("%.2f %s", settlement.initialAmount, currency));
                return section;
            }
            case 5: {
                CardSection section = new CardSection(this.clickListener);
                
                section.setTitle(getString(R.string.details_status));
                section.addItem(getString(R.string.column_rozrachunki_nowy),
                    (settlement.isNew ? getString(R.string.common_yes) : getString(R.string.common_no)));
                return section;
            }
            case 6: {
                CardSection section = new CardSection(this.clickListener);
                
                section.setTitle(getString(R.string.details_extra_info));
                section.addItem(getString(R.string.column_rozrachunki_uwagi), settlement.notes);
                return section;
            }
        }
        throw new IllegalArgumentException("Unknown card type: " + type);
    }
    
    /**
     * @override {@link CardFragment#createCards}
     */
    @Override
    public ArrayList<CardSection> createCards() {
        // No record means no cards at all.
        if (settlement == null)
            return null;
            
        ArrayList<CardSection> list = new ArrayList<>(5);
        list.add(buildCard(1));
        list.add(buildCard(2));
        list.add(buildCard(3));
        list.add(buildCard(4));
        list.add(buildCard(5));
        list.add(buildCard(6));
        return list;
    }
    
    /**
     * @override {@link CardFragment#createHeaderView}
     */
    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (settlement == null)
            return null;
            
        // With a document type, text1 shows the type and text3 the document id; without one, the
        // id moves to text1 and text3 is hidden.
        View v_header = inflater.inflate(R.layout.header_document, container, false);
        
        TextView v_text1 = (TextView)v_header.findViewById(R.id.text1);
        TextView v_text2 = (TextView)v_header.findViewById(R.id.text2);
        TextView v_text3 = (TextView)v_header.findViewById(R.id.text3);
        
        if (settlement.type != null) {
            v_text1.setText(settlement.type);
            v_text3.setText(settlement.documentId);
        } else {
            v_text1.setText(settlement.documentId);
            v_text3.setVisibility(View.GONE);
        }
        
        // Only positive numbers are shown; zero or a negative value leaves text2 as inflated.
        if (settlement.number > 0)
            v_text2.setText(formatter.format("%d", settlement.number));
            
        return v_header;
    }
    
    /**
     * @override {@link CardFragment#onCardItemClick}
     */
    @Override
    public void onCardItemClick(View v, CardItem item, final boolean longClick) {
    }
}
