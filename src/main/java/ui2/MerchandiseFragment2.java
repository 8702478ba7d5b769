/*
 * Lists merchandise rows from towary with predefined filters and an optional available-only
 * switch, and opens a row's details screen. availableOnly is restored in onCreate, saved in
 * onSaveInstanceState and flipped from the options menu. getFilterList turns it into a clause, and
 * the cursor is reloaded after each change. A tap opens details unless a selection is running; a
 * long press starts selection, and the details action is shown only when one row is selected.
 */
package ui2;

import activities.DetailsActivity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import java.util.ArrayList;

import app.util.Analytics;
import content.TableCursorLoader;
import data.FilterSpec;
import data.MerchandiseFilter;

public final class MerchandiseFragment2 extends FilterableListFragment
	{
	private boolean availableOnly;

	@Override
	protected String getTableName()
		{
		return "towary";
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		emptyView.setText(R.string.empty_merchandise);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_package_96dp, 0, 0);

		return rootView;
		}

	@Override
	public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
		super.onPrepareActionMode(mode, menu);

		int count = adapter.getSelectedCount();
		MenuItem item = menu.findItem(R.id.menu_item_details);
		item.setVisible(count == 1);

		return true;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Restored before super.onCreate, so the flag is in place for any superclass work in that
		// call; a fresh start leaves it false.
		if(savedInstanceState != null)
			{
			availableOnly = savedInstanceState.getBoolean("esale:avail-merch-filter");
			}

		super.onCreate(savedInstanceState);
		}

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		outState.putBoolean("esale:avail-merch-filter", availableOnly);
		}

	@Override
	protected ArrayList<String> getFilterList(boolean applyFilter)
		{
		ArrayList<String> result = super.getFilterList(applyFilter);
		if(!applyFilter)
			return result;

		// The available-only switch adds stan > 0 on top of the superclass filters.
		if(availableOnly)
			result.add("stan > 0");

		return result;
		}

	@Override
	protected FilterSpec[] getPredefinedFilters()
		{
		return new FilterSpec[] {
		new FilterSpec("towary", "promocja", "1", 0, 1, R.string.filter_TOWARY_1),
		new FilterSpec("towary", "cenat", "0", 2, 1, R.string.filter_TOWARY_2),
		new FilterSpec("towary", "cena", "0", 0, 1, R.string.filter_TOWARY_3),
		new FilterSpec("towary", "vatstawka", "0", 0, 1, R.string.filter_TOWARY_4)};
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		if(item.getItemId() != R.id.menu_item_show_available_merchandise)
			return super.onOptionsItemSelected(item);

		Analytics menu = Analytics.getInstance();
		menu.logEvent("filter_avail_merchandise", (Bundle) null);

		// The new state is the opposite of the item's current check mark, so each press toggles
		// it; the item then shows the result and the list is reloaded.
		availableOnly = !item.isChecked();
		scrollToEnd = true;

		item.setChecked(availableOnly);
		reloadCursor(true);

		return true;
		}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.merchandise_menu, menu);

		// The check mark is set from the saved flag, so a restored fragment shows the same state
		// it filters by.
		menu.findItem(R.id.menu_item_show_available_merchandise).setChecked(availableOnly);
		}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder view)
		{		
		// When the selection helper takes the tap no details open; otherwise the row becomes the
		// selected one before its details are shown.
		if(selectionHelper.handleHolderClick(view))
			return;
		
		long rowId = view.getItemId();
		adapter.setSelectedId(rowId);

		openDetails(rowId);		
		}
	
	private void openDetails(long rowId)
		{
		// Long.MIN_VALUE is taken as no row, and nothing starts unless the fragment is resumed.
		if(rowId == Long.MIN_VALUE)
			return;
		
		if(!isResumed())
			return;
		
		Bundle bdl = new Bundle(1);
		bdl.putLong("esale:ID", rowId);

		Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale2.extra.DETAILS", 6)
		.putExtra("com.mayer.esale2.extra.DATA", bdl);

		startActivity(intent);
		}

	@Override
	public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
		super.onCreateActionMode(mode, menu);
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.merchandise_context_menu, menu);
		return true;
		}

	@Override
	public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item)
		{
		if(item.getItemId() != R.id.menu_item_details)
			return super.onActionItemClicked(mode, item);
		
		long rowId = adapter.getSelectedId();
		openDetails(rowId);
		mode.finish();
		return true;
		}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
		// The superclass loader is cast to TableCursorLoader, so it must be of that type;
		// MerchandiseFilter supplies its column mapping.
		TableCursorLoader loader = (TableCursorLoader) super.onCreateLoader(id, args);
		loader.setColumnMapping(new MerchandiseFilter(getContext()));

		return loader;
		}

	@Override
	public boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder view)
		{
		// A long press is only handled when the selection helper accepts it, and then the row is
		// recorded as selected for the details action.
		if(!selectionHelper.handleHolderLongClick(view))
			return false;		
		
		long rowId = view.getItemId();
		adapter.setSelectedId(rowId);
		
		return true;
		}
	}
