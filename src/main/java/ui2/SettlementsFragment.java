/*
 * Lists the payment entries of the current document with the "rozliczenia" table layout, shows
 * totals in a bottom sheet, and lets the user remove entries by swiping or through a selection
 * action mode, with undo. It must be hosted by TransactionActivity; onCreate takes the
 * DocumentManager from it, gets the settings, numbering store, document and table layout, and
 * builds the adapter over the document's payment list, so onCreateView depends on onCreate having
 * run. Removals edit that payment list, recalculate the document and notify observers with codes
 * 22 and 23, which come back through onSelected to refresh the totals and the list. Layout
 * preference changes for this table swap the adapter template, deferred to onResume when the
 * fragment is not resumed.
 */
package ui2;

import activities.FragmentHostActivity;
import activities.TransactionActivity;

import app.adapter.ItemListAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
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

import android.support.v7.view.ActionMode;

import com.mayer.esale2.R;

import content.ProfileSettings;
import content.SettingsStore;

import data.DocumentEntry;
import data.DocumentManager;
import data.DocumentManager.DocumentManagerProvider;
import data.Client;
import data.DataResolver;
import data.Document2;
import data.SelectionListener;
import data.TableSpec;

import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;
import ui.dialog.SpecValueDialog;

import java.util.ArrayList;
import java.util.Locale;

import app.selection.ListInteractionListener;
import app.selection.RecyclerItemListener;
import app.selection.SelectionActionModeCallback;

import app.util.NumberFormatter;

import widget.HeaderItemDecoration;
import widget.ItemAnimator;
import widget.ItemClickDetector;
import widget.MultiTextView;
import widget.SwipeActions;

public final class SettlementsFragment extends Fragment implements ActionMode.Callback,
		RecyclerItemListener, DialogListener,
		SharedPreferences.OnSharedPreferenceChangeListener, SelectionListener, DocumentManagerProvider, ListInteractionListener, View.OnClickListener, SwipeActions.SelectionListener, ItemClickDetector.ClickListener
{
	/**
	 * Document settings passed to recalculate after every change to the payment list.
	 */
	private ProfileSettings settlementsTable;
	private SettingsStore contentProvider;
	private Document2 transactionStore;

	private NumberFormatter amountFormatter;
	private TableSpec currentLayout;

	private DocumentManager transactionData;
	private SelectionActionModeCallback actionModeController;
	private SwipeActions swipeActions;

	private View bottomSheet;
	private View strip;
	private TextView txtValue1, txtValue2, txtValue3;
	private RecyclerView recyclerView;
	private TextView emptyView;
	private View listHeader;

	private ItemListAdapter settlementsAdapter;
	/**
	 * Set when a layout change arrives while not resumed; onResume then reloads and clears it.
	 */
	private boolean reloadList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view=inflater.inflate(R.layout.fragment_transaction_settlements, container, false);
		final Context context=getContext();

		bottomSheet=view.findViewById(R.id.status_panel);
		strip=bottomSheet.findViewById(R.id.status_bar);
		strip.setOnClickListener(this);
		txtValue1=(TextView)strip.findViewById(R.id.txtValue1);
		txtValue2=(TextView)strip.findViewById(R.id.txtValue2);
		txtValue3=(TextView)strip.findViewById(R.id.txtValue3);

		recyclerView=(RecyclerView)view.findViewById(R.id.list);

		emptyView=(TextView)view.findViewById(R.id.empty_list);

		HeaderItemDecoration headerDecorator=new HeaderItemDecoration(context);
		headerDecorator.setHeaderLayout(R.layout.header_content);

		listHeader=headerDecorator.getHeaderView(0);
		// Uses the layout read in onCreate; reloadSettlements binds the header again when the
		// layout changes.
		bindHeader(listHeader, currentLayout);

		emptyView.setText(R.string.empty_settlements);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_account_balance_wallet_96dp, 0, 0);
		// The empty-list message is visible only while the adapter has no items.
		emptyView.setVisibility(settlementsAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);

		ItemTouchHelper itemTouchHelper=new ItemTouchHelper(swipeActions);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new ItemAnimator());
		recyclerView.addItemDecoration(headerDecorator);
		recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
		recyclerView.addOnItemTouchListener(new ItemClickDetector(context, this));
		recyclerView.setAdapter(settlementsAdapter);

		// Fills the bottom-sheet values at once, before any observer notification arrives.
		refreshTotals();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Created here because it needs the RecyclerView from onCreateView; onViewStateRestored,
		// which runs later, then restores the selection through it.
		actionModeController=new SelectionActionModeCallback(this, recyclerView);
		actionModeController.restoreState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Only TransactionActivity is accepted, although the next line needs nothing beyond
		// DocumentManagerProvider.
		if(!(getActivity() instanceof TransactionActivity))
			throw new IllegalStateException("This fragment must be a child of TransactionActivity");

		transactionData=((DocumentManagerProvider)getActivity()).getDocumentManager();
		transactionData.addObserver(this);

		settlementsTable=transactionData.getSettings();
		contentProvider=transactionData.getNumbering();
		contentProvider.registerListener(this);
		transactionStore=transactionData.getDocument();

		// The same table name is used for the options-menu layout screen and for matching layout
		// preference keys.
		currentLayout=contentProvider.forTable("rozliczenia");
		amountFormatter=new NumberFormatter(contentProvider.getLocale());

		// Only left swipes are handled; action slot 0 is styled as a red delete.
		swipeActions=new SwipeActions(getContext(), this, ItemTouchHelper.LEFT);
		swipeActions.setBackgroundColor(0, R.color.google_red);
		swipeActions.setIcon(0, R.drawable.ic_delete);

		// The adapter is built over the document's own payment list, so changes to that list show
		// once the adapter is notified.
		settlementsAdapter=new ItemListAdapter(currentLayout, transactionStore.getPayments());
		settlementsAdapter.setListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The controller may not exist yet if state is saved before onActivityCreated.
		if(actionModeController != null) actionModeController.saveState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		if(actionModeController != null) actionModeController.restoreSelection(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Listener and observer are removed while paused and added again in onResume, so changes
		// made meanwhile reach the view only on resume.
		contentProvider.unregisterListener(this);
		transactionData.removeObserver(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		contentProvider.registerListener(this);
		transactionData.addObserver(this);
		if(reloadList)
		{
			reloadSettlements();
			reloadList=false;
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if(actionModeController != null)
		{
			ActionMode mode=actionModeController.getActionMode();
			// The action mode is ended only when the fragment is being removed, not when only its
			// view is destroyed.
			if(mode != null && isRemoving())
				mode.finish();
		}

		txtValue1=null;
		txtValue2=null;
		txtValue3=null;
		emptyView=null;
		listHeader=null;
		// Detaching the adapter lets the adapter, which lives as long as the fragment, release the
		// old RecyclerView.
		recyclerView.setAdapter(null);
		recyclerView=null;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.settlements_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_item_layout:
			{
				Bundle args=new Bundle(1);
				// Tells the layout screen which table's columns to edit.
				args.putString("esale:TABLE", "rozliczenia");

				Intent intent=new Intent(getContext(), FragmentHostActivity.class);

				intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", LayoutPreferencesFragment.class.getName())
						.putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:layout")
						.putExtra("com.mayer.esale2.extra.TITLE", R.string.title_view)
						.putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);

				startActivity(intent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	// Action mode created
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		mode.getMenuInflater().inflate(R.menu.settlements_context_menu, menu);
		// Swiping is turned off while the selection action mode is active and turned on again in
		// onDestroyActionMode.
		swipeActions.setSwipeEnabled(false);
		return true;
	}

	// Action mode prepared
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		int selection=settlementsAdapter.getSelectedCount();
		// Remove is visible only when at least one entry is selected.
		menu.findItem(R.id.menu_item_remove).setVisible(selection > 0);
		return true;
	}

	// Action mode item clicked
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_item_remove:
			{
				confirmRemoval(settlementsAdapter.getSelectedPositions());
				return true;
			}
		}
		return false;
	}

	// Action mode destroyed
	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		swipeActions.setSwipeEnabled(true);
	}

	@Override
	public void onDialogShown(DialogFragment fragment)
	{
		switch(fragment.getTag())
		{
			case "dialog:remove":
			{
				MessageDialog dialog=(MessageDialog)fragment;
				dialog.setTitleRes(R.string.title_question);
				dialog.setMessageRes(R.string.message_settlement_removal);
				// The negative button ("no") is the default, so accidental confirmation does not
				// delete entries.
				dialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				dialog.setPositiveTextRes(R.string.button_yes);
				dialog.setNegativeTextRes(R.string.button_no);
				dialog.setCloseable(true);
				dialog.setListener(this);
			}
		}
	}

	@Override
	public void onButtonClick(DialogFragment fragment, int button)
	{
		switch(fragment.getTag())
		{
			case "dialog:remove":
			{
				if(button != DialogInterface.BUTTON_POSITIVE)
				{
					fragment.dismiss();
					return;
				}

				// Positions are read from the dialog arguments set in confirmRemoval, not from the
				// live selection, and are read before the dialog is dismissed.
				int[] positions=fragment.getArguments().getIntArray("positions");
				fragment.dismiss();

				ActionMode mode=actionModeController.getActionMode();
				// The action mode ends before the entries are removed.
				if(mode != null) mode.finish();
				removeSettlements(positions);
				return;
			}
		}
	}

	@Override
	public void onItemClick2(DialogFragment fragment, AdapterView<?> parent, View view, int position, long id) {}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// A page that becomes hidden ends its action mode so the contextual bar does not stay on
		// another page.
		if(!isVisibleToUser && actionModeController != null)
		{
			ActionMode mode=actionModeController.getActionMode();
			if(mode != null) mode.finish();
		}
	}

	@Override
	public void onClick(View view)
	{
		int id=view.getId();
		switch(id)
		{
			case R.id.status_bar:
			{
				BottomSheetBehavior behavior=BottomSheetBehavior.from(bottomSheet);
				// Expanded becomes collapsed; any other state, collapsed or not, becomes expanded.
				behavior.setState(behavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
			}
		}
	}

	protected void replaceSettlements(ArrayList<DocumentEntry> list)
	{
		// Replaces the payment list's contents in place instead of assigning a new list, since the
		// adapter was given getPayments() in onCreate.
		if(list == null) return;

		ArrayList<DocumentEntry> docList=transactionStore.getPayments();
		if(docList == null) return;

		docList.clear();
		docList.addAll(list);

		transactionStore.recalculate(settlementsTable);
		// Code 22 makes onSelected refresh the totals and code 23 refresh the list and empty view.
		transactionData.notifyObservers((SelectionListener)null, 22);
		transactionData.notifyObservers((SelectionListener)null, 23);
	}

	private void removeSettlements(int... positions)
	{
		if(positions == null || positions.length == 0) return;

		ArrayList<DocumentEntry> list=transactionStore.getPayments();
		if(list == null) return;

		// A full snapshot taken before removal; undo puts the whole snapshot back through
		// replaceSettlements.
		final ArrayList<DocumentEntry> backup=new ArrayList<>(list);
		ArrayList<DocumentEntry> items=new ArrayList<>(positions.length);
		// Entries are resolved to objects before anything is removed, because removing by index
		// would shift later positions: with positions {1, 3}, removing index 1 first would move
		// the old index 3 to 2.
		for(int position: positions)
		{
			DocumentEntry document=(DocumentEntry)settlementsAdapter.getItem(position);
			items.add(document);
		}

		int actualSize=0;
		// remove(Object) deletes the first equal entry and returns false if none is found, so
		// actualSize counts only entries really removed.
		for(DocumentEntry document: items)
			if(list.remove(document)) actualSize++;

		// Nothing is recalculated, notified or offered for undo if no entry was removed.
		if(actualSize > 0)
		{
			transactionStore.recalculate(settlementsTable);
			transactionData.notifyObservers((SelectionListener)null, 22);
			transactionData.notifyObservers((SelectionListener)null, 23);

			// The plural form and the inserted number both use actualSize, e.g. two removed
			// entries select the plural text with 2.
			final Snackbar snack=Snackbar.make(recyclerView, getResources().getQuantityString(R.plurals.toast_settlements_removed, actualSize, actualSize), Snackbar.LENGTH_LONG);
			snack.setAction(R.string.button_undo, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					replaceSettlements(backup);
				}
			});
			snack.show();
		}
	}

	@Override
	public void onSwipe(RecyclerView.ViewHolder viewHolder, int position)
	{
		// The adapter is told which row was swiped before the confirmation dialog opens for that
		// single position.
		settlementsAdapter.setRemovedPosition(viewHolder.getAdapterPosition());
		confirmRemoval(viewHolder.getAdapterPosition());
	}

	@Override
	public boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder viewHolder)
	{
		// A long press is handled only if the controller accepts it, for example to start a
		// selection.
		return actionModeController.handleHolderLongClick(viewHolder);
	}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder viewHolder)
	{
		// While selecting, a click toggles the row; otherwise it opens the entry's specification
		// dialog.
		if(actionModeController.handleHolderClick(viewHolder)) return;
		showSpecificationDialog(viewHolder.getAdapterPosition());
	}

	@Override
	public boolean onRepeatedClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int clickCount)
	{
		return actionModeController.handleHolderClick(viewHolder, clickCount);
	}

	@Override
	public void scrollToTop()
	{
		if(recyclerView != null) recyclerView.scrollToPosition(0);
	}

	@Override
	public void onSelected(int type)
	{
		// Observer callbacks that arrive after the fragment is detached are ignored.
		if(isDetached()) return;

		switch(type)
		{
			// Codes 4 and 22 change only the totals; code 23 also changes the list contents.
			case 4:
			case 22:
			{
				refreshTotals();
				break;
			}

			case 23:
			{
				emptyView.setVisibility(settlementsAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
				settlementsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		String target="rozliczenia";
		target=target.toLowerCase(Locale.US);

		// Matches keys that start with "layout:" and end with "-rozliczenia", and is skipped while
		// a reload is already pending.
		if(!reloadList && key.startsWith("layout:") && key.endsWith("-"+target))
		{
			if(isResumed()) reloadSettlements();
			else reloadList=true;
		}
	}

	private void reloadSettlements()
	{
		TableSpec layout=contentProvider.forTable("rozliczenia");

		// An equal layout causes no rebind, so unrelated key changes cost nothing.
		if(layout.equals(currentLayout))
			return;

		currentLayout=layout;
		settlementsAdapter.setTemplate(currentLayout);
		bindHeader(listHeader, currentLayout);
	}

	private void refreshTotals()
	{
		// Without an active counterparty the debt field shows 0.00.
		Client selectedClient=(Client)transactionData.getActiveCounterparty();

		txtValue1.setText(amountFormatter.format("%.2f", transactionStore.cash));
		txtValue2.setText(amountFormatter.format("%.2f", selectedClient != null ? selectedClient.debt : 0.0));
		// Two decimals for cash and debt, an integer count for entryCount.
		txtValue3.setText(amountFormatter.format("%d", transactionStore.entryCount()));
	}

	@Override
	public DocumentManager getDocumentManager()
	{
		return transactionData;
	}

	private void showSpecificationDialog(int index)
	{
		// Only one specification dialog is shown at a time, and a negative index, such as
		// RecyclerView.NO_POSITION (-1), is ignored.
		if(getChildFragmentManager().findFragmentByTag("dialog:specification") != null) return;
		if(index < 0) return;

		DocumentEntry document=(DocumentEntry)settlementsAdapter.getItem(index);

		SpecValueDialog dialog=new SpecValueDialog();
		dialog.setCloseable(true);
		dialog.setSettlement(document);
		dialog.show(getChildFragmentManager(), "dialog:specification");
	}

	private void bindHeader(View root, TableSpec layout)
	{
		MultiTextView textView=(MultiTextView)root.findViewById(R.id.text);

		View thumbLarge=root.findViewById(R.id.image_large);
		View thumbSmall=root.findViewById(R.id.image);

		DataResolver resolver=new DataResolver(getContext());
		String[] columns=layout.columns;
		String table=layout.tableName;

		// Redraws are held back while all cells are updated and resumed after the loop.
		textView.setSuspendChanges(true);
		int count=textView.getTextCount();
		for(int index=0; index < count; index++)
		{
			// Cells beyond the layout's columns or with a null column are disabled; e.g. four
			// cells with three columns disable cell 3.
			if(index >= columns.length || columns[index] == null)
				textView.setCellEnabled(false, index);
			else
			{
				textView.setText(resolver.resolve(table, columns[index]), index);
				textView.setCellEnabled(true, index);
			}
		}
		textView.setSuspendChanges(false);

		// docFlag 1 shows the small image; docFlag 2 shows the large one only when the screen is
		// at least 960dp wide; any other value hides both.
		switch(layout.docFlag)
		{
			case 1:
			{
				thumbSmall.setVisibility(View.VISIBLE);
				thumbLarge.setVisibility(View.GONE);
				break;
			}

			case 2:
			{
				thumbSmall.setVisibility(View.GONE);
				thumbLarge.setVisibility(getResources().getConfiguration().screenWidthDp >= 960 ? View.VISIBLE : View.GONE);
				break;
			}

			default:
			{
				thumbSmall.setVisibility(View.GONE);
				thumbLarge.setVisibility(View.GONE);
			}
		}
	}

	private void confirmRemoval(int... positions)
	{
		// An empty or missing position list opens no dialog.
		if(positions == null || positions.length == 0) return;

		Bundle args=new Bundle(1);
		// The positions travel in the dialog's arguments so onButtonClick can read them when the
		// user confirms.
		args.putIntArray("positions", positions);

		MessageDialog dialog=new MessageDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog:remove");
	}
}
