/*
 * Lets the user add, edit or remove one payment settlement against a receivable invoice in the
 * current document. onCreate takes the database, settings, numbering and document from the host
 * activity's DocumentManager. setSettlement or setAccount then chooses what is edited, and
 * updateViews works out the other half and fills the form. saveSettlement runs from the toolbar
 * menu, the keyboard action or a click; it changes the document's payment list, recalculates the
 * document and notifies observers. The description is edited in a child InputDialog and held in a
 * field until the settlement is saved.
 */
package ui.dialog;

import activities.DetailsActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale2.R;

import app.selection.ViewUtils;
import app.text.DecimalDigitsFilter;
import app.text.DecimalSeparatorTransformationMethod;
import app.text.KeypadKeyListener;
import app.util.ConversionUtils;
import app.util.MoneyMath;
import app.util.NumberFormatter;
import content.ProfileSettings;
import content.SettingsStore;
import data.AppDatabase;
import data.Document2;
import data.DocumentEntry;
import data.DocumentManager;
import data.SelectionListener;
import data.Invoice;
import widget.Toaster;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;

public final class SpecValueDialog extends BaseDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, DialogListener, Toolbar.OnMenuItemClickListener {

    /**
     * Owner of the document being edited; taken from the host activity in onCreate and cleared in
     * onDetach.
     */
    private DocumentManager component;
    private ProfileSettings settings;
    private NumberFormatter formatter;
    private Toolbar toolbar;
    private TextView idView;
    private TextView typeView;
    private TextView dueView;
    private TextView initialValueView;
    private TextView issueDateView;
    private TextView paymentDateView;
    private TextView actionBarTitle;
    private EditText paidEdit;

    /**
     * Header that shows the invoice id and type and opens the invoice details when clicked;
     * without it, the id goes into the toolbar subtitle instead.
     */
    private View titleLayout;

    /**
     * Description being edited; it is copied into the settlement only on save, so closing the
     * dialog leaves an existing entry unchanged.
     */
    private String comments;
    /**
     * Receivable the payment is made against. Each public setter sets one of account and
     * settlement and clears the other; updateViews then derives the missing one.
     */
    private Invoice account;
    /**
     * Existing payment entry being edited, or null when saving would add a new one.
     */
    private DocumentEntry settlement;

    private Document2 document;

    private SettingsStore numbering;

    private Currency currency;

    private AppDatabase repository;

    /**
     * Passes the current description in the arguments; onDialogShown reads it back to set up the
     * editor, and onButtonClick stores the result.
     */
    private void showCommentsDialog() {
        Bundle args = new Bundle(1);
        args.putString("comments", comments);

        InputDialog d = new InputDialog();
        d.setArguments(args);
        d.show(getChildFragmentManager(), "dialog:comments");
    }

    /**
     * Resolves settlement and account against each other, then fills every view. With a
     * settlement, the account is reloaded from the database by the entry's recordUid. With only an
     * account, the document's payments are scanned for an entry whose recordUid equals the account
     * id. Picking an invoice that already has a payment therefore edits that entry and its
     * description instead of adding a second one.
     */
    private void updateViews() {
        if (settlement != null) {
            account = this.repository.findReceivable(settlement.recordUid);
        } else if (account != null) {
            ArrayList<DocumentEntry> data = document.getPayments();
            if (data != null) {
                for (DocumentEntry v : data) {
                    if (v.recordUid == account.id) {
                        settlement = v;
                        comments = v.description;
                        break;
                    }
                }
            }
        }

        int title = (settlement != null) ? R.string.title_edit_settlement : R.string.title_add_settlement;
        toolbar.setTitle(title);
        if (actionBarTitle != null)
            actionBarTitle.setText(toolbar.getTitle());

        // The paid field starts at the existing amount, or else at the whole amount due. abs is
        // used because amountDue can be negative: an amountDue of -150 prefills 150.00.
        if (settlement != null) {
            paidEdit.setText(formatter.format("%.2f", MoneyMath.roundToCents(settlement.amount)));
        } else if (account != null) {
            paidEdit.setText(formatter.format("%.2f", MoneyMath.roundToCents(Math.abs(account.amountDue))));
        } else
            paidEdit.setText(null);

        if (account != null) {
            if (titleLayout != null) {
                idView.setText(account.documentId);
                typeView.setText(account.type);
            } else {
                toolbar.setSubtitle(account.documentId);
            }
            dueView.setText(formatter.format("%.2f %s", MoneyMath.roundToCents(Math.abs(account.amountDue)), currency));
            initialValueView.setText(formatter.format("%.2f", MoneyMath.roundToCents(Math.abs(account.initialAmount))));

            // Dates use the numbering profile's locale, the same locale that supplies the currency
            // and decimal separator.
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, numbering.getLocale());
            Date date = account.issueDate;
            if (date != null)
                issueDateView.setText(df.format(date));
            else
                issueDateView.setText(null);

            date = account.paymentDate;
            if (date != null)
                paymentDateView.setText(df.format(date));
            else
                paymentDateView.setText(null);
        } else {
            if (titleLayout != null) {
                idView.setText(null);
                typeView.setText(null);
            } else
                toolbar.setSubtitle(null);
            dueView.setText(null);
            initialValueView.setText(null);
            issueDateView.setText(null);
            paymentDateView.setText(null);
        }
    }

    /**
     * Opens the details screen for the current invoice, passing its id in a nested bundle. Does
     * nothing without an account or while the fragment is not attached, since startActivity needs
     * a host.
     */
    private void openDetails() {
        if (account == null) return;
        if (!isAdded()) return;

        Bundle args = new Bundle(1);
        args.putLong("esale:ID", account.id);

        Intent i = new Intent(getContext(), DetailsActivity.class);
        i.putExtra("com.mayer.esale2.extra.DETAILS", 7).putExtra("com.mayer.esale2.extra.DATA", args);
        startActivity(i);
    }

    /**
     * Checks the paid amount and applies it to the document's payment list; account must be set.
     * Accepted amounts run from 0 to |amountDue| inclusive: with amountDue -150, 150 is accepted,
     * while 150.01 or -1 shows a toast and returns focus to the field. Zero removes an existing
     * settlement but is rejected for a new one, so an entry with no amount is never added.
     */
    private void saveSettlement() {
        ArrayList<DocumentEntry> data = document.getPayments();
        if (data == null)
            throw new IllegalStateException("Document has no settlements");

        // Taken before a new entry is created below, so only a new entry is appended and an edited
        // one is not added twice.
        boolean add = (settlement == null);
        double total = ConversionUtils.parseDoubleOrZero(paidEdit.getText());
        if (total < 0D || total > Math.abs(account.amountDue)) {
            paidEdit.requestFocus();

            Context ctx = getContext();
            Toaster.makeText(ctx, R.string.toast_settlement_invalid_paid, Toast.LENGTH_LONG).show();
            return;
        }
        if (total == 0d) {
            if (settlement == null) {
                paidEdit.requestFocus();

                Context ctx = getContext();
                Toaster.makeText(ctx, R.string.toast_settlement_invalid_paid, Toast.LENGTH_LONG).show();
            } else {
                document.getPayments().remove(settlement);
                // Totals are recalculated before observers are notified, so observers read the
                // updated document; the dialog closes only after the change is made.
                document.recalculate(settings);

                component.notifyObservers((SelectionListener) null, 23);
                component.notifyObservers((SelectionListener) null, 22);

                dismiss();
            }
            return;
        }
        // An empty description is stored as null, not as an empty string.
        if (TextUtils.isEmpty(comments)) {
            comments = null;
        }
        // A new entry is built from the document and the account; its description and amount are
        // set just below.
        if (settlement == null)
            settlement = new DocumentEntry(document, account);
        settlement.description = comments;
        settlement.amount = total;
        if (add) {
            data.add(settlement);
        }

        document.recalculate(settings);

        component.notifyObservers((SelectionListener) null, 23);
        component.notifyObservers((SelectionListener) null, 22);

        dismiss();
    }

    public SpecValueDialog() {
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View v, int position, long id) {
    }

    /**
     * Drops the manager reference so a detached fragment does not keep the host's document.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.component = null;
    }

    /**
     * Removes listeners and view references so the fragment, which can outlive its view, does not
     * keep the old hierarchy. After this, updateViews must not run; setSettlement and setAccount
     * guard against that by checking getView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        toolbar.setNavigationOnClickListener(null);
        toolbar = null;
        if (titleLayout != null) {
            titleLayout.setOnClickListener(null);
            titleLayout = null;
        }
        typeView = null;
        idView = null;
        paidEdit.setOnEditorActionListener(null);
        paidEdit = null;
        dueView = null;
        initialValueView = null;
        issueDateView = null;
        paymentDateView = null;
        actionBarTitle = null;
    }

    /**
     * The paid field takes at most two decimal places, shows the numbering locale's decimal
     * separator and uses the keypad key listener; the due and initial amounts show the same
     * separator. Relies on numbering and formatter, which onCreate sets up first.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_spec_value, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        idView = (TextView) view.findViewById(R.id.id);
        typeView = (TextView) view.findViewById(R.id.type);
        dueView = (TextView) view.findViewById(R.id.due);
        initialValueView = (TextView) view.findViewById(R.id.initial_value);
        issueDateView = (TextView) view.findViewById(R.id.issue_date);
        paymentDateView = (TextView) view.findViewById(R.id.payment_date);
        paidEdit = (EditText) view.findViewById(R.id.paid);

        titleLayout = view.findViewById(R.id.title);
        actionBarTitle = (TextView) titleLayout.findViewById(R.id.action_bar_title);

        toolbar.inflateMenu(R.menu.spec_value_menu);

        DecimalSeparatorTransformationMethod transformation = new DecimalSeparatorTransformationMethod(numbering.getLocale());
        ViewUtils.addInputFilter(paidEdit, DecimalDigitsFilter.TWO_PLACES);
        paidEdit.setTransformationMethod(transformation);
        paidEdit.setKeyListener(KeypadKeyListener.getInstance(false, true));
        dueView.setTransformationMethod(transformation);
        initialValueView.setTransformationMethod(transformation);

        updateViews();

        paidEdit.requestFocus();
        return view;
    }

    /**
     * The host activity must implement DocumentManagerProvider, or the cast fails. All fields are
     * taken from the manager before super.onCreate. On recreation a saved settlement takes
     * priority; the account is restored only when there is none, because updateViews reloads it
     * from the database. The dialog style is set only on first creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DocumentManager.DocumentManagerProvider provider = (DocumentManager.DocumentManagerProvider) getActivity();
        this.component = provider.getDocumentManager();

        this.repository = component.getDatabase();
        this.settings = component.getSettings();
        this.numbering = component.getNumbering();
        this.document = component.getDocument();

        formatter = new NumberFormatter();
        // Currency shown after the amount due, taken from the numbering locale.
        currency = Currency.getInstance(this.numbering.getLocale());

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            comments = savedInstanceState.getString("esale:comments");
            settlement = savedInstanceState.getParcelable("esale:settlement");
            if (settlement == null)
                account = savedInstanceState.getParcelable("esale:account");
        } else {
            setStyle(STYLE_NORMAL, R.style.AppThemeOverlay_DialogWhenLarge);
        }
    }

    /**
     * Saves both settlement and account; onCreate decides which one to use.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("esale:comments", comments);
        outState.putParcelable("esale:settlement", settlement);
        outState.putParcelable("esale:account", account);
    }

    /**
     * Listeners are attached once the view exists and removed again in onDestroyView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        toolbar.setOnMenuItemClickListener(this);
        if (titleLayout != null)
            titleLayout.setOnClickListener(this);

        paidEdit.setOnEditorActionListener(this);
    }

    /**
     * The title opens the invoice details; any other view using this listener saves.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                openDetails();
                break;
            default:
                saveSettlement();
                break;
        }
    }

    /**
     * Enter from a hardware keyboard arrives as IME_NULL. If a text field lies below, returning
     * false lets the key move focus there; otherwise it is handled like Done. Saving happens only
     * on key-up, or for an action with no event, so one key press saves once while both its down
     * and up events are consumed.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_NULL: {
                View other = v.focusSearch(View.FOCUS_DOWN);
                if (other != null && other.onCheckIsTextEditor())
                    return false;
            }
            // fall through
            case EditorInfo.IME_ACTION_DONE:
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    saveSettlement();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Save and note items are handled here; any other item is left to the default handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                saveSettlement();
                return true;
            case R.id.menu_item_note:
                showCommentsDialog();
                return true;
        }
        return false;
    }

    /**
     * Sets up the description editor once it is shown. It gets the prior text from its arguments,
     * sentence capitalisation, multi-line input of at most 3 lines and 200 characters, and this
     * fragment as its button listener.
     */
    public void onDialogShown(DialogFragment dialog) {
        final String tag = dialog.getTag();
        switch (tag) {
            case "dialog:comments":
                final Bundle args = dialog.getArguments();
                String text = args.getString("comments");

                InputDialog d = (InputDialog) dialog;
                d.setTitleRes(R.string.title_description);
                d.setHintRes(R.string.hint_enter_description);
                d.setText(text);
                d.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                d.setIgnoredChars("\n\r\t");
                d.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                d.setListener(this);
                d.setMaxLength(200);
                d.setMaxLines(3);
                break;
        }
    }

    /**
     * The positive button copies the edited text into comments; any other button only dismisses.
     * The document does not change until saveSettlement.
     */
    public void onButtonClick(DialogFragment dialog, int which) {
        final String tag = dialog.getTag();
        switch (tag) {
            case "dialog:comments":
                InputDialog d = (InputDialog) dialog;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        comments = d.getText();
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
                break;
        }
    }

    /**
     * Selects an existing entry to edit and takes its description. The account is cleared so
     * updateViews reloads it from the database. Passing the same instance does nothing. Views
     * refresh only once created; otherwise onCreateView fills them.
     */
    public void setSettlement(DocumentEntry settlement) {
        if (this.settlement == settlement)
            return;
        this.settlement = settlement;
        this.account = null;
        this.comments = (settlement != null) ? settlement.description : null;
        if (getView() != null) {
            updateViews();
        }
    }

    /**
     * Selects an invoice to pay and clears the entry and description; updateViews then reuses the
     * invoice's existing payment entry if the document has one.
     */
    public void setAccount(Invoice account) {
        if (this.account == account)
            return;
        this.account = account;
        this.settlement = null;
        this.comments = null;
        if (getView() != null) {
            updateViews();
        }
    }
}
