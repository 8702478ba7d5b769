/*
 * Lists the document history table and lets the user open a record's details or start a new
 * document, either blank or based on a selected history record. The allowed document types are
 * loaded and filtered once in onCreate and shared by both create paths. When more than one type is
 * allowed, a ListDialog tagged "dialog:create" is shown. The dialog is set up in onDialogShown and
 * reports the chosen type to onItemClick2, which ends action mode and launches
 * TransactionActivity. A tap opens DetailsActivity, a long press starts multi-selection, and the
 * contextual menu acts on the single selected id.
 */
package ui2;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.adapter.StyledTextAdapter;
import app.util.Analytics;
import app.util.LicenseManager;
import android.support.v7.view.ActionMode;
import com.mayer.esale2.R;
import data.DocumentType;
import data.LocationRecord;
import ui.dialog.DialogListener;
import ui.dialog.ListDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Fragment for the document history list, built on FilterableListFragment.
 */
public class HistoryFragment extends FilterableListFragment
{
    /**
     * Document types the user may create from this screen. It is filtered in onCreate and read by
     * both create paths, and it is passed whole to the type-picking dialog.
     */
    private ArrayList<DocumentType> documentTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The superclass creates emptyView, so it can only be customised after this call.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        emptyView.setText(R.string.empty_history);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_history_96dp, 0, 0);

        return view;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        super.onPrepareActionMode(mode, menu);

        // Hide options unless exactly one item is selected.
        int count = adapter.getSelectedCount();
        menu.findItem(R.id.menu_item_create_document).setVisible(count == 1);
        menu.findItem(R.id.menu_item_details).setVisible(count == 1);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The list is filtered in place below, so all later reads see only the permitted types.
        documentTypes = settings.getDocumentTypes();

        // Some license types only allow ZA documents; otherwise drop document types without history.
        int type = LicenseManager.getInstance().getLicenseType();
        // The three license codes listed here keep only DocumentType.ZA, whether or not it has
        // history; if ZA is not in the settings list, the list becomes empty and both create paths
        // show the unsupported snackbar.
        if (type == 66 || type == 76 || type == 83)
        {
            documentTypes.retainAll(Collections.singletonList(DocumentType.ZA));
        }
        else
        {
            // Uses the iterator's own remove so elements can be dropped during the loop without a
            // ConcurrentModificationException.
            for (Iterator<DocumentType> iterator = documentTypes.iterator(); iterator.hasNext();)
            {
                if (!iterator.next().hasHistory())
                {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    protected String getTableName()
    {
        // Table this list reads from.
        return "historia_dokumenty";
    }

    @Override
    protected boolean isFabEnabled()
    {
        return true;
    }

    @Override
    public void onAddClicked()
    {
        showCreateDialog();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.history_menu, menu);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        super.onCreateActionMode(mode, menu);

        mode.getMenuInflater().inflate(R.menu.history_context_menu, menu);
        return true;
    }

    @Override
    public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder holder)
    {
        // While the selection helper consumes taps, a tap only changes the selection and does not
        // open details.
        if (selectionHelper.handleHolderClick(holder))
            return;

        adapter.setSelectedId(holder.getItemId());
        openDetails(holder.getItemId());
    }

    @Override
    public boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder holder)
    {
        if (selectionHelper.handleHolderLongClick(holder))
        {
            // A long press that the helper accepts also marks this row as the selected id, which
            // the contextual menu actions read.
            adapter.setSelectedId(holder.getItemId());
            return true;
        }
        else return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_item_add:
                showCreateDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_item_create_document:
                // Uses the single selected id; onPrepareActionMode shows this item only when
                // exactly one row is selected.
                showCreateDialogForEntity(adapter.getSelectedId());
                return true;
            case R.id.menu_item_details:
                openDetails(adapter.getSelectedId());
                // Here the action mode ends right after opening details. On the create path it
                // ends once a type has been picked, or at once when only one type is allowed.
                mode.finish();
                return true;
            default:
                return super.onActionItemClicked(mode, item);
        }
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position,
            long id)
    {
        switch (dialog.getTag())
        {
            case "dialog:create":
                // The dialog is dismissed before the transaction starts.
                dialog.dismiss();

                // Read the selected document type.
                DocumentType type= (DocumentType) parent.getItemAtPosition(position);
                LocationRecord location= null;

                Bundle arguments= dialog.getArguments();
                // The "id" argument exists only when the dialog came from
                // showCreateDialogForEntity. From the plain add path, location stays null and a
                // blank document is created.
                if (arguments != null && arguments.containsKey("id"))
                {
                    location= db.findDocumentHistory(arguments.getLong("id"));
                }

                // End contextual action mode.
                ActionMode actionMode= selectionHelper.getActionMode();
                // Action mode may already be gone, for example when the dialog was opened from the
                // menu, so it is null-checked.
                if (actionMode != null)
                {
                    actionMode.finish();
                }

                openTransaction(type, location);
                break;

            default:
                super.onItemClick2(dialog, parent, view, position, id);
        }
    }

    @Override
    public void onDialogShown(DialogFragment dialog)
    {
        switch (dialog.getTag())
        {
            case "dialog:create":
                // The dialog gets its title, adapter and listener here from its saved arguments
                // rather than when it is built, and setting the listener to this is what routes
                // the picked row to onItemClick2.
                ArrayList<DocumentType> types= (ArrayList<DocumentType>) dialog.getArguments().getSerializable("types");
                StyledTextAdapter adapter= new StyledTextAdapter(R.layout.listitem_single, types, true);

                ListDialog listDialog= (ListDialog) dialog;
                listDialog.setTitle(R.string.title_select_doc_type);
                listDialog.setCloseable(true);
                listDialog.setListener(this);
                listDialog.setAdapter(adapter);
                break;

            default:
                super.onDialogShown(dialog);
        }
    }

    /**
     * Starts a document from the history record with the given id. It mirrors showCreateDialog but
     * carries the id through so the new transaction receives that record.
     */
    private void showCreateDialogForEntity(long id)
    {
        // Showing a dialog or starting an activity is skipped when the fragment is not resumed.
        if (!isResumed())
            return;

        // An existing "dialog:create" blocks a second one, for example after a quick double tap.
        if (getChildFragmentManager().findFragmentByTag("dialog:create") != null)
            return;

        // Checks run in order and the first one that returns true stops creation, so the lock and
        // exchange checks run only when no recovery dialog was needed.
        if (showRecoveryDialog()) return;
        else if (isDocumentCreationLocked()) return;
        else if (isExchangeRequired()) return;
        else if (documentTypes.isEmpty())
        {
            Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();
            return;
        }

        // With one type, for example [ZA], no dialog appears: the action mode ends and the
        // transaction opens at once with the record loaded by id. With two or more types, the id
        // and type list go to the dialog and the choice finishes in onItemClick2.
        if (documentTypes.size() == 1)
        {
            // There is only one possible document to create - launch it immediately.
            ActionMode actionMode= selectionHelper.getActionMode();
            if (actionMode != null)
            {
                actionMode.finish();
            }
            openTransaction(documentTypes.get(0), db.findDocumentHistory(id));
        }
        else
        {
            // The capacity of 2 matches the two arguments stored, "id" and "types".
            Bundle arguments= new Bundle(2);
            arguments.putLong("id", id);
            arguments.putSerializable("types", documentTypes);

            ListDialog dialog= new ListDialog();
            dialog.setArguments(arguments);
            dialog.show(getChildFragmentManager(), "dialog:create");
        }
    }

    /**
     * Same guards and branching as showCreateDialogForEntity, but with no source record: a single
     * type opens a blank transaction, and the dialog gets only "types".
     */
    private void showCreateDialog()
    {
        if (!isResumed())
            return;

        if (getChildFragmentManager().findFragmentByTag("dialog:create") != null)
            return;

        if (showRecoveryDialog()) return;
        else if (isDocumentCreationLocked()) return;
        else if (isExchangeRequired()) return;
        else if (documentTypes.isEmpty())
        {
            Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (documentTypes.size() == 1)
        {
            // There is only one possible document to create - launch it immediately.
            openTransaction(documentTypes.get(0), null);
        }
        else
        {
            Bundle arguments = new Bundle(1);
            arguments.putSerializable("types", documentTypes);

            ListDialog dialog = new ListDialog();
            dialog.setArguments(arguments);
            dialog.show(getChildFragmentManager(), "dialog:create");
        }
    }

    /** Invoked when user wishes to create a document. */
    private void openTransaction(DocumentType type, LocationRecord customer)
    {
        Intent intent = new Intent(getContext(), TransactionActivity.class);
        intent.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", type);

        // A null customer means a blank document: no analytics event is logged and no entity or
        // history extras are added.
        if (customer != null)
        {
            Bundle bundle = new Bundle(1);
            // The event records only the document type, as its string form.
            bundle.putString("document_type", String.valueOf(type));
            Analytics.getInstance().logEvent("document_history", bundle);

            // Provide necessary data for transaction to function properly.
            intent.putExtra("com.mayer.esale2.extra.ENTITY_ID", customer.address)
                    .putExtra("com.mayer.esale2.extra.DOCUMENT_HISTORY", customer);
        }

        // Started with request code 1 so a result can return to this fragment.
        startActivityForResult(intent, 1);
    }

    /**
     * Opens details page for the selected document.
     * @param id Document id.
     */
    private void openDetails(long id)
    {
        // Long.MIN_VALUE is treated as no id, and nothing is opened.
        if (id == Long.MIN_VALUE)
            return;

        if (!isResumed())
            return;

        Bundle arguments = new Bundle(1);
        // The id is wrapped in a bundle under "esale:ID" and passed as the DATA extra, together
        // with the details kind 3.
        arguments.putLong("esale:ID", id);

        Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale2.extra.DETAILS", 3).putExtra("com.mayer.esale2.extra.DATA",
                arguments);
        startActivity(intent);
    }
}
