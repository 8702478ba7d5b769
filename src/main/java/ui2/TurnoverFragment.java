/*
 * Lists turnover history rows from "historia_obroty" for the client given in the arguments.
 * Selected rows can be returned to the calling activity, or one row can open item details. A long
 * press starts selection. The action mode shows "add" when picking is allowed and at least one row
 * is selected, and "details" for exactly one row. "Add" asks for confirmation through a
 * MessageDialog tagged "dialog:turnover", whose arguments carry the ids; a positive answer ends
 * action mode and returns the ids as the activity result. "Details" finds the towary row through
 * historia and opens DetailsActivity.
 */
package ui2;

import activities.DetailsActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.view.ActionMode;
import ui.dialog.MessageDialog;

import com.mayer.esale2.R;

import java.util.ArrayList;

public final class TurnoverFragment extends FilterableListFragment {
    /**
     * When this is null, the filter matches nothing and the list stays empty.
     */
    private String clientId;
    private boolean pickerDisabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = super.onCreateView(inflater, container, savedInstanceState);
        this.emptyView.setText(R.string.empty_turnover);
        this.emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_turnover_96dp, 0, 0);
        return rv;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);
        int selectedCount = this.adapter.getSelectedCount();
        // For example, with picking enabled and three rows selected, "add" is shown and "details"
        // is hidden.
        menu.findItem(R.id.menu_item_add).setVisible(!this.pickerDisabled && selectedCount > 0);
        menu.findItem(R.id.menu_item_details).setVisible(selectedCount == 1);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the filter fields are set before the base setup.
        Bundle args = getArguments();
        if (args != null) {
            this.clientId = args.getString("esale:CLIENT_ID");
            this.pickerDisabled = args.getBoolean("esale:DISABLE_PICKER");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ArrayList<String> getFilterList(boolean showAll) {
        ArrayList<String> result = super.getFilterList(showAll);
        if (!showAll) {
            return result;
        }
        if (this.clientId == null) {
            // No client: match nothing
            result.add("0");
            return result;
        }
        // sqlEscapeString quotes and escapes the id: O'Neil becomes 'O''Neil'.
        result.add("idklienta = " + DatabaseUtils.sqlEscapeString(this.clientId));
        return result;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        mode.getMenuInflater().inflate(R.menu.turnover_context_menu, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_add) {
            // The ids are not returned yet; they travel in the confirmation dialog's arguments.
            showTurnoverDialog(this.adapter.getSelectedIds());
            return true;
        } else if (id != R.id.menu_item_details) {
            return super.onActionItemClicked(mode, item);
        } else {
            // The action mode closes after the details screen has been asked to open.
            openDetails(this.adapter.getSelectedId());
            mode.finish();
            return true;
        }
    }

    @Override
    public boolean canHandleItem(RecyclerView view, RecyclerView.ViewHolder viewHolder) {
        // A long press that begins selection also marks the pressed row through setSelectedId;
        // other long presses are not handled here.
        if (this.selectionHelper.handleHolderLongClick(viewHolder)) {
            this.adapter.setSelectedId(viewHolder.getItemId());
            return true;
        }
        return false;
    }

    @Override
    public void onItemHandled(RecyclerView view, RecyclerView.ViewHolder viewHolder) {
        // Taps only change the selection while selection is active; otherwise they do nothing.
        if (this.selectionHelper.handleHolderClick(viewHolder)) {
            return;
        }
    }

    private void returnSelection(long[] rowIds) {
        Intent intent = new Intent().putExtra("com.mayer.esale2.extra.ROWID", rowIds);
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private void openDetails(long rowId) {
        // Long.MIN_VALUE means no single row is selected. Without a resumed fragment, nothing is
        // started.
        if (rowId == Long.MIN_VALUE || !isResumed()) {
            return;
        }
        // The history row's idtowaru is matched to towary.id, and the towary rowid is what is
        // passed on.
        long itemId = this.db.queryLong("SELECT rowid FROM towary WHERE id = (SELECT idtowaru FROM historia WHERE rowid = ?)", Long.valueOf(rowId));
        Bundle extras = new Bundle(1);
        extras.putLong("esale:ID", itemId);
        Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale2.extra.DETAILS", 6).putExtra("com.mayer.esale2.extra.DATA", extras);
        startActivity(intent);
    }

    @Override
    protected String getTableName() {
        return "historia_obroty";
    }

    @Override
    public void onDialogShown(DialogFragment dialog) {
        String tag = dialog.getTag();
        // The tag must be exactly "dialog:turnover"; other dialogs go to the base class.
        char c = 65535;
        if (tag.hashCode() == -729296701 && tag.equals("dialog:turnover")) {
            c = 0;
        }
        if (c != 0) {
            super.onDialogShown(dialog);
            return;
        }
        MessageDialog messageDialog = (MessageDialog) dialog;
        messageDialog.setTitle(R.string.title_question);
        messageDialog.setMessageRes(R.string.message_item_add_multiple);
        // The negative button is the default, so the safe choice is "no".
        messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
        messageDialog.setPositiveTextRes(R.string.button_yes);
        messageDialog.setNegativeTextRes(R.string.button_no);
        messageDialog.setCloseable(true);
        messageDialog.setListener(this);
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int button) {
        String tag = dialog.getTag();
        char c = 65535;
        if (tag.hashCode() == -729296701 && tag.equals("dialog:turnover")) {
            c = 0;
        }
        if (c != 0) {
            super.onButtonClick(dialog, button);
        } else if (button != DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        } else {
            // The ids are read from the dialog's own arguments, which Android keeps when fragments
            // are recreated, so they survive rotation.
            Bundle args = dialog.getArguments();
            long[] rowIds = args.getLongArray("ids");
            dialog.dismiss();
            // Any open action mode is finished before the activity closes.
            ActionMode mode = this.selectionHelper.getActionMode();
            if (mode != null) {
                mode.finish();
            }
            returnSelection(rowIds);
        }
    }

    private void showTurnoverDialog(long[] rowIds) {
        // No dialog opens when the fragment is paused, when one is already showing, or when the
        // ids are null or empty.
        if (!isResumed() || getChildFragmentManager().findFragmentByTag("dialog:turnover") != null || rowIds == null || rowIds.length == 0) {
            return;
        }
        Bundle args = new Bundle(1);
        args.putLongArray("ids", rowIds);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:turnover");
    }

    @Override
    protected boolean isFilterPanelEnabled() {
        // This list has no filter panel; only the client condition applies.
        return false;
    }
}
