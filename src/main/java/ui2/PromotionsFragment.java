/*
 * Lists the promotions available to the current transaction in an expandable list, one group per
 * promotion with its actions as children, and lets the user activate or deactivate them through
 * dialogs. In onCreate it takes the DocumentManager, database and document from the hosting
 * activity and registers as an observer, so onSelected can reload or recalculate the list on
 * changes. Clicks go to the selection helper first; otherwise showPromotionDialog picks a dialog
 * and stores the group and child positions in its arguments. onDialogShown configures each dialog
 * by tag, and onButtonClick reads the positions back to call applyPromotion or removePromotion on
 * the host.
 */
package ui2;

import activities.DetailsActivity;
import activities.TransactionActivity;

import app.adapter.PromotionExpandableAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import android.support.v7.view.ActionMode;

import com.mayer.esale2.R;

import data.AppDatabase;
import data.Category;
import data.Client;
import data.Document;
import data.Document2;
import data.DocumentManager;
import data.SelectionListener;

import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;
import ui.dialog.NumericDialogFragment;

import java.util.ArrayList;

import app.selection.SelectionActionModeCallback;
import app.selection.ViewUtils;

import app.util.PromotionFactory;

public final class PromotionsFragment extends Fragment implements
        ActionMode.Callback,
        AdapterView.OnItemLongClickListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        DialogListener,
        SelectionListener
{
    /**
     * Bundle key under which onSaveInstanceState stores the promotion list and onCreate reads it
     * back after recreation.
     */
    private static final String EXTRA_PROMOTION_LIST = "esale:promotions";

    private AppDatabase promotionSource;
    /**
     * Supplies the database, document and active counterparty, and applies or removes promotions;
     * this fragment is its observer from onCreate to onDestroy.
     */
    private DocumentManager host;
    private Document2 transaction;

    /**
     * onSelected clears and refills this same list object rather than assigning a new one.
     */
    private ArrayList<Document> promotions;
    private ExpandableListView listView;
    private TextView emptyView;
    private PromotionExpandableAdapter promotionsAdapter;
    private SelectionActionModeCallback selectionHelper;

    /**
     * Opens DetailsActivity for the row at a flat list position, passing the row under
     * esale:OBJECT plus a details kind. Negative positions, and calls while the fragment is not
     * resumed, do nothing.
     */
    private void openDetails(int positionToOpen) {
        if (positionToOpen < 0) {
            return;
        }

        if (!isResumed()) {
            return;
        }

        final Object item = listView.getItemAtPosition(positionToOpen);
        // A flat position can hold a group or a child: a Document gets kind 8 and any other row
        // kind 9. The cast below requires the row object to implement Parcelable.
        final int details = item instanceof Document ? 8 : 9;

        Bundle extra = new Bundle(1);
        extra.putParcelable("esale:OBJECT", (Parcelable) item);

        Intent i = new Intent(getContext(), DetailsActivity.class);
        i.putExtra("com.mayer.esale2.extra.DETAILS", details).putExtra("com.mayer.esale2.extra.DATA", extra);
        startActivity(i);
    }

    /**
     * Shows the dialog for a clicked row, or a Snackbar saying why none is shown. Group and child
     * positions go into the dialog arguments so onButtonClick can find the same promotion and
     * action.
     */
    private void showPromotionDialog(int flatListPosition) {
        if (flatListPosition < 0) {
            return;
        }

        // No promotion can be changed while the document has linked ids.
        if (transaction.hasLinkedIds()) {
            Snackbar.make(listView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
            return;
        }

        // The flat position is turned back into group and child; for a group row the child comes
        // out as -1, so clicking the row of group 2 stores group-position 2 and child-position -1.
        final long packedPosition = listView.getExpandableListPosition(flatListPosition);
        final int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        final int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

        final Document promotion = promotionsAdapter.getGroup(groupPosition);
        if (promotion == null) {
            return;
        }

        Bundle extra = new Bundle(2);
        extra.putInt("group-position", groupPosition);
        extra.putInt("child-position", childPosition);

        // When isItemCountPositive is true only deactivation is offered; otherwise only
        // activation.
        if (promotion.isItemCountPositive()) {
            final Category action = childPosition > -1 ? promotionsAdapter.getChild(groupPosition, childPosition) : null;
            // A child action that is not hidden blocks deactivation with a threshold message; a
            // group row or a hidden action goes on to the deactivate dialog.
            final int threshold = action != null && !action.hidden ? R.string.toast_promotion_active_threshold : 0;

            if (threshold != 0) {
                Snackbar.make(listView, threshold, Snackbar.LENGTH_LONG).show();
            } else {
                String tag = "dialog:deactivate";
                // The tag lookup keeps a second copy of the same dialog from being shown, as on a
                // quick double tap.
                if (getChildFragmentManager().findFragmentByTag(tag) == null) {
                    final MessageDialog dlg = new MessageDialog();
                    dlg.setArguments(extra);
                    dlg.show(getChildFragmentManager(), tag);
                }
            }
        } else {
            if (!promotion.isFullyPriced()) {
                Snackbar.make(listView, R.string.toast_promotion_inactive, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Type 0 promotions ask for a package count; every other type asks only yes or no, and
            // its quantity is later derived from the chosen action.
            if (promotion.type == 0) {
                String tag = "dialog:activateMultiple";
                if (getChildFragmentManager().findFragmentByTag(tag) == null) {
                    final NumericDialogFragment dlg = new NumericDialogFragment();
                    dlg.setArguments(extra);
                    dlg.show(getChildFragmentManager(), tag);
                }
            } else {
                String tag = "dialog:activateSingle";
                if (getChildFragmentManager().findFragmentByTag(tag) == null) {
                    final MessageDialog dlg = new MessageDialog();
                    dlg.setArguments(extra);
                    dlg.show(getChildFragmentManager(), tag);
                }
            }
        }
    }

    /**
     * Recalculates every promotion against the transaction. For type 1 promotions where
     * isItemCountPositive is true and changed is set, each action now hidden is removed through
     * the host, with one Snackbar per successful removal. The adapter is notified once, after the
     * whole loop.
     */
    private void refreshPromotions() {
        for (Document d: promotions) {
            d.recalculate(transaction);

            if (d.type == 1 && d.isItemCountPositive() && d.changed) {
                for (Category action: d.getItems()) {
                    if (action.hidden && host.removePromotion(d, action)) {
                        Snackbar.make(listView, R.string.toast_promotion_deactivated, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        }
        promotionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addObserver in onCreate(), so onSelected stops reaching this fragment from here on.
        host.removeObserver(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (selectionHelper != null) {
            ActionMode actionMode = selectionHelper.getActionMode();
            // The action mode is finished only when the fragment is being removed; when only the
            // view is torn down it is left alone.
            if (actionMode != null && isRemoving()) {
                actionMode.finish();
            }
        }

        // The fragment can outlive its view, so listeners and view references are dropped here and
        // set again in onCreateView.
        emptyView = null;
        listView.setOnChildClickListener(null);
        listView.setOnGroupClickListener(null);
        listView.setOnItemLongClickListener(null);
        listView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transaction_promotions, container, false);

        listView = (ExpandableListView) rootView.findViewById(R.id.list);
        emptyView = (TextView) rootView.findViewById(R.id.empty_list);
        listView.setEmptyView(emptyView);
        emptyView.setText(R.string.empty_promotions);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sale_96dp, 0, 0);

        // Header row is not selectable
        View header = inflater.inflate(R.layout.header_promotion, listView, false);
        // The header takes flat position 0, so flat positions are mapped through
        // getExpandableListPosition and getItemAtPosition instead of being used as group indexes.
        listView.addHeaderView(header, null, false);

        // promotionsAdapter has to exist already; it is built in onCreate().
        listView.setAdapter(promotionsAdapter);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        listView.setOnItemLongClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // listView is passed in, so the view must already be created. Selection state comes from
        // the same bundle that onSaveInstanceState() writes to.
        selectionHelper = new SelectionActionModeCallback(this, listView);
        selectionHelper.restoreState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast on the next line also needs the activity to implement DocumentManagerProvider,
        // or it throws.
        if (!(getActivity() instanceof TransactionActivity)) {
            throw new IllegalStateException("This fragment must be a child of TransactionActivity");
        }

        host = ((DocumentManager.DocumentManagerProvider) getActivity()).getDocumentManager();
        host.addObserver(this);
        promotionSource = host.getDatabase();
        transaction = host.getDocument();

        // On first creation the list is queried. On recreation the list saved by onSaveInstanceState() under
        // EXTRA_PROMOTION_LIST is reused.
        if (savedInstanceState == null) {
            // Without an active counterparty no query runs and the list comes from
            // PromotionFactory.create().
            Client activeCounterparty = (Client) host.getActiveCounterparty();
            if (activeCounterparty != null) {
                promotions = promotionSource.findPromotions(transaction, activeCounterparty);
                // The newly found promotions are applied to the document only when its modified
                // field is non-null.
                if (transaction.modified != null) {
                    host.applyPromotions(promotions);
                }
            } else {
                promotions = PromotionFactory.create();
            }
        } else {
            promotions = savedInstanceState.getParcelableArrayList(EXTRA_PROMOTION_LIST);
        }

        promotionsAdapter = new PromotionExpandableAdapter(promotions);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This key must match the one read back in onCreate().
        outState.putParcelableArrayList(EXTRA_PROMOTION_LIST, promotions);
        if (selectionHelper != null) {
            selectionHelper.saveState(outState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (selectionHelper != null) {
            selectionHelper.restoreSelection(savedInstanceState);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Once the fragment is no longer visible to the user, any open selection action mode is
        // finished.
        if (!isVisibleToUser && selectionHelper != null) {
            ActionMode actionMode = selectionHelper.getActionMode();
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // While a selection is active the helper may consume the click; only otherwise is a dialog
        // considered.
        if (selectionHelper.delegateChildClick(v, groupPosition, childPosition, id)) {
            return true;
        }

        // Group and child are packed into a flat position so both click paths share
        // showPromotionDialog, which unpacks it again. Returning true either way stops the list's
        // default handling.
        long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
        int flatListPosition = parent.getFlatListPosition(packedPosition);
        showPromotionDialog(flatListPosition);

        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (selectionHelper.delegateItemClick(v, groupPosition, id)) {
            return true;
        }

        final Document promotion = promotionsAdapter.getGroup(groupPosition);
        // Returning false lets the list expand or collapse the group as usual; type 0 groups open
        // a dialog instead, and returning true below keeps them from toggling on click.
        if (promotion == null || promotion.type != 0) {
            return false;
        }

        long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
        int flatListPosition = parent.getFlatListPosition(packedPosition);
        showPromotionDialog(flatListPosition);

        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return selectionHelper.handleLongClick(view, position, id);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int itemCount = listView.getCheckedItemCount();
        // Details acts on one row, so it is shown only when exactly one row is checked and hidden
        // for none or several.
        menu.findItem(R.id.menu_item_details).setVisible(itemCount == 1);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.transaction_promotions_context_menu, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_details:
                // Positions are flat list positions, as openDetails expects. Unless there is
                // exactly one, the case falls through and the click is reported as not handled.
                int[] positions = ViewUtils.getCheckedPositions(listView);
                if (positions != null && positions.length == 1) {
                    openDetails(positions[0]);
                    mode.finish();
                    return true;
                }

                // No break
            default:
                return false;
        }
    }

    @Override
    public void onSelected(int changeFlag) {
        switch (changeFlag) {
            // Flag 7 reloads promotions for the current counterparty, or empties the list when
            // there is none; unlike onCreate it neither uses PromotionFactory nor calls
            // applyPromotions.
            case 7:
                Client activeCounterparty = (Client) host.getActiveCounterparty();
                if (activeCounterparty != null) {
                    ArrayList<Document> activePromotions = promotionSource.findPromotions(transaction, activeCounterparty);

                    promotions.clear();
                    promotions.addAll(activePromotions);
                    promotionsAdapter.notifyDataSetChanged();
                } else {
                    promotions.clear();
                    promotionsAdapter.notifyDataSetChanged();
                }
                break;

            // Flags 6, 5 and 4 reload through case 7 only when warehouseId is 2, 1 or 0
            // respectively; any other pairing does nothing. Flags not listed are ignored.
            case 6:
                if (transaction.warehouseId == 2) {
                    onSelected(7);
                }
                break;

            case 5:
                if (transaction.warehouseId == 1) {
                    onSelected(7);
                }
                break;

            case 4:
                if (transaction.warehouseId == 0) {
                    onSelected(7);
                }
                break;

            // Flag 23 recalculates the current promotions without a new query.
            case 23:
                refreshPromotions();
                break;
        }
    }

    /**
     * Configures each dialog by tag when it is shown; the tags must match those in
     * showPromotionDialog and onButtonClick, and this fragment becomes the listener that receives
     * the button clicks.
     */
    @Override
    public void onDialogShown(DialogFragment dialog) {
        final String tag = dialog.getTag();
        switch (tag) {
            case "dialog:activateSingle":
                MessageDialog messageDialog = (MessageDialog) dialog;
                messageDialog.setTitle(R.string.title_question);
                messageDialog.setMessageRes(R.string.message_promotion_activate);
                messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                messageDialog.setPositiveTextRes(R.string.button_yes);
                messageDialog.setNegativeTextRes(R.string.button_no);
                messageDialog.setCloseable(true);
                messageDialog.setListener(this);
                break;

            case "dialog:activateMultiple":
                NumericDialogFragment numDialog = (NumericDialogFragment) dialog;
                numDialog.setTitle(R.string.title_enter_packages);
                // The package count must be at least 1.
                numDialog.setRange(1, Integer.MAX_VALUE);
                numDialog.setCloseable(true);
                numDialog.setListener(this);
                break;

            case "dialog:deactivate":
                MessageDialog deactivateDialog = (MessageDialog) dialog;
                deactivateDialog.setTitle(R.string.title_question);
                deactivateDialog.setMessageRes(R.string.message_promotion_deactivate);
                deactivateDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                deactivateDialog.setPositiveTextRes(R.string.button_yes);
                deactivateDialog.setNegativeTextRes(R.string.button_no);
                deactivateDialog.setCloseable(true);
                deactivateDialog.setListener(this);
                break;
        }
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> listView, View view, int position, long id) {

    }

    /**
     * Every dialog is dismissed on any button; only BUTTON_POSITIVE goes on to change the
     * document, using the positions that showPromotionDialog stored in the arguments.
     */
    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        final String tag = dialog.getTag();
        switch (tag) {
            case "dialog:activateSingle":
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                } else {
                    dialog.dismiss();
                }

                // Only child rows of promotions whose type is not 0 reach this dialog: type 0 rows
                // use the package dialog, and clicks on other groups open none, so childPosition
                // here is never -1.
                Bundle extra = dialog.getArguments();
                int groupPosition = extra.getInt("group-position");
                int childPosition = extra.getInt("child-position");

                final Document activePromotion = promotionsAdapter.getGroup(groupPosition);
                final Category selectedAction = promotionsAdapter.getChild(groupPosition, childPosition);
                // The cast applies to target before the division, so the division is integer and
                // drops the remainder: a target of 250 gives a quantity of 2.
                int promotionQuantity = (int) selectedAction.target / 100;
                if (host.applyPromotion(activePromotion, selectedAction, promotionQuantity)) {
                    Snackbar.make(listView, R.string.toast_promotion_activated, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(listView, R.string.toast_promotion_not_activated, Snackbar.LENGTH_LONG).show();
                }
                break;

            case "dialog:activateMultiple":
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                } else {
                    dialog.dismiss();
                }

                // The entered package count becomes the quantity, and no action is passed.
                int quantity = (int) ((NumericDialogFragment) dialog).getValue();

                int index = dialog.getArguments().getInt("group-position");
                final Document promotion = promotionsAdapter.getGroup(index);
                if (host.applyPromotion(promotion, null, quantity)) {
                    Snackbar.make(listView, R.string.toast_promotion_activated, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(listView, R.string.toast_promotion_not_activated, Snackbar.LENGTH_LONG).show();
                }
                break;

            case "dialog:deactivate":
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    break;
                } else {
                    dialog.dismiss();
                }

                extra = dialog.getArguments();
                groupPosition = extra.getInt("group-position");
                childPosition = extra.getInt("child-position");

                final Document removed = promotionsAdapter.getGroup(groupPosition);
                // A deactivation started from a group row carries child-position -1, so null is
                // passed as the action.
                final Category action = childPosition > -1 ? promotionsAdapter.getChild(groupPosition, childPosition) : null;
                // Unlike activation, a failed removal shows no message.
                if (host.removePromotion(removed, action)) {
                    Snackbar.make(listView, R.string.toast_promotion_deactivated, Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
