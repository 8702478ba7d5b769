/*
 * Shows one client's record as a header plus a list of card sections, and turns the card's contact
 * and payment rows into outside actions: map, dial, SMS, email, web page, and prefilled payment
 * messages. onCreate loads the client from the "esale:ID" argument and caches the locale, the
 * number formatter and two open-balance totals. createCards, the header, the popup menu and the
 * message builders all read that cached state. When no client is found they return null or do
 * nothing, so none of the later steps touch a missing client. Card clicks, popup menu items and
 * hardware keys all end in intents that are launched only if some activity can resolve them.
 */
package ui2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale2.R;

import app.text.CurrencyWords;
import app.util.DateFormats;
import app.util.NumberFormatter;
import content.IntentFactory;
import content.SettingsStore;
import data.Client;
import data.CompanyInfo;
import data.Notification;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public final class ClientDetailsFragment extends CardFragment implements PopupMenu.OnMenuItemClickListener, android.view.KeyEvent.Callback {

    /**
     * Null when the arguments carry no "esale:ID" or the repository finds no matching row. Every
     * other member assumes that createCards or the header has already checked it.
     */
    private Client client;
    /**
     * Set together with formatter in onCreate, only when the ID argument is present.
     * Currency.getInstance uses it, so all amounts are shown in the currency of this locale's
     * country.
     */
    private Locale locale;
    /**
     * Totals are set in onCreate and stay zero when no client was found.
     */
    private double totalDue;
    /**
     * Sum of open amounts whose payment date has already passed. It enables the payment-demand
     * menu item and is the figure in the demand email.
     */
    private double overdueTotal;

    /**
     * Formats amounts in the client locale, for example the two-decimal debt and limit values on
     * the payments card.
     */
    private NumberFormatter formatter;
    /**
     * Created lazily on the first tap of the payment row's second icon, then reused until the view
     * is destroyed.
     */
    private PopupMenu popupMenu;

    // Joins the names of the roles whose bits are set in the mask
    private String describeEntityTypes(int mask) {
        // No roles gives null, so the row gets no value. A mask whose only bits are above the low
        // four still yields an empty string, not null.
        if (mask == 0) return null;

        final StringBuilder builder = new StringBuilder(30);
        // Index i here pairs with bit i of the mask. For example, mask 5 (bits 0 and 2) gives the
        // recipient and payer names joined by ", ".
        final int[] descs = {
                R.string.entity_recipient,
                R.string.entity_supplier,
                R.string.entity_payer,
                R.string.entity_buyer
        };

        for(int i=0; i<descs.length; i++) {
            if ((mask & (1 << i)) != 0) {
                if (builder.length() != 0) {
                    builder.append(", ");
                }
                builder.append(getString(descs[i]));
            }
        }
        return builder.toString();
    }

    private void openAddress(boolean drive) {
        if (!isAdded()) return;
        // The map needs a complete address. Without one the tap does nothing, which matches
        // buildCard showing no directions icon in that case.
        if (this.client.address == null || !this.client.address.isComplete()) {
            return;
        }

        ArrayList<String> addr = null;

        // Only the first two lines are copied into the Android Address. The code relies on
        // isComplete guaranteeing that getLines has at least two entries, or get(1) would throw.
        addr = this.client.address.getLines();

        final Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, addr.get(0));
        address.setAddressLine(1, addr.get(1));


        // The drive flag comes straight from onCardItemClick: the second icon asks for directions,
        // the main row for a plain map view.
        final Intent intent = IntentFactory.createMapIntent(address, drive);
        // With RESET_TASK_IF_NEEDED, CLEAR_WHEN_TASK_RESET removes the external app's activity
        // from this task when the task is relaunched from the launcher. The user then comes back
        // here, not to the map, dialer or mail app. The same pair is set on every intent in this
        // class.
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);


        // startActivity throws ActivityNotFoundException when nothing handles the intent, so the
        // launch is skipped silently instead. The same guard is used before every launch below.
        if (IntentFactory.canResolveIntent(getContext(), intent)) {
            startActivity(intent);
        }
    }

    /**
     * Builds the sender block placed at the top of both payment emails as HTML line breaks,
     * leaving out empty fields.
     */
    private String buildCompanyInfo() {
        final StringBuilder builder = new StringBuilder(120);
        final CompanyInfo company = repository.findConfig();
        final String[] lines = {
                company.line1,
                company.line2,
                company.line3,
                company.line4,
                company.taxNumber,
                company.phone
        };

        for(String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                builder.append(line).append("<br/>");
            }
        }

        // One extra break separates the block from the letter body. For example, only line1 and
        // phone set gives line1<br/>phone<br/><br/>. With no fields at all the result is an empty
        // string.
        if (builder.length() > 0) {
            builder.append("<br/>");
        }

        return builder.toString();
    }

    private String buildPaymentDemand() {
        final StringBuilder body = new StringBuilder(300);
        // Used both for the currency code printed after each amount and for the words form of the
        // total.
        final Currency currency = Currency.getInstance(this.locale);

        // Total amount written out in words
        final CurrencyWords currencyWords = new CurrencyWords(this.getResources(), currency);

        Cursor cursor = null;
        try {
            // A NULL dataplat makes the comparison NULL, so those rows are left out here too, in
            // line with the overdue total computed in onCreate.
            cursor = repository.rawQuery("SELECT iddokumentu, datawyst, dataplat, dozaplaty FROM rozrachunki WHERE idklienta = ? AND dozaplaty > 0 AND dataplat < CURRENT_DATE ORDER BY dataplat", new String[]{this.client.id});
            // Each overdue document adds its ID, then issue date | due date, then the open amount
            // with two decimals and the currency code. The divider goes before every row except
            // the first.
            while(cursor.moveToNext()) {
                if (!cursor.isFirst()) {
                    body.append("----------<br/>");
                }
                body.append(cursor.getString(0)).append("<br/>").append(cursor.getString(1)).append(" | ").append(cursor.getString(2)).append("<br/>");
                body.append(formatter.format("%.2f %s<br/>", cursor.getDouble(3), currency.getCurrencyCode()));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The total passed here is the overdueTotal cached in onCreate, not a sum of the rows
        // above. The template receives the sender block, the row list, the amount, its currency
        // code and the amount in words, in that order.
        return getString(R.string.template_email_payment_demand,
                this.buildCompanyInfo(),
                body,
                this.overdueTotal,
                currency.getCurrencyCode(),
                currencyWords.format(this.overdueTotal));
    }

    /**
     * Short text for the payment-info SMS. It carries today's date as dd.MM.yyyy, the company name
     * from the config table and the full totalDue, not only the overdue part.
     */
    private String buildSmsRemainder() {
        final String date = DateFormats.formatDate(new Date(), "dd.MM.yyyy");
        final String companyName = repository.queryString("SELECT sprnazwa1 FROM konfig");
        final Currency currency = Currency.getInstance(this.locale);

        return getString(R.string.template_sms_payment_remainder, date, companyName, this.totalDue, currency.getCurrencyCode());
    }

    private String buildEmailRemainder() {
        final StringBuilder body = new StringBuilder(300);
        final Currency currency = Currency.getInstance(this.locale);

        // Total amount written out in words
        final CurrencyWords currencyWords = new CurrencyWords(this.getResources(), currency);

        Cursor cursor = null;
        try {
            // Same row layout as the demand email, but without the due-date filter, so every
            // document with an open amount is listed. This matches totalDue, which is passed to
            // the template below.
            cursor = repository.rawQuery("SELECT iddokumentu, datawyst, dataplat, dozaplaty FROM rozrachunki WHERE idklienta = ? AND dozaplaty > 0 ORDER BY dataplat", new String[]{this.client.id});
            while(cursor.moveToNext()) {
                if (!cursor.isFirst()) {
                    body.append("----------<br/>");
                }
                body.append(cursor.getString(0)).append("<br/>").append(cursor.getString(1)).append(" | ").append(cursor.getString(2)).append("<br/>");
                body.append(formatter.format("%.2f %s<br/>", cursor.getDouble(3), currency.getCurrencyCode()));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return getString(R.string.template_email_payment_remainder,
                this.buildCompanyInfo(),
                body,
                this.totalDue,
                currency.getCurrencyCode(),
                currencyWords.format(this.totalDue));
    }

    private void openWebpage() {
        if (!isAdded()) return;
        if (this.client.webpage == null) return;

        String url = this.client.webpage;
        if (!url.contains("://")) {
            url = "http://" + url;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (IntentFactory.canResolveIntent(getContext(), intent)) {
            startActivity(intent);
        }
    }

    private void dialPhone() {
        if (!isAdded()) return;
        if (this.client.phone == null) return;

        // Opens the dialer with the number filled in, through the factory's dial intent. Compare
        // sendSms, which the same row's second icon triggers.
        final Intent intent = IntentFactory.createDialIntent(this.client.phone);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (IntentFactory.canResolveIntent(getContext(), intent)) {
            startActivity(intent);
        }
    }

    private void composeEmail() {
        if (!isAdded()) return;
        if (this.client.email == null) return;

        // Only the recipient is filled in. Subject and body stay empty, unlike the payment emails
        // built in onMenuItemClick.
        final Intent intent = IntentFactory.createEmailIntent(
                new String[]{this.client.email},
                null,
                null,
                null,
                null);

        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (IntentFactory.canResolveIntent(getContext(), intent)) {
            startActivity(intent);
        }
    }

    private void sendSms() {
        if (!isAdded()) return;
        if (this.client.phone == null) return;

        final Intent intent = IntentFactory.createSmsIntent(
                new String[]{this.client.phone},
                null,
                null,
                null);

        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (IntentFactory.canResolveIntent(getContext(), intent)) {
            startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        // The popup is anchored to a view from the hierarchy being destroyed. Clearing the
        // listener, dismissing it and nulling the field makes the next click build a fresh one
        // anchored to the new view.
        super.onDestroyView();

        if (this.popupMenu != null) {
            this.popupMenu.setOnMenuItemClickListener(null);
            this.popupMenu.dismiss();
            this.popupMenu = null;

        }
    }

    @Override
    public void onCardItemClick(View view, CardItem item, boolean secondIcon) {
        final int id = item.getId();

        // Which row was tapped is told by item ID. secondIcon tells whether the tap hit the row's
        // trailing icon or the row itself.
        switch(id) {
            case R.id.card_item_payment:
                if (secondIcon) {
                    // The menu is inflated once per popup instance. Only the enabled and visible
                    // state is refreshed on each show.
                    if (this.popupMenu == null) {
                        this.popupMenu = new PopupMenu(this.getContext(), view, Gravity.END | Gravity.BOTTOM);
                        this.popupMenu.setOnMenuItemClickListener(this);

                        this.inflateMenu(this.popupMenu.getMenu(), this.popupMenu.getMenuInflater());
                    }

                    // Called before every show, because the totals and the telephony check decide
                    // which entries can be used.
                    this.prepareMenu(this.popupMenu.getMenu());
                    this.popupMenu.show();
                }
                break;
            case R.id.card_item_phone:
                if (secondIcon) {
                    sendSms();
                } else {
                    dialPhone();
                }
                break;
            case R.id.card_item_address:
                // The address row's directions icon asks for driving directions; a tap on the row
                // itself shows a plain map.
                openAddress(secondIcon);
                break;
            case R.id.card_item_webpage:
                openWebpage();
                break;
            case R.id.card_item_email:
                composeEmail();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = this.getArguments();

        // Without the ID argument, client, locale and formatter all stay null. createCards and
        // createHeaderView then return null.
        if ((args != null) && args.containsKey("esale:ID")) {
            final long id = args.getLong("esale:ID", -1);

            this.client = repository.findClient(id);
            this.locale = new SettingsStore(this.getContext()).getLocale();
            this.formatter = new NumberFormatter(this.locale);

            if (this.client != null) {
                // SQLite total() returns 0.0, not NULL, when no rows match. So a client with no
                // open documents keeps both totals at 0.0, which disables the matching menu items.
                this.totalDue = repository.queryDouble("SELECT total(dozaplaty) FROM rozrachunki WHERE idklienta = ? AND dozaplaty > 0", new Object[]{this.client.id});
                // A NULL or unparsable due date becomes CURRENT_DATE, and CURRENT_DATE <
                // CURRENT_DATE is false, so such rows never count as overdue.
                this.overdueTotal = repository.queryDouble("SELECT total(dozaplaty) FROM rozrachunki WHERE idklienta = ? AND dozaplaty > 0 AND ifnull(date(dataplat), CURRENT_DATE) < CURRENT_DATE", new Object[]{this.client.id});
            }
        }
    }

    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.details_client_popup_menu, menu);
    }

    public void prepareMenu(Menu menu) {
        final boolean hasTelephony = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // The SMS item is hidden on devices without telephony and, where shown, enabled only when
        // there is an open balance. The email reminder below follows the same balance rule.
        menu.findItem(R.id.menu_item_payment_info).setVisible(hasTelephony).setEnabled(this.totalDue > 0.0);
        menu.findItem(R.id.menu_item_payment_remainder).setEnabled(this.totalDue > 0.0);
        // Enabled only when some open amount is past its due date, since the demand email lists
        // only those documents.
        menu.findItem(R.id.menu_item_payment_demand).setEnabled(this.overdueTotal > 0.0);
    }

    /**
     * num picks the section to build. createCards decides which numbers are used and in what
     * order, and a number outside 1 to 11 throws.
     */
    protected CardSection buildCard(int num) {
        final CardSection card = new CardSection(this.clickListener);

        switch(num) {
            case 1:
                card.addItem(this.getString(R.string.column_klienci_id), this.client.id);
                card.addItem(this.getString(R.string.column_klienci_nip), this.client.taxNumber);
                break;
            case 2:
            {
                // The payer card is added only when the payer ID differs from the client's own. If
                // the lookup finds nothing, an untitled, empty section is still returned.
                final Client payer = repository.findClientById(this.client.payerId);

                if (payer != null) {
                    card.setTitle(this.getString(R.string.entity_payer));

                    card.addItem(this.getString(R.string.column_klienci_nazwa1), payer.name1);
                    card.addItem(this.getString(R.string.column_klienci_nazwa2), payer.name2);
                    card.addItem(this.getString(R.string.column_klienci_skrot), payer.shortName);
                    card.addItem(this.getString(R.string.column_klienci_id), payer.id);
                }
            } break;
            case 3:
            {
                final Client buyer = repository.findClientById(this.client.buyerId);

                if (buyer != null) {
                    card.setTitle(this.getString(R.string.entity_buyer));

                    card.addItem(this.getString(R.string.column_klienci_nazwa1), buyer.name1);
                    card.addItem(this.getString(R.string.column_klienci_nazwa2), buyer.name2);
                    card.addItem(this.getString(R.string.column_klienci_skrot), buyer.shortName);
                    card.addItem(this.getString(R.string.column_klienci_id), buyer.id);
                }
            } break;
            case 4:
            {
                // An incomplete address is shown as no value. The directions icon is then left
                // out, so the row cannot ask openAddress for a route it would ignore.
                final String address = (this.client.address != null && this.client.address.isComplete()) ? this.client.address.toString() : null;

                card.setTitle(this.getString(R.string.details_contact));

                card.addItem(R.id.card_item_address,
                        0,
                        this.getString(R.string.column_klienci_adres2),
                        address,
                        R.drawable.ic_place,
                        address != null ? R.drawable.ic_directions : 0);

                // The message icon appears only when there is a phone number. It leads to sendSms;
                // a tap on the row itself dials through dialPhone.
                card.addItem(R.id.card_item_phone,
                        0,
                        this.getString(R.string.column_klienci_telefon),
                        this.client.phone,
                        R.drawable.ic_phone,
                        this.client.phone != null ? R.drawable.ic_message : 0);

                card.addItem(R.id.card_item_email,
                        0,
                        this.getString(R.string.column_klienci_email),
                        this.client.email,
                        R.drawable.ic_email,
                        0);

                card.addItem(R.id.card_item_webpage,
                        0,
                        this.getString(R.string.column_klienci_link),
                        this.client.webpage,
                        R.drawable.ic_public,
                        0);
            } break;
            case 5:
            {
                card.setTitle(this.getString(R.string.details_trade_conditions));
                card.addItem(this.getString(R.string.column_klienci_typplat),
                        this.client.paymentType.getName(this.getResources()));
                card.addItem(this.getString(R.string.column_klienci_dniplat),
                        this.getResources().getQuantityString(R.plurals.timespan_days, this.client.paymentDays, this.client.paymentDays));

                // The price list name comes from the ceny table. If no row matches, the generic
                // label is built from the price number instead.
                String priceName = repository.queryString("SELECT nazwa FROM ceny WHERE id = ?", this.client.priceNumber);
                if (priceName == null)
                    priceName = this.getString(R.string.price_generic, this.client.priceNumber);

                card.addItem(this.getString(R.string.column_klienci_numerceny), priceName);
                card.addItem(this.getString(R.string.column_klienci_rabat),
                        this.formatter.format("%.2f %%", this.client.discount));
            } break;
            case 6:
            {
                card.setTitle(this.getString(R.string.details_discounts));
                card.addItem(this.getString(R.string.column_klienci_idr), this.client.discountId);
                card.addItem(this.getString(R.string.column_klienci_grupar), this.client.discountGroup);
            } break;
            case 7:
            {
                final Currency currency = Currency.getInstance(this.locale);
                // The payment row gets its popup icon only when either total is positive.
                // Otherwise the row offers no menu.
                final boolean hasPayments = (this.totalDue > 0.0) || (this.overdueTotal > 0.0);

                card.setTitle(this.getString(R.string.details_payments));
                card.addItem(R.id.card_item_payment,
                        0,
                        this.getString(R.string.column_klienci_dlug),
                        this.formatter.format("%.2f %s", this.client.debt, currency),
                        0,
                        hasPayments ? R.drawable.ic_feedback : 0);

                card.addItem(this.getString(R.string.column_klienci_limitdlugu),
                        this.client.debtLimit >= 0.0 ? this.formatter.format("%.2f %s", this.client.debtLimit, currency) : null);

                card.addItem(this.getString(R.string.column_klienci_limitprzeterm),
                        this.client.overdueLimit >= 0.0 ? this.formatter.format("%.2f %s", this.client.overdueLimit, currency) : null);

                card.addItem(this.getString(R.string.column_klienci_dniprzeterm),
                        this.client.overdueDays >= 0 ? this.getResources().getQuantityString(R.plurals.timespan_days, this.client.overdueDays, this.client.overdueDays) : null);
            } break;
            case 8:
            {
                card.setTitle(this.getString(R.string.details_permits));

                String desc;
                int bit;

                // All 32 bits are checked, and each set bit's value is looked up as a permit ID.
                // For example, permits 6 looks up IDs 2 and 4. At i = 31 the bit is negative, but
                // the masked comparison still works. Bits with no named row add nothing.
                for(int i=0; i<32; i++) {
                    bit = 1 << i;

                    if ((this.client.permits & bit) == bit) {
                        desc = repository.queryString("SELECT nazwa FROM zezwolenia WHERE id = ?", bit);

                        if (desc != null) {
                            card.addItem(0, 1, desc, null);
                        }
                    }
                }
            } break;
            case 9:
            {
                card.setTitle(this.getString(R.string.details_category));
                // Only the low four bits of flags become role names, through describeEntityTypes.
                card.addItem(this.getString(R.string.column_klienci_rola), this.describeEntityTypes(this.client.flags));
                card.addItem(this.getString(R.string.column_klienci_grupa), this.client.group);
                card.addItem(this.getString(R.string.column_klienci_trasa), this.client.route);
            } break;
            case 10:
            {
                card.setTitle(this.getString(R.string.details_status));
                // A zero restriction reads as none. Otherwise its sign chooses inclusive or
                // exclusive.
                card.addItem(this.getString(R.string.column_klienci_ograniczenie),
                        this.getString(this.client.restriction == 0 ?
                                R.string.limit_none :
                                (this.client.restriction > 0 ? R.string.limit_inclusive : R.string.limit_exclusive)));
                card.addItem(this.getString(R.string.column_klienci_blokada),
                        this.getString(this.client.blocked ? R.string.button_yes : R.string.button_no));
                card.addItem(this.getString(R.string.column_klienci_nowy),
                        this.getString(this.client.isNew ? R.string.button_yes : R.string.button_no));
            } break;
            case 11:
            {
                card.setTitle(this.getString(R.string.details_extra_info));
                card.addItem(this.getString(R.string.column_klienci_info1), this.client.info1);
                card.addItem(this.getString(R.string.column_klienci_info2), this.client.info2);
                card.addItem(this.getString(R.string.column_klienci_info3), this.client.info3);
                card.addItem(this.getString(R.string.column_klienci_uwagi), this.client.comments);
            } break;
            default:
                // Reached only when a caller passes a number outside 1 to 11.
                throw new IllegalArgumentException("Unknown card type: " + num);
        }

        return card;
    }

    @Override
    public ArrayList<CardSection> createCards() {
        // Returns null for a missing client; what a null list does is left to the card base class.
        if (this.client == null) return null;

        final ArrayList<CardSection> cards = new ArrayList<>(10);

        cards.add(this.buildCard(1));

        // The comparison ignores case, so a payer ID that differs from the client's only in letter
        // case gets no separate card. The buyer check below works the same way.
        if ((this.client.payerId != null) && !this.client.payerId.equalsIgnoreCase(this.client.id)) {
            cards.add(this.buildCard(2));
        }
        if ((this.client.buyerId != null) && !this.client.buyerId.equalsIgnoreCase(this.client.id)) {
            cards.add(this.buildCard(3));
        }

        // Payments (7) are placed before trade conditions (5), so the display order does not
        // follow the card numbers.
        cards.add(this.buildCard(4));
        cards.add(this.buildCard(7));
        cards.add(this.buildCard(5));
        cards.add(this.buildCard(6));

        // The permits card is left out entirely when no bit is set, instead of showing an empty
        // section.
        if (this.client.permits != 0) {
            cards.add(this.buildCard(8));
        }

        cards.add(this.buildCard(9));
        cards.add(this.buildCard(10));
        cards.add(this.buildCard(11));

        return cards;
    }

    @Override
    public View createHeaderView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        if (this.client == null) return null;

        final View view = layoutInflater.inflate(R.layout.header_entity, viewGroup, false);
        final TextView name1 = (TextView) view.findViewById(R.id.text1);
        final TextView name2 = (TextView) view.findViewById(R.id.text2);

        final Client client = this.client;

        // text2 shows name1 and name2 joined by a space, or whichever one is present. For example,
        // "Acme" and "Ltd" give "Acme Ltd". text1 shows the short name.
        String name = client.name1;
        if (client.name2 != null) {
            name = (name != null ? name + " " + this.client.name2 : client.name2);
        }

        name1.setText(this.client.shortName);
        name2.setText(name);

        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        Intent intent;
        String[] list;

        switch(id) {
            case R.id.menu_item_payment_demand:
                // With no email on record, null is passed as the recipient list instead of an
                // array. The message is then built without an addressee and the user fills it in.
                // The SMS and reminder branches below treat a missing phone or email the same way.
                list = this.client.email != null ? new String[]{this.client.email} : null;
                intent = IntentFactory.createEmailIntent(
                        list,
                        null,
                        null,
                        this.getString(R.string.menu_payment_demand),
                        this.buildPaymentDemand());

                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                if (IntentFactory.canResolveIntent(this.getContext(), intent)) {
                    this.startActivity(intent);
                }
                break;
            case R.id.menu_item_payment_info:
                list = this.client.phone != null ? new String[]{this.client.phone} : null;
                // The SMS text goes in the body argument, and there is no subject.
                intent = IntentFactory.createSmsIntent(
                        list,
                        null,
                        this.buildSmsRemainder(),
                        null);

                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                if (IntentFactory.canResolveIntent(this.getContext(), intent)) {
                    this.startActivity(intent);
                }
                break;
            case R.id.menu_item_payment_remainder:
                list = this.client.email != null ? new String[]{this.client.email} : null;
                intent = IntentFactory.createEmailIntent(
                        list,
                        null,
                        null,
                        this.getString(R.string.menu_payment_remainder),
                        this.buildEmailRemainder());

                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                if (IntentFactory.canResolveIntent(this.getContext(), intent)) {
                    this.startActivity(intent);
                }
                break;
            default:
                // Returning false leaves unknown items to other listeners. The three handled items
                // return true even when no app could take the intent.
                return false;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // This callback and onKeyLongPress and onKeyMultiple below never consume an event. Only
        // key-up is handled.
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // The call, browser and mail hardware keys map to the same actions as the contact rows.
        // They report the key as handled even when the contact field is missing and nothing is
        // launched.
        switch(keyCode) {
            case KeyEvent.KEYCODE_CALL:
                this.dialPhone();
                return true;
            case KeyEvent.KEYCODE_EXPLORER:
                this.openWebpage();
                return true;
            case KeyEvent.KEYCODE_ENVELOPE:
                this.composeEmail();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent keyEvent) {
        return false;
    }

}
