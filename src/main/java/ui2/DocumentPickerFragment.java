package ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;

import android.support.v7.view.ActionMode;

import com.mayer.esale2.R;

import java.util.ArrayList;

import ui.dialog.MessageDialog;

/**
 * Klasa fragmentu wyboru dokumentów.
 */
public final class DocumentPickerFragment extends HistoryFragment {
    // stałe
    private final static String DIALOG_HISTORY = "dialog:history";

    // obiekty prywatne
    private String clientId, payerId;
    /**
     * Read from the arguments in onCreate(). When true, the create-document action is hidden from the
     * selection menu.
     */
    private boolean disablePicker;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // zbuduj listę kontekstową
        boolean state = super
            .onPrepareActionMode(actionMode, menu);

        // jeśli jest ustawiona flaga ukrywania pozycji
        if (disablePicker) {
            // ukryj pozycję utworzenia dowodu
            menu.findItem(R.id.menu_item_create_document)
                .setVisible(false);
        }

        // zwróć oryginalny stan listy
        return state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // sprawdź, czy przekazano argumenty
        Bundle arguments = getArguments();
        // Read before super.onCreate(), so the client ids and the flag are already set if the base class
        // uses them during its own setup.
        if (arguments != null) {
            clientId = arguments.getString(
                "esale:CLIENT_ID");
            payerId = arguments.getString(
                "esale:PAYER_ID");

            // pobierz flagę pokazywania przycisku
            disablePicker = arguments.getBoolean("esale:DISABLE_PICKER");
        }

        // obsłuż metodę nadrzędną
        super.onCreate(savedInstanceState);
    }

    /**
     * Blokuje możliwość sortowania listy dokumentów.
     */
    @Override
    protected boolean isFilterPanelEnabled() {
        // blokuj listę sortowania
        return false;
    }

    /**
     * Zwraca normalizowaną listę filtrów.
     *
     * @param extended Flaga zawężania listy warunków.
     * @return Lista filtrów, które mają być dodane do listy dokumentów.
     */
    @Override
    protected ArrayList<String> getFilterList(boolean extended) {
        // utwórz listę filtrów zapytania
        ArrayList<String> filters =
            super.getFilterList(extended);

        // jeśli użyto krótkich filtrów
        // zwróć standardową listę filtrów
        if (!extended) {
            // Only the extended list is narrowed to the client; the short list is returned
            // unchanged.
            return filters;
        }

        // dodaj filtry klienta
        if (payerId != null &&
            !payerId.equals(clientId))
        {
            // With a different payer, documents of either the client or the payer match. Both ids
            // go through sqlEscapeString, so they are quoted as SQL string literals. For example,
            // client K1 and payer K2 give idklienta IN ('K1', 'K2').
            filters.add("idklienta IN (" +
                DatabaseUtils.sqlEscapeString(clientId) + ", " +
                DatabaseUtils.sqlEscapeString(payerId) + ")");
        }
        // w innym przypadku
        else {
            // With no payer, or a payer equal to the client, only the client's documents match.
            filters.add("idklienta = " +
                DatabaseUtils.sqlEscapeString(clientId));
        }
        return filters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialogShown(DialogFragment fragment) {
        // pobierz żądany tag
        switch (fragment.getTag()) {
            case DIALOG_HISTORY:
                MessageDialog dialog = (MessageDialog)fragment;

                // zmodyfikuj wygląd okna dialogowego
                dialog.setTitleRes(R.string.title_question);
                dialog.setMessageRes(R.string.message_document_history);
                dialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                dialog.setPositiveTextRes(R.string.button_yes);
                dialog.setNegativeTextRes(R.string.button_no);
                dialog.setCancelable(true);

                // nasłuchuj przyciski okna
                dialog.setListener(this);

                // przerwij algorytm
                break;
            default:
                // obsłuż metodę nadrzędną
                super.onDialogShown(fragment);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onButtonClick(DialogFragment fragment, int buttonId) {
        // sprawdź, czy wciśnięto przycisk
        switch (fragment.getTag()) {
            case DIALOG_HISTORY:
                // jeśli nie wciśnięto przycisku TAK
                if (buttonId != DialogInterface.BUTTON_POSITIVE) {
                    // zamknij okno
                    fragment.dismiss();
                    // Any answer other than Yes just closes the question and leaves the selection
                    // as it is.
                    break;
                }

                // odbierz argumenty wywołania
                Bundle arguments = fragment.getArguments();

                // odbierz identyfikator dokumentu
                long entityId = arguments.getLong("id");

                // zamknij okno pytania
                fragment.dismiss();

                // zamknij wybór dokumentu
                ActionMode actionMode = selectionHelper.getActionMode();
                // The id is read before the dialog is dismissed. The selection mode ends before
                // the result is set and the activity finishes.
                if (actionMode != null) {
                    // zakończ wybieranie
                    actionMode.finish();
                }

                // zwróć identyfikator dokumentu
                openDetails(entityId);
                break;
            default:
                // obsłuż dialog domyślnie
                super.onButtonClick(fragment, buttonId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // wykonaj rozgałęzienie
        switch (menuItem.getItemId()) {
            // The question is shown first; the id is returned only after the user confirms it in
            // onButtonClick.
            case R.id.menu_item_create_document:
                // odbierz identyfikator dokumentu
                long entityId = adapter.getSelectedId();

                // wyświetl zapytanie o dowód sprzedaży
                showCreateDialogForEntity(entityId);
                return true;
            default:
                // obsłuż metodę nadrzędną
                return super.onActionItemClicked(actionMode, menuItem);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isFabEnabled() {
        // ukryj przycisk
        return false;
    }

    /**
     * Pokazuje zapytanie o utworzenie powiązanego dokumentu.
     */
    private void showCreateDialogForEntity(long entityId) {
        // sprawdź stan fragmentu oraz
        // czy menadżer okien nie posiada już dialogu
        if (isResumed() && getChildFragmentManager()
            .findFragmentByTag(DIALOG_HISTORY) == null)
        {
            // przygotuj argumenty wywołania
            Bundle data = new Bundle(1);
            // The id travels in the dialog's arguments, so it is still there when the answer
            // reaches onButtonClick.
            data.putLong("id", entityId);

            // pokaż zapytanie
            MessageDialog dialog = new MessageDialog();
            dialog.setArguments(data);
            dialog.show(getChildFragmentManager(), DIALOG_HISTORY);
        }
    }

    /**
     * Zwraca informację (RowId) z powrotem do menedżera.
     */
    private void openDetails(long entityId) {
        // utwórz intencję
        Intent intent = new Intent();
        // The chosen row id goes back under this extra with RESULT_OK, and the picker then closes.
        intent.putExtra("com.mayer.esale2.extra.ROWID", entityId);

        // zaktualizuj rezultat
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, intent);

        // zamknij widok wyboru
        activity.finish();
    }
}
