/*
 * Shows a read-only card view of one stored document. onCreate loads the document whose id comes
 * in the "esale:ID" argument, and builds the locale and number formatter from the stored settings.
 * createCards chooses which of ten numbered sections apply to the document, and buildSection fills
 * each one with labelled values. createHeaderView shows the type name, the number and the id.
 * Tapping the GPS item opens a map at the document's coordinates. The cards and the header both
 * return null when no document was loaded, so they depend on onCreate having found one.
 */
package ui2;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.ConversionUtils;
import app.util.NumberFormatter;
import com.mayer.esale2.R;
import content.IntentFactory;
import content.SettingsStore;
import data.Address2;
import data.Client;
import data.Document2;
import data.DocumentType;
import data.Notification;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public final class DocumentDetailsFragment extends CardFragment {

    /**
     * Stays null when the arguments lack "esale:ID"; createCards and createHeaderView then return
     * null.
     */
    private Document2 document;
    /**
     * Set in onCreate together with locale and the document, so every section builder can assume
     * it exists.
     */
    private NumberFormatter formatter;
    private Locale locale;

    /**
     * Does nothing unless the fragment is resumed and both coordinates are real numbers; a NaN in
     * either coordinate counts as no position. The intent is started only when some activity can
     * resolve it.
     */
    private void openMap() {
        if (!isResumed()) {
            return;
        }

        if (!Double.isNaN(document.latitude) && !Double.isNaN(document.longitude)) {

            // The address carries only latitude and longitude and uses the device default locale,
            // not the settings locale.
            Address address = new Address(Locale.getDefault());
            address.setLatitude(document.latitude);
            address.setLongitude(document.longitude);

            Intent intent = IntentFactory.createMapIntent(address, false);
            // FLAG_ACTIVITY_NEW_DOCUMENT makes the map open as its own document task instead of
            // inside this app's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            if (IntentFactory.canResolveIntent(getContext(), intent)) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCardItemClick(View v, CardItem item, boolean secondIcon) {

        // w szczególności reagujemy na współrzędne GPS
        switch (item.getId()) {
            // Only the GPS item reacts to a tap; clicks on any other item id are ignored.
            case R.id.card_item_gps:
                openMap();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null && args.containsKey("esale:ID")) {
            // The -1 default is never used because containsKey was checked just above.
            long id = args.getLong("esale:ID", -1);
            document = repository.findDocument(id);
            // The settings locale drives every date, number and currency format in the sections.
            locale = new SettingsStore(getContext()).getLocale();
            formatter = new NumberFormatter(locale);
        }
    }

    @Override
    public ArrayList<CardSection> createCards() {
        if (document == null) {
            return null;
        }

        // The capacity is only a hint; up to ten sections can be added.
        ArrayList<CardSection> sections = new ArrayList<>(7);

        // The order of the add calls is the order in which the cards are shown.
        sections.add(buildSection(1));

        // Payer is shown only when it is set and differs from the client, compared ignoring case;
        // for example, payer "ab1" with client "AB1" gives no payer card.
        if (document.payerId != null && !document.payerId.equalsIgnoreCase(document.clientId)) {
            sections.add(buildSection(2));
        }

        if (document.recipientId != null && !document.recipientId.equalsIgnoreCase(document.clientId)) {
            sections.add(buildSection(3));
        }

        // Trade conditions (4) and delivery (6) appear only for selling types; sections 7 to 10
        // are always added.
        if (document.type.isSellingType()) {
            sections.add(buildSection(4));
        }

        sections.add(buildSection(5));

        if (document.type.isSellingType()) {
            sections.add(buildSection(6));
        }

        sections.add(buildSection(7));
        sections.add(buildSection(8));
        sections.add(buildSection(9));
        sections.add(buildSection(10));

        return sections;
    }

    /**
     * Fills section number which, from 1 to 10, and throws for any other number. Entity sections
     * (1 to 3) return an empty section without a title when no client is found.
     */
    protected CardSection buildSection(int which) {
        CardSection section = new CardSection(clickListener);
        Notification entity = null;

        switch (which) {
            case 1:
                // wybieranie odbiorcy na podstawie typu dokumentu

                int resId = R.string.entity_client;

                // A wrapped id is not looked up: a Client is built on the spot with the raw id as
                // key and, as display text, the id with every U+00FF character removed.
                if (document.isClientIdWrapped()) {
                    // klient jest w postaci specjalnej

                    entity = new Client();
                    entity.key = document.clientId;
                    entity.text = document.clientId != null ? document.clientId.replace("\u00ff", "") : null;
                }
                else {
                    if (document.clientId != null) {
                        entity = repository.findClientById(document.clientId);
                    }
                }

                if (entity == null) {
                    break;
                }

                // The title depends on the document type; any type not listed keeps the
                // entity_client label.
                switch (document.type) {
                    case ZA:
                    case FK:
                    case PR:
                    case DD:
                    case DDZ:
                    case WO:
                    case WPO:
                    case WG:
                        resId = R.string.entity_recipient;
                        break;
                    case MP:
                    case MW:
                    case ZP:
                    case LI:
                    case IN:
                        resId = R.string.entity_warehouse;
                        break;
                    case DZ:
                    case PO:
                        resId = R.string.entity_returner;
                        break;
                }
                section.setTitle(getString(resId));
                section.addItem(getString(R.string.column_klienci_nazwa1),  entity.text);
                section.addItem(getString(R.string.column_klienci_nazwa2),  entity.detail);
                section.addItem(getString(R.string.column_klienci_skrot),   entity.title);
                section.addItem(getString(R.string.column_klienci_id),      entity.key);
                break;

            case 2:
                // płatnik

                if (document.payerId != null) {
                    entity = repository.findClientById(document.payerId);
                }

                if (entity == null) {
                    break;
                }
                section.setTitle(getString(R.string.entity_payer));
                section.addItem(getString(R.string.column_klienci_nazwa1),  entity.text);
                section.addItem(getString(R.string.column_klienci_nazwa2),  entity.detail);
                section.addItem(getString(R.string.column_klienci_skrot),   entity.title);
                section.addItem(getString(R.string.column_klienci_id),      entity.key);
                break;

            case 3:
                // nabywca

                entity = repository.findClientById(document.recipientId != null ? document.recipientId : null);

                if (entity == null) {
                    break;
                }
                section.setTitle(getString(R.string.entity_buyer));
                section.addItem(getString(R.string.column_klienci_nazwa1),  entity.text);
                section.addItem(getString(R.string.column_klienci_nazwa2),  entity.detail);
                section.addItem(getString(R.string.column_klienci_skrot),   entity.title);
                section.addItem(getString(R.string.column_klienci_id),      entity.key);
                break;

            case 4:
                // warunki handlowe

                DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, locale);
                section.setTitle(getString(R.string.details_trade_conditions));

                if (document.paymentType != null) {
                    String timespanStr;

                    // Example: paymentDays 14 gives the plural "days" string for 14, followed by
                    // the long-format due date in parentheses.
                    timespanStr = getResources().getQuantityString(
                            R.plurals.timespan_days, document.paymentDays, document.paymentDays)
                            + formatter.format(" (%s)", df.format(document.dueDate()));

                    section.addItem(getString(R.string.column_dokumenty_typplat), document.paymentType.getName(getResources()));
                    section.addItem(getString(R.string.column_dokumenty_dniplat), timespanStr);
                }

                // Realization terms are shown only for ZA documents that have a realization type.
                if (document.type == DocumentType.ZA) {

                    if (document.realizationType != null) {
                        String timespanStr;

                        timespanStr = getResources().getQuantityString(
                                R.plurals.timespan_days, document.realizationDays, document.realizationDays)
                                + formatter.format(" (%s)", df.format(document.realDate()));

                        section.addItem(getString(R.string.column_dokumenty_typreal), document.realizationType.getName(getResources()));
                        section.addItem(getString(R.string.column_dokumenty_dnireal), timespanStr);
                    }
                }
                // The price name comes from the ceny table. When it is missing only the number is
                // shown, as "3"; otherwise it reads "3 (name)".
                String priceName = repository.queryString(
                        "SELECT nazwa FROM ceny WHERE id = ?", document.priceNumber);

                String priceNumberStr = formatter.format(priceName != null ? "%d (%s)" : "%d",
                        document.priceNumber, priceName);

                section.addItem(getString(R.string.column_dokumenty_numerceny), priceNumberStr);
                section.addItem(getString(R.string.column_dokumenty_rabat), formatter.format("%.2f %%", document.discount));
                break;

            case 5:
                // wartości

                Currency currency = Currency.getInstance(locale);
                section.setTitle(getString(R.string.details_values));

                // Amounts appear only for value types, cash only when the type has cash, and gross
                // pricing only when the type has a payer.
                if (document.type.isValueType()) {
                    section.addItem(getString(R.string.column_dokumenty_netto), formatter.format("%.2f %s", document.net, currency));
                    section.addItem(getString(R.string.column_dokumenty_vat), formatter.format("%.2f %s", document.vat, currency));
                    section.addItem(getString(R.string.column_dokumenty_brutto), formatter.format("%.2f %s", document.gross, currency));
                    section.addItem(getString(R.string.column_dokumenty_marza), formatter.format("%.2f %%", document.margin));
                }

                if (document.type.hasCash()) {
                    section.addItem(getString(R.string.column_dokumenty_kasa), formatter.format("%.2f %s", document.cash, currency));
                }

                if (document.type.hasPayer()) {
                    section.addItem(getString(R.string.column_dokumenty_odbrutta),
                            getString(document.grossPricing ? R.string.button_yes : R.string.button_no));
                }
                break;

            case 6:
                // adres

                Address2 address = document.addressId != null ? repository.findAddressById(document.addressId) : null;
                String addressStr = address != null && address.isComplete() ? address.toString() : null;

                section.setTitle(getString(R.string.details_delivery));
                section.addItem(getString(R.string.column_klienci_adres2), addressStr);
                break;

            case 7:
                // aktywność GPS

                DateFormat dtf = DateFormat.getDateTimeInstance(
                        DateFormat.LONG, DateFormat.SHORT, locale);

                String coordinatesStr = null;

                if (!Double.isNaN(document.latitude) && !Double.isNaN(document.longitude)) {
                    coordinatesStr = ConversionUtils.formatLatLon(locale, document.latitude,
                            document.longitude);
                }

                section.setTitle("GPS");
                // Giving this item the id card_item_gps is what sends taps on it to openMap
                // through onCardItemClick.
                section.addItem(R.id.card_item_gps, 1, getString(R.string.details_location),
                        coordinatesStr, R.drawable.ic_place, 0);

                String timeStr = document.gpsTime != null ? dtf.format(document.gpsTime) : null;
                section.addItem(0, 1, getString(R.string.column_dokumenty_gpsczasutc), timeStr);
                break;

            case 8:
                // aktywność danych

                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
                        DateFormat.SHORT, locale);

                // created is formatted without a null check, unlike modified and approved, so it
                // must always be set.
                section.addItem(getString(R.string.column_dokumenty_utworzony), dateFormat.format(document.created));
                section.addItem(getString(R.string.column_dokumenty_zmodyfikowany),
                        document.modified != null ? dateFormat.format(document.modified) : null);
                section.addItem(getString(R.string.column_dokumenty_zatwierdzony),
                        document.approved != null ? dateFormat.format(document.approved) : null);
                break;

            case 9:
                // status danych

                section.setTitle(getString(R.string.details_status));
                section.addItem(getString(R.string.column_dokumenty_wyslany),
                        getString(document.isFlag1Set() ? R.string.button_yes : R.string.button_no));
                section.addItem(getString(R.string.column_dokumenty_fiskalny),
                        getString(document.isFlag2Set() ? R.string.button_yes : R.string.button_no));
                section.addItem(getString(R.string.column_dokumenty_wstrzymany),
                        getString(document.isSuspended() ? R.string.button_yes : R.string.button_no));
                break;

            case 10:
                // informacje dodatkowe

                section.setTitle(getString(R.string.details_extra_info));
                // The counter is zero-padded to eight characters with one decimal; for example,
                // 1234.5 becomes "001234.5 km".
                section.addItem(getString(R.string.column_dokumenty_licznik), formatter.format("%08.1f %s", document.counter, "km"));

                // Only WIZ documents show a visit code, together with its description from
                // kody_wizyt.
                if (document.type == DocumentType.WIZ) {
                    String salesCodeStr = null;
                    String salesCode = document.visitCode;

                    if (salesCode != null) {
                        String salesCodeTitle = repository.queryString(
                                "SELECT opis FROM kody_wizyt WHERE kod = ?", salesCode);

                        salesCodeStr = formatter.format("%s (%s)", document.visitCode, salesCodeTitle);
                    }
                    section.addItem(getString(R.string.column_dokumenty_kodwiz), salesCodeStr);
                }
                section.addItem(getString(R.string.column_dokumenty_komentarz), document.comment);
                break;

            default:
                throw new IllegalArgumentException("Unknown card type: " + which);

        }
        return section;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no document loaded no header is shown.
        if (document == null) {
            return null;
        }

        View viewHeader = inflater.inflate(R.layout.header_document, container, false);

        TextView textView1 = (TextView) viewHeader.findViewById(R.id.text1);
        TextView textView2 = (TextView) viewHeader.findViewById(R.id.text2);
        TextView textView3 = (TextView) viewHeader.findViewById(R.id.text3);

        textView1.setText(document.type.getName(getResources()));
        textView2.setText(formatter.format("%d", document.number));
        textView3.setText(document.id);

        return viewHeader;
    }


}
