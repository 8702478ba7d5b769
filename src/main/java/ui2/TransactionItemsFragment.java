/*
 * Shows and edits the item list of the document held by the DocumentManager of the hosting
 * TransactionActivity. The fragment observes that manager and listens to the numbering store's
 * preferences. onSelected handles code 22 by refreshing the status bar totals and code 23 by
 * refreshing the list and empty view; removeItems and replaceItems pass these same codes to
 * notifyObservers. A click opens a specification dialog chosen by document type. A long click and
 * the action mode select items for rediscount or removal, and a left swipe asks to remove one
 * item. Removal and rediscount go through confirmation dialogs whose arguments carry the chosen
 * positions.
 */
package ui2;

import activities.FragmentHostActivity;
import activities.TransactionActivity;

import app.adapter.ItemListAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mayer.esale2.R;

import content.ProfileSettings;
import content.SettingsStore;

import data.DataResolver;
import data.Document2;
import data.DocumentItem;
import data.DocumentManager;
import data.SelectionListener;
import data.TableSpec;

import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;
import ui.dialog.RediscountDialog;
import ui.dialog.SpecDepositDialog;
import ui.dialog.SpecPriceDialog;
import ui.dialog.SpecQuantityDialog;

import java.util.ArrayList;
import java.util.Locale;

import app.selection.ListInteractionListener;
import app.selection.RecyclerItemListener;
import app.selection.SelectionActionModeCallback;

import app.util.Analytics;
import app.util.NumberFormatter;

import widget.HeaderItemDecoration;
import widget.ItemAnimator;
import widget.ItemClickDetector;
import widget.MultiTextView;
import widget.SwipeActions;

public final class TransactionItemsFragment extends android.support.v4.app.Fragment
	implements android.support.v7.view.ActionMode.Callback,
	DialogListener, RecyclerItemListener,
	SharedPreferences.OnSharedPreferenceChangeListener,
	DocumentManager.DocumentManagerProvider, SelectionListener,
	ListInteractionListener, View.OnClickListener,
	SwipeActions.SelectionListener,
	ItemClickDetector.ClickListener {

	// UI
	private View statusPanel;
	/**
	 * Clickable bar inside statusPanel that toggles the bottom sheet in onClick. Its listener is
	 * removed in onDestroyView.
	 */
	private View statusBar;
	/**
	 * Net, gross, margin and the item and package counts, in that order, written by
	 * updateStatusBar.
	 */
	private TextView txtValue1, txtValue2, txtValue3, txtValue4;
	private View headerView2;
	private RecyclerView recyclerView2;
	private TextView emptyView2;

	/**
	 * Current column template for "pozycje". reloadLayout replaces it only when the stored spec
	 * differs. In onCreateView a local variable shadows this name.
	 */
	private TableSpec layout;
	/**
	 * Created in onActivityCreated, so it is null before then; the callbacks that can run earlier
	 * check for null.
	 */
	private SelectionActionModeCallback selection;
	/**
	 * The left swipe is enabled only while no action mode is open.
	 */
	private SwipeActions swipeActions;

	// Model
	private SettingsStore db;
	private Document2 transaction;
	private NumberFormatter formatter;
	private DocumentManager document;
	private ItemListAdapter adapter2;
	private ProfileSettings settings;

	/**
	 * Set when the layout preference changes while the fragment is not resumed. onResume then
	 * reloads once and clears it.
	 */
	private boolean pendingRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any host other than TransactionActivity fails here with IllegalStateException, before
		// the cast below and before any listener is registered.
		if(!(getActivity() instanceof TransactionActivity))
			throw new IllegalStateException("This fragment must be a child of TransactionActivity");
		// Settings, numbering, the document and the layout all come from the manager, so it has to
		// be fetched first. Both listeners registered below are removed again in onDestroy().
		document = ((DocumentManager.DocumentManagerProvider) getActivity()).getDocumentManager();
		document.addObserver(this);
		settings = document.getSettings();
		db = document.getNumbering();
		db.registerListener(this);
		transaction = document.getDocument();
		// "pozycje" is the layout key for this list. reloadLayout, onSharedPreferenceChanged and
		// the layout menu use the same key, so keep them in step.
		layout = db.forTable("pozycje");
		// Status bar numbers are formatted with the numbering store's locale.
		formatter = new NumberFormatter(db.getLocale());
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Swipe slot 0 is set up as a red delete action; onSwipe turns a swipe into a removal
		// request.
		swipeActions = new SwipeActions(getContext(), this, ItemTouchHelper.LEFT);
		swipeActions.setBackgroundColor(0, R.color.google_red);
		swipeActions.setIcon(0, R.drawable.ic_delete);

		// The adapter is created once for the fragment. The view attaches it in onCreateView(...) and
		// detaches it in onDestroyView().
		adapter2 = new ItemListAdapter(layout, transaction.getItems());
		adapter2.setListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built here because recyclerView2 exists only after onCreateView has run.
		selection = new SelectionActionModeCallback(this, recyclerView2);
		selection.restoreState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// selection can still be null if state is saved before onActivityCreated.
		if(selection != null)
			selection.saveState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if(selection != null)
			selection.restoreSelection(savedInstanceState);
	}

	@Override
	public void scrollToTop() {
		if(recyclerView2 != null)
			recyclerView2.scrollToPosition(0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// When the fragment becomes invisible, any open action mode is ended so the selection does
		// not stay active out of view.
		if(!isVisibleToUser && selection != null) {
			android.support.v7.view.ActionMode mode = selection.getActionMode();
			if(mode != null)
				mode.finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_transaction_items, container, false);
		Context context = getContext();

		statusPanel = layout.findViewById(R.id.status_panel);
		statusBar = statusPanel.findViewById(R.id.status_bar);
		statusBar.setOnClickListener(this);
		txtValue1 = (TextView) statusBar.findViewById(R.id.txtValue1);
		txtValue2 = (TextView) statusBar.findViewById(R.id.txtValue2);
		txtValue3 = (TextView) statusBar.findViewById(R.id.txtValue3);
		txtValue4 = (TextView) statusBar.findViewById(R.id.txtValue4);

		recyclerView2 = (RecyclerView) layout.findViewById(R.id.list);
		emptyView2 = (TextView) layout.findViewById(R.id.empty_list);

		HeaderItemDecoration decor2 = new HeaderItemDecoration(context);
		decor2.setHeaderLayout(R.layout.header_content);
		headerView2 = decor2.getHeaderView(0);
		// this.layout is needed because the local variable layout holds the inflated view.
		bindHeader(headerView2, this.layout);

		emptyView2.setText(R.string.empty_items);
		emptyView2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);
		// INVISIBLE keeps the empty view's space when items exist. Code 23 in onSelected repeats
		// this check.
		emptyView2.setVisibility(adapter2.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);

		// Attaching the helper enables the swipe gesture that swipeActions reports through
		// onSwipe.
		android.support.v7.widget.helper.ItemTouchHelper helper = new android.support.v7.widget.helper.ItemTouchHelper(swipeActions);
		helper.attachToRecyclerView(recyclerView2);
		LinearLayoutManager manager = new LinearLayoutManager(context);
		recyclerView2.setLayoutManager(manager);
		recyclerView2.setHasFixedSize(true);
		recyclerView2.setItemAnimator(new ItemAnimator());
		recyclerView2.addItemDecoration(decor2);
		recyclerView2.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(context, android.support.v7.widget.DividerItemDecoration.VERTICAL));
		recyclerView2.addOnItemTouchListener(new ItemClickDetector(context,this));
		recyclerView2.setAdapter(adapter2);

		// Fills in the totals once the text views are bound. Later updates arrive through
		// onSelected.
		updateStatusBar();

		return layout;
	}

	/**
	 * Numbers use the document locale. The last cell shows itemCount followed by totalPackages in
	 * brackets, for example "5 (2)". All four text views must still be bound.
	 */
	private void updateStatusBar() {
		// For example, a net value of 1234.5 shows as "1234.50", with the locale's decimal
		// separator.
		txtValue1.setText(formatter.format("%.2f", transaction.net));
		txtValue2.setText(formatter.format("%.2f", transaction.gross));
		txtValue3.setText(formatter.format("%.2f", transaction.margin));
		txtValue4.setText(formatter.format("%d (%d)", transaction.itemCount(), transaction.totalPackages()));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Applies a layout change that arrived while paused. The flag is cleared after
		// reloadLayout, so one reload covers any number of changes.
		if(pendingRefresh) {
			reloadLayout();

			pendingRefresh = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.unregisterListener(this);
		document.removeObserver(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(selection != null) {
			android.support.v7.view.ActionMode mode = selection.getActionMode();
			// The action mode is finished only when the fragment is being removed; on a plain view
			// teardown it stays open.
			if(mode != null && isRemoving())
				mode.finish();
		}

		// View references are dropped because the fragment and adapter2 outlive the view.
		if(statusBar != null) {
			statusBar.setOnClickListener(null);
			statusBar = null;
		}
		statusPanel = null;
		txtValue1 = txtValue2 = txtValue3 = txtValue4 = null;

		emptyView2 = null;
		headerView2 = null;
		recyclerView2.setAdapter(null);
		recyclerView2 = null;
	}

	@Override
	public void onDialogShown(android.support.v4.app.DialogFragment dialog) {
		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:rediscount": {
				Bundle args = dialog.getArguments();
				// "prevMode" holds the rediscount mode that showRediscountDialog read from db, so
				// the dialog opens with that action preselected.
				int action = args.getInt("prevMode");
				RediscountDialog d = (RediscountDialog) dialog;
				d.setTitleRes(R.string.title_rediscount);
				d.setAction(action);
				d.setCloseable(true);
				d.setListener(this);
				break;
			}
			case "dialog:remove": {
				MessageDialog d = (MessageDialog) dialog;
				d.setTitleRes(R.string.title_question);
				d.setMessageRes(R.string.message_item_removal);
				// No is the default button for removal.
				d.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				d.setPositiveTextRes(R.string.button_yes);
				d.setNegativeTextRes(R.string.button_no);
				d.setCloseable(true);
				d.setListener(this);
				break;
			}
		}
	}

	@Override
	public void onButtonClick(android.support.v4.app.DialogFragment dialog, int which) {
		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:rediscount": {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					return;
				}

				// apply rediscount to selected items
				RediscountDialog d = (RediscountDialog) dialog;
				// Amount, action and positions are read before dismiss. The positions come from
				// the arguments stored by showRediscountDialog.
				double value = d.getAmount();
				int action = d.getSelectedAction();
				Bundle args = dialog.getArguments();
				int[] positions = args.getIntArray("positions");
				dialog.dismiss();

				// The action mode is finished before the change is applied, using the positions
				// captured above.
				android.support.v7.view.ActionMode mode = selection.getActionMode();
				if(mode != null)
					mode.finish();

				applyRediscount(action, value, positions);
				break;
			}
			case "dialog:remove": {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					return;
				}

				// remove selected items
				Bundle args = dialog.getArguments();
				int[] positions = args.getIntArray("positions");
				dialog.dismiss();

				android.support.v7.view.ActionMode mode = selection.getActionMode();
				if(mode != null)
					mode.finish();

				removeItems(positions);
				break;
			}
		}
	}

	private void showSpecificationDialog(int position) {
		final String tag = "dialog:specification";

		if (getChildFragmentManager().findFragmentByTag(tag) != null)
			return;

		// A negative position, such as RecyclerView.NO_POSITION (-1) from getAdapterPosition while
		// the layout changes, opens nothing.
		if (position < 0)
			return;

		// Documents with linked ids cannot be edited here. The same guard blocks removal and
		// rediscount.
		if (transaction.hasLinkedIds()) {
			Snackbar.make(recyclerView2, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
			return;
		}

		DocumentItem item = (DocumentItem) adapter2.getItem(position);
		// The dialog class follows the document type: quantity based first, then deposit types,
		// otherwise price. All three share one tag, so only one can show at a time.
		if (transaction.type.isQuantityBased()) {
			SpecQuantityDialog d = new SpecQuantityDialog();
			d.setCloseable(true);
			d.setItem(item);
			d.show(getChildFragmentManager(), tag);
		} else if (transaction.type.isDepositType()) {
			SpecDepositDialog d = new SpecDepositDialog();
			d.setCloseable(true);
			d.setItem(item);
			d.show(getChildFragmentManager(), tag);
		} else {
			SpecPriceDialog d = new SpecPriceDialog();
			d.setCloseable(true);
			d.setItem(item);
			d.show(getChildFragmentManager(), tag);
		}
	}

	private void showRemoveDialog(int... positions) {
		final String tag = "dialog:remove";
		if (getChildFragmentManager().findFragmentByTag(tag) != null)
			return;

		// The varargs array may be empty, for example when nothing is selected. Nothing is shown
		// then.
		if(positions == null || positions.length == 0)
			return;

		if (transaction.hasLinkedIds()) {
			Snackbar.make(recyclerView2, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
			return;
		}

		// Positions are stored in the dialog arguments so that onButtonClick can read them back
		// when a button is pressed.
		Bundle args = new Bundle(1);
		args.putIntArray("positions", positions);
		MessageDialog d = new MessageDialog();
		d.setArguments(args);
		d.show(getChildFragmentManager(), tag);
	}

	private void showRediscountDialog(int... positions) {
		final String tag = "dialog:rediscount";
		if (getChildFragmentManager().findFragmentByTag(tag) != null)
			return;

		if(positions == null || positions.length == 0)
			return;

		if (transaction.hasLinkedIds()) {
			Snackbar.make(recyclerView2, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
			return;
		}

		Bundle args = new Bundle(2);
		args.putIntArray("positions", positions);
		// The current rediscount mode is saved as "prevMode" and applied as the preselected action
		// in onDialogShown.
		args.putInt("prevMode", db.getRediscountMode());
		RediscountDialog d = new RediscountDialog();
		d.setArguments(args);
		d.show(getChildFragmentManager(), tag);
	}

	private void applyRediscount(int action, double value, int... positions) {
		if(positions == null || positions.length == 0)
			return;

		ArrayList<DocumentItem> items = transaction.getItems();
		if(items == null)
			return;

		// Positions index the document's item list directly, and each item is collected before
		// quantities change.
		ArrayList<DocumentItem> selectedItems = new ArrayList<>(positions.length);
		for (int pos : positions) {
			DocumentItem item = items.get(pos);
			selectedItems.add(item);
		}

		// The analytics event records the amount, the mode and how many positions were chosen.
		Bundle args = new Bundle(2);
		args.putDouble("value", value);
		args.putInt("mode", action);
		args.putInt("count", positions.length);
		Analytics.getInstance().logEvent("document_rediscount", args);

		// changeQuantities returns how many items changed. A snackbar appears only for a positive
		// count, with the plural text chosen by that count.
		int changes = document.changeQuantities(selectedItems, value, action);
		if(changes > 0) {
			Snackbar.make(recyclerView2,
					getResources().getQuantityString(
							R.plurals.toast_items_changed, changes, changes),
					Snackbar.LENGTH_SHORT).show();
		}

	}

	private void removeItems(int... positions) {
		if(positions == null || positions.length == 0)
			return;

		final ArrayList<DocumentItem> items = transaction.getItems();
		if(items == null)
			return;

		// create copy to enable restoring on undo
		final ArrayList<DocumentItem> backup = new ArrayList<>(items);
		ArrayList<DocumentItem> toRemove = new ArrayList<>(positions.length);
		for (int pos : positions) {
			// Items are looked up through the adapter, and only those with no source or marked
			// removable are taken. For example, 3 selected rows with one non-removable sourced
			// item give 2 removals.
			DocumentItem item = (DocumentItem) adapter2.getItem(pos);
			if(item != null && (item.source == null || item.removable))
				toRemove.add(item);
		}

		// count holds only items actually removed from the list, and it drives both the
		// notifications and the plural message.
		int count = 0;
		for (DocumentItem item : toRemove) {
			if (items.remove(item))
				count++;
		}

		if (count > 0) {
			// Totals are recalculated before notifying, so code 22 refreshes the status bar with
			// new values and code 23 refreshes the list.
			transaction.recalculate(settings);
			document.notifyObservers(null, 22);
			document.notifyObservers(null, 23);

			Snackbar snackbar = Snackbar.make(recyclerView2,
					getResources().getQuantityString(
						R.plurals.toast_items_removed, count, count),
					Snackbar.LENGTH_LONG);
			// Undo puts back the whole list as copied before the removal, replacing its current
			// contents.
			snackbar.setAction(R.string.button_undo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					replaceItems(backup);
				}
			});
			snackbar.show();
		}
	}

	protected void replaceItems(ArrayList<DocumentItem> items) {
		if(items == null)
			return;

		// The document's list is cleared and refilled in place, then recalculated and notified
		// with the same codes removeItems uses.
		ArrayList<DocumentItem> current = transaction.getItems();
		if(current == null)
			return;

		// restore removed items
		current.clear();
		current.addAll(items);

		transaction.recalculate(settings);
		document.notifyObservers(null, 22);
		document.notifyObservers(null, 23);
	}

	private void bindHeader(final View view, TableSpec spec) {
		MultiTextView text = (MultiTextView) view.findViewById(R.id.text);
		View float_image = view.findViewById(R.id.image_large);
		View image = view.findViewById(R.id.image);

		DataResolver resolver = new DataResolver(getContext());
		String[] columns = spec.columns;
		String table = spec.tableName;
		// Change notifications are suspended while all cells are set, then resumed once after the
		// loop.
		text.setSuspendChanges(true);
		final int count = text.getTextCount();
		// Header cell i shows the resolved title of column i. Cells past the column count or with
		// a null column are disabled, so 4 cells with columns {a, null} enable only cell 0.
		for (int i = 0; i < count; i++) {
			if (i < columns.length) {
				String column = columns[i];
				if (column != null) {
					String text_value = resolver.resolve(table, column);
					text.setText(text_value, i);
					text.setCellEnabled(true, i);
				} else {
					text.setCellEnabled(false, i);
				}
			} else {
				text.setCellEnabled(false, i);
			}
		}
		text.setSuspendChanges(false);

		// configure cell image
		switch (spec.docFlag) {
			// docFlag 1 shows the small image. Flag 2 shows the large image only on screens at
			// least 960dp wide. Any other value hides both.
			case 1: {
				image.setVisibility(View.VISIBLE);
				float_image.setVisibility(View.GONE);
				break;
			}
			case 2: {
				Configuration config = getResources().getConfiguration();
				image.setVisibility(View.GONE);
				float_image.setVisibility(config.screenWidthDp >= 960 ? View.VISIBLE : View.GONE);
				break;
			}
			default: {
				image.setVisibility(View.GONE);
				float_image.setVisibility(View.GONE);
				break;
			}
		}
	}

	private void reloadLayout() {
		TableSpec s = db.forTable("pozycje");
		// Nothing is rebound when the stored spec equals the current one by TableSpec.equals.
		if(s.equals(layout))
			return;

		layout = s;
		// Adapter and header receive the new template together, so columns and titles stay
		// aligned.
		adapter2.setTemplate(s);
		bindHeader(headerView2, s);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.transaction_items_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_item_layout) {
			// Opens LayoutPreferencesFragment in a host activity, with the "pozycje" table passed
			// under "esale:TABLE".
			Bundle args = new Bundle(1);
			args.putString("esale:TABLE", "pozycje");
			Intent intent = new Intent(getContext(), FragmentHostActivity.class);
			intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", LayoutPreferencesFragment.class.getName())
					.putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:layout")
					.putExtra("com.mayer.esale2.extra.TITLE", R.string.title_view)
					.putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public DocumentManager getDocumentManager() {
		return document;
	}

	@Override
	public void onSelected(int position) {
		// Notifications that arrive while the fragment is detached are ignored.
		if(isDetached())
			return;

		switch (position) {
			case 22: {
				updateStatusBar();
				break;
			}
			case 23: {
				emptyView2.setVisibility(adapter2.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
				adapter2.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder holder) {
		// A click the selection consumes opens nothing. Otherwise the specification dialog opens
		// for the adapter position.
		if(selection.handleHolderClick(holder))
			return;

		showSpecificationDialog(holder.getAdapterPosition());
	}

	@Override
	public boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder holder) {
		return selection.handleHolderLongClick(holder);
	}

	@Override
	public void onItemClick2(android.support.v4.app.DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onRepeatedClick(RecyclerView parent, RecyclerView.ViewHolder holder, int clickCount) {
		return selection.handleHolderClick(holder, clickCount);
	}

	@Override
	public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.transaction_items_context_menu, menu);

		// Rediscount is enabled only when bit 0x20 of the access type is set, and it is shown only
		// for selling document types.
		menu.findItem(R.id.menu_item_rediscount)
				.setEnabled((settings.getAccessType() & 0x20) == 32)
				.setVisible(transaction.type.isSellingType());

		// Swipe stays off while the action mode is open and is enabled again in
		// onDestroyActionMode.
		swipeActions.setSwipeEnabled(false);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
		int selected = adapter2.getSelectedCount();
		// Remove is shown only when at least one item is selected.
		menu.findItem(R.id.menu_item_remove).setVisible(selected > 0);
		return true;
	}

	@Override
	public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_rediscount: {
				showRediscountDialog(adapter2.getSelectedPositions());
				break;
			}
			case R.id.menu_item_remove: {
				showRemoveDialog(adapter2.getSelectedPositions());
				break;
			}
			default:
				// Unknown items return false so they are not consumed.
				return false;

		}
		return true;
	}

	@Override
	public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
		swipeActions.setSwipeEnabled(true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if(!pendingRefresh) {
			// This matches keys such as "layout:x-pozycje". While a refresh is already pending,
			// further changes are ignored. When isResumed() is false, the refresh waits for onResume().
			if (key.startsWith("layout:") && key.endsWith("-" + "pozycje".toLowerCase(Locale.US))) {
				if (isResumed())
					reloadLayout();
				else
					pendingRefresh = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.status_bar) {
			// A tap collapses the panel only when it is expanded. Any other state, including
			// collapsed or dragging, expands it.
			BottomSheetBehavior behavior = BottomSheetBehavior.from(statusPanel);
			int state = behavior.getState();
			behavior.setState(state == BottomSheetBehavior.STATE_EXPANDED ?
					BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
		}
	}

	@Override
	public void onSwipe(RecyclerView.ViewHolder holder, int direction) {
		// The swiped position is marked as removed in the adapter. The same confirmation the
		// action mode uses is then requested for that single position.
		adapter2.setRemovedPosition(holder.getAdapterPosition());
		showRemoveDialog(holder.getAdapterPosition());
	}
}
