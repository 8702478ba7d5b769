/*
 * Adds select-all and invert-selection to another action-mode callback and keeps a contextual
 * selection for either a RecyclerView backed by a SelectionAdapter or a ListView. A long click
 * calls canStartSelection, which starts a support action mode with this object as the callback;
 * onCreateActionMode then hands the mode to the helper, and only after that do selectItem and
 * toggleItem succeed. Each change to the selection sets the mode title to the selected count. A
 * count of zero finishes the mode, which leads to onDestroyActionMode and helper.finish, restoring
 * the view's earlier choice or selection mode. saveState, restoreState and restoreSelection carry
 * the session through a Bundle using shared "esale:" keys.
 */
package app.selection;

import adapter.SelectionAdapter;

import android.support.v7.view.ActionMode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.mayer.esale2.R;

/**
 * Wraps another ActionMode.Callback, adds select-all and invert items, and tracks the selection through a
 * helper for either a RecyclerView or a ListView.
 */
public final class SelectionActionModeCallback implements ActionMode.Callback {

	/**
	 * Chosen once by the constructor. Every selection operation goes through it, so the public
	 * methods behave the same for both view kinds.
	 */
	private SelectionHelper helper;

	private ActionMode.Callback callback;

	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode. saveState stores whether
	 * it is set as the "started" flag.
	 */
	private ActionMode actionMode;

	public SelectionActionModeCallback(ActionMode.Callback callback, RecyclerView recyclerView) {
		if(callback == null) {
			throw new IllegalArgumentException("Callback is null");
		}
		this.callback = callback;
		this.helper = new RecyclerSelectionHelper(recyclerView);
	}

	public SelectionActionModeCallback(ActionMode.Callback callback, ListView listView) {
		if(callback == null) {
			throw new IllegalArgumentException("Callback is null");
		}
		this.callback = callback;
		this.helper = new ListSelectionHelper(listView);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The wrapped callback decides first. If it refuses, no items are added and the helper is
		// never started, so later selects and toggles return false.
		if(!callback.onCreateActionMode(mode, menu)) {
			return false;
		}
		// The two default items are added after the wrapped callback's own items.
		// onActionItemClicked handles their IDs itself.
		mode.getMenuInflater().inflate(R.menu.default_context_menu, menu);
		actionMode = mode;
		// This is the point where the helper learns of the mode. Its selectItem, toggleItem,
		// selectAll and invertSelection do nothing until then.
		helper.start(mode);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return callback.onPrepareActionMode(mode, menu);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Select-all and invert are consumed here and never reach the wrapped callback. Every
		// other item is forwarded.
		switch(item.getItemId()) {
		case R.id.menu_item_select_all:
			helper.selectAll();
			return true;
		case R.id.menu_item_invert_selection:
			helper.invertSelection();
			return true;
		default:
			return callback.onActionItemClicked(mode, item);
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The wrapped callback is told first. The helper then clears the checks and puts back the
		// mode it recorded in start.
		callback.onDestroyActionMode(mode);
		helper.finish(mode);
		actionMode = null;
	}

	/**
	 * Starts a mode and selects the clicked item. A clickCount of 3 or more also selects
	 * everything, for example clickCount 3 on position 5 selects 5 and then all. The method
	 * returns false when a mode is already running, none could be started, or the item could not
	 * be selected.
	 */
	public boolean handleItemClick(View view, int position, long id, int clickCount) {
		boolean started = helper.canStartSelection(this);
		if(started) {
			started = helper.selectItem(view, position, id);
		}
		if(started && clickCount > 2) {
			helper.selectAll();
		}
		return started;
	}

	public boolean handleHolderLongClick(RecyclerView.ViewHolder holder) {
		// A null holder returns false without touching the helper. Otherwise the holder's adapter
		// position and stable item id are used.
		return holder != null && handleLongClick(holder.itemView, holder.getAdapterPosition(), holder.getItemId());
	}

	public boolean handleHolderClick(RecyclerView.ViewHolder holder) {
		return holder != null && handleClick(holder.itemView, holder.getAdapterPosition(), holder.getItemId());
	}

	public boolean handleHolderClick(RecyclerView.ViewHolder holder, int count) {
		// The count is passed on as clickCount, so 3 or more also selects all items.
		return holder != null && handleItemClick(holder.itemView, holder.getAdapterPosition(), holder.getItemId(), count);
	}

	/**
	 * A null Bundle is ignored. The keys written here and by the helper are the ones restoreState
	 * and restoreSelection read back, so they must stay in step.
	 */
	public void saveState(Bundle data) {
		if(data == null) {
			return;
		}
		data.putBoolean("esale:started", actionMode != null);
		helper.saveSelection(data);
	}

	public void restoreState(Bundle data) {
		// The mode is restarted only when one was running at save time and a new one can start
		// now. Starting runs helper.start, which records the view's current mode.
		// restoreSelectionMode then overwrites that with the saved value, so that finish goes back
		// to the mode in place before the first session.
		if(data != null && data.getBoolean("esale:started") && helper.canStartSelection(this)) {
			helper.restoreSelectionMode(data);
		}
	}

	public boolean handleLongClick(View view, int position, long id) {
		// A long click only begins a new session. While a mode is running, canStartSelection
		// returns false, so the long click is not consumed.
		return helper.canStartSelection(this) && helper.selectItem(view, position, id);
	}

	public boolean handleClick(View view, int position, long id) {
		// Outside a mode the helpers return false, which leaves the click to normal handling.
		return helper.toggleItem(view, position, id);
	}

	public ActionMode getActionMode() {
		return actionMode;
	}

	public boolean delegateItemClick(View view, int position, long id) {
		// Only the ListView helper can consume this, and only for an ExpandableListView. The
		// recycler helper always returns false.
		return helper.handleItemClick(view, position, id);
	}

	public boolean delegateChildClick(View view, int groupPosition, int childPosition, long id) {
		return helper.handleChildClick(view, groupPosition, childPosition, id);
	}

	public void restoreSelection(Bundle data) {
		// Checked items are put back separately from restoreState. The title update inside the
		// helper is skipped unless a mode is already running.
		if(data != null && data.getBoolean("esale:started")) {
			helper.restoreSelection(data);
		}
	}

	/**
	 * In each helper, every method that changes the selection also calls updateTitle. While a mode
	 * is running, that either shows the new count or finishes the mode when the count is zero.
	 */
	private interface SelectionHelper {

		void start(ActionMode actionMode);

		void finish(ActionMode actionMode);

		boolean toggleItem(View view, int position, long id);

		void saveSelection(Bundle state);

		boolean selectItem(View view, int position, long id);

		void restoreSelectionMode(Bundle state);

		boolean canStartSelection(ActionMode.Callback callback);

		void restoreSelection(Bundle state);

		void invertSelection();

		void selectAll();

		boolean handleItemClick(View view, int position, long id);

		boolean handleChildClick(View view, int groupPosition, int childPosition, long id);
	}

	/**
	 * Selection work only happens when the RecyclerView's adapter is a SelectionAdapter. With any
	 * other adapter the selection methods return false or do nothing.
	 */
	private static final class RecyclerSelectionHelper implements SelectionHelper {

		private ActionMode actionMode;

		/**
		 * The adapter's selection mode from before start, written back by finish.
		 * restoreSelectionMode can replace it with a saved value.
		 */
		private int selectionMode;

		private RecyclerView recyclerView;

		public RecyclerSelectionHelper(RecyclerView list) {
			if(list == null) {
				throw new IllegalArgumentException("RecyclerView is null");
			}
			this.recyclerView = list;
		}

		@Override
		public void start(ActionMode actionMode) {
			this.actionMode = actionMode;
			if(recyclerView.getAdapter() instanceof SelectionAdapter) {
				SelectionAdapter adapter = (SelectionAdapter) recyclerView.getAdapter();

				selectionMode = adapter.getSelectionMode();
				// For the session the adapter is switched to mode 2. If it was already in 2,
				// earlier selections are cleared so the count starts from the item about to be
				// selected.
				adapter.setSelectionMode(2);

				if(selectionMode == 2) {
					adapter.clearSelection();
				}
			}
		}

		@Override
		public void finish(ActionMode actionMode) {
			if(recyclerView.getAdapter() instanceof SelectionAdapter) {
				SelectionAdapter adapter = (SelectionAdapter) recyclerView.getAdapter();
				adapter.setSelectionMode(selectionMode);
				// A mode of 2 would keep the session's selections after the switch back, so they
				// are cleared in that case only.
				if(selectionMode == 2) {
					adapter.clearSelection();
				}
			}
			this.actionMode = null;
		}

		@Override
		public boolean toggleItem(View view, int position, long id) {
			if(actionMode == null) {
				return false;
			}

			if(!(recyclerView.getAdapter() instanceof SelectionAdapter)) {
				return false;
			}

			SelectionAdapter adapter = (SelectionAdapter) recyclerView.getAdapter();

			// Toggles at the adapter position. Deselecting the last item makes the count 0, and
			// updateTitle then finishes the mode.
			boolean isChecked = adapter.isSelected(position);
			adapter.setSelected(position, !isChecked);

			updateTitle(adapter.getSelectedCount());

			return true;
		}

		@Override
		public void saveSelection(Bundle data) {
			if(!(recyclerView.getAdapter() instanceof SelectionAdapter)) {
				return;
			}
			SelectionAdapter adapter = (SelectionAdapter) recyclerView.getAdapter();
			data.putInt("esale:selectionMode", selectionMode);
			// The selection is stored by position, not by id, so restoreSelection reselects by
			// index.
			data.putIntArray("esale:selectedPositions", adapter.getSelectedPositions());
		}

		@Override
		public boolean selectItem(View view, int position, long id) {
			if(actionMode == null) {
				return false;
			}

			if(!(recyclerView.getAdapter() instanceof SelectionAdapter)) {
				return false;
			}

			SelectionAdapter adapter = (SelectionAdapter) recyclerView.getAdapter();
			// Unlike toggleItem, this never deselects, so starting a session on an item that is
			// already selected keeps it selected.
			adapter.setSelected(position, true);

			updateTitle(adapter.getSelectedCount());

			return true;
		}

		@Override
		public boolean canStartSelection(ActionMode.Callback callback) {
			// Only one mode at a time: while actionMode is set, no second mode is started and
			// false is returned.
			if(actionMode != null) {
				return false;
			}
			return ViewUtils.startSupportActionMode(recyclerView, callback) != null;
		}

		@Override
		public void restoreSelectionMode(Bundle data) {
			selectionMode = data.getInt("esale:selectionMode");
		}

		@Override
		public void selectAll() {
			if(actionMode == null) {
				return;
			}

			if(!(recyclerView.getAdapter() instanceof SelectionAdapter)) {
				return;
			}

			SelectionAdapter adapter = (SelectionAdapter) recyclerView.getAdapter();
			adapter.selectAll();

			updateTitle(adapter.getSelectedCount());
		}

		@Override
		public void restoreSelection(Bundle data) {
			if(!(recyclerView.getAdapter() instanceof SelectionAdapter)) {
				return;
			}
			// A missing key, meaning nothing was saved, leaves the adapter untouched.
			int[] positions = data.getIntArray("esale:selectedPositions");
			if(positions == null) {
				return;
			}
			SelectionAdapter adapter = (SelectionAdapter) recyclerView.getAdapter();
			// The method sets mode 2 itself, so the positions are selected even when no action
			// mode is running. In that case updateTitle returns without doing anything.
			adapter.setSelectionMode(2);
			adapter.setSelected(positions, true);

			updateTitle(adapter.getSelectedCount());
		}

		/**
		 * invalidate() makes the mode call onPrepareActionMode again, which lets the wrapped
		 * callback refresh its menu for the new count. finish() leads to onDestroyActionMode and
		 * from there to this helper's finish.
		 */
		private void updateTitle(int count) {
			if(actionMode == null) {
				return;
			}
			// A count of zero is never shown. finish() is called instead.
			if(count > 0) {
				actionMode.setTitle(Integer.toString(count));
				actionMode.invalidate();
			} else {
				actionMode.finish();
			}
		}

		@Override
		public void invertSelection() {
			if(actionMode == null) {
				return;
			}
			if(!(recyclerView.getAdapter() instanceof SelectionAdapter)) {
				return;
			}

			SelectionAdapter adapter = (SelectionAdapter) recyclerView.getAdapter();
			adapter.invertSelection();

			updateTitle(adapter.getSelectedCount());
		}

		/**
		 * These are hooks for an ExpandableListView. A RecyclerView never consumes such clicks.
		 */
		@Override
		public boolean handleChildClick(View view, int groupPosition, int childPosition, long id) {
			return false;
		}

		@Override
		public boolean handleItemClick(View view, int position, long id) {
			return false;
		}
	}

	/**
	 * Works on the ListView's own checked-item state in CHOICE_MODE_MULTIPLE. For an
	 * ExpandableListView it records the kind of item that began the session. Later group or child
	 * clicks toggle only items of that kind, and for children only items in the same group.
	 */
	private static final class ListSelectionHelper implements SelectionHelper {

		private ActionMode actionMode;

		private ListView listView;

		/**
		 * This is the choice mode from before start, with CHOICE_MODE_NONE stored as -1. finish
		 * writes that -1 into the ListView, and the next item, group or child click turns it back
		 * into CHOICE_MODE_NONE.
		 */
		private int selectionMode;

		private int positionType;

		/**
		 * The group of the child that began the session, or -1 when a group began it.
		 */
		private int positionGroup;

		public ListSelectionHelper(ListView list) {
			if(list == null) {
				throw new IllegalArgumentException("ListView is null");
			}
			this.listView = list;
		}

		@Override
		public void start(ActionMode actionMode) {
			this.actionMode = actionMode;

			selectionMode = listView.getChoiceMode();
			if(selectionMode == ListView.CHOICE_MODE_NONE) {
				selectionMode = -1;
			}
			// In multiple-choice mode the ListView toggles a row's check on each item click.
			// clearChoices drops checks left from before. Long clicks stay off until finish turns
			// them back on.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.clearChoices();
			listView.setLongClickable(false);
		}

		@Override
		public void finish(ActionMode actionMode) {
			listView.clearChoices();
			// Redraws the visible rows so the cleared checks no longer show.
			listView.invalidateViews();
			listView.setLongClickable(true);
			listView.setChoiceMode(selectionMode);
			this.actionMode = null;
		}

		@Override
		public boolean toggleItem(View view, int position, long id) {
			// The -1 left by finish is turned back into CHOICE_MODE_NONE before anything else.
			if(listView.getChoiceMode() == -1) {
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			}

			if(actionMode == null) {
				return false;
			}

			// The ListView has already flipped the row's check in multiple-choice mode, so only
			// the count is refreshed here.
			updateTitle(listView.getCheckedItemCount());

			return true;
		}

		@Override
		public void saveSelection(Bundle data) {
			data.putInt("esale:choiceMode", selectionMode);
			data.putInt("esale:positionType", positionType);
			data.putInt("esale:positionGroup", positionGroup);
		}

		@Override
		public boolean selectItem(View view, int position, long id) {
			if(actionMode == null) {
				return false;
			}

			// The row is checked before its packed type is recorded. For example, a long click on
			// a child of group 3 stores CHILD and group 3, and from then on child clicks in other
			// groups are consumed without toggling.
			listView.setItemChecked(position, true);
			// For ExpandableListView
			if(listView instanceof ExpandableListView) {
				long packed = ((ExpandableListView) listView).getExpandableListPosition(position);
				positionType = ExpandableListView.getPackedPositionType(packed);
				if(positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					positionGroup = ExpandableListView.getPackedPositionGroup(packed);
				} else {
					positionGroup = -1;
				}
			}

			updateTitle(listView.getCheckedItemCount());

			return true;
		}

		@Override
		public boolean handleItemClick(View view, int position, long id) {
			if(!(listView instanceof ExpandableListView)) {
				return false;
			}

			if(listView.getChoiceMode() == -1) {
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			}

			if(actionMode == null) {
				return false;
			}

			// A session that began on a child consumes group clicks but leaves their checks alone.
			if(positionType != ExpandableListView.PACKED_POSITION_TYPE_GROUP) { // Not group
				return true;
			}

			// position is a group index here. It is converted to the flat index that the
			// ListView's check state uses.
			long packedPosition = ExpandableListView.getPackedPositionForGroup(position);
			ExpandableListView expandableListView = (ExpandableListView) listView;

			int flatPosition = expandableListView.getFlatListPosition(packedPosition);

			boolean isChecked = expandableListView.isItemChecked(flatPosition);

			listView.setItemChecked(flatPosition, !isChecked);

			updateTitle(listView.getCheckedItemCount());

			return true;
		}

		@Override
		public boolean handleChildClick(View view, int groupPosition, int childPosition, long id) {
			if(!(listView instanceof ExpandableListView)) {
				return false;
			}

			if(listView.getChoiceMode() == -1) {
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			}

			if(actionMode == null) {
				return false;
			}

			// The click is consumed but nothing is toggled unless the session began on a child of
			// this same group.
			if(positionType != ExpandableListView.PACKED_POSITION_TYPE_CHILD || groupPosition != positionGroup) {
				return true;
			}

			// Packs the group and child indices so they can be mapped to the flat index below.
			long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
			ExpandableListView expandableListView = (ExpandableListView) listView;

			// Go from packedPosition to flatListPosition
			int flatPosition = expandableListView.getFlatListPosition(packedPosition);

			boolean isChecked = expandableListView.isItemChecked(flatPosition);

			listView.setItemChecked(flatPosition, !isChecked);

			updateTitle(listView.getCheckedItemCount());

			return true;
		}

		@Override
		public boolean canStartSelection(ActionMode.Callback callback) {
			if(actionMode != null) {
				return false;
			}
			// As in the recycler helper, a running mode blocks a second one, and a null result
			// from ViewUtils counts as failure.
			return ViewUtils.startSupportActionMode(listView, callback) != null;
		}

		@Override
		public void restoreSelectionMode(Bundle data) {
			// Replaces the values start recorded, so finish restores the pre-session choice mode.
			// It also reapplies the group or child restriction from the earlier session.
			selectionMode = data.getInt("esale:choiceMode");
			positionType = data.getInt("esale:positionType");
			positionGroup = data.getInt("esale:positionGroup");
		}

		@Override
		public void selectAll() {
			if(actionMode == null) {
				return;
			}

			int count = listView.getCount();
			// When every row is already checked, nothing changes, including the title.
			if(listView.getCheckedItemCount() == count) {
				return;
			}

			// Checks every flat row. In an ExpandableListView this includes both the groups and
			// the children of expanded groups, regardless of positionType.
			for(int i = 0; i < count; i++) {
				listView.setItemChecked(i, true);
			}

			updateTitle(listView.getCheckedItemCount());
		}

		@Override
		public void restoreSelection(Bundle data) {
			// Nothing is read from the Bundle. The title is refreshed from the ListView's current
			// checked count, which finishes the mode if that count is zero.
			updateTitle(listView.getCheckedItemCount());
		}

		@Override
		public void invertSelection() {
			if(actionMode == null) {
				return;
			}

			// Flips each row. With none checked this checks all of them; with all checked it
			// unchecks them, and updateTitle then finishes the mode.
			int adapterCount = listView.getAdapter().getCount();

			for(int i = 0; i < adapterCount; i++) {
				listView.setItemChecked(i, !listView.isItemChecked(i));
			}

			updateTitle(listView.getCheckedItemCount());
		}

		private void updateTitle(int count) {
			if(actionMode == null) {
				return;
			}
			if(count > 0) {
				actionMode.setTitle(Integer.toString(count));
				actionMode.invalidate();
			} else {
				actionMode.finish();
			}
		}
	}
}
