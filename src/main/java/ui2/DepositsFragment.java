/*
 * Lists deposit rows from kaucje for one client and opens the details of the merchandise a deposit
 * refers to. onCreate reads the client id and getFilterList turns it into a clause. A long press
 * starts selection, and the details action, shown only when exactly one row is selected, maps the
 * deposit's rowid to a towary rowid and starts DetailsActivity.
 */
package ui2;

import activities.DetailsActivity;

import android.content.Intent;
import android.database.DatabaseUtils;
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

public final class DepositsFragment extends FilterableListFragment
	{
	private String clientId;

	@Override
	protected String getTableName()
		{
		return "kaucje";
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		emptyView.setText(R.string.empty_deposits);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_recycle_96dp, 0, 0);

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
	protected boolean isFilterPanelEnabled()
		{
		return false;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		Bundle args = getArguments();
		if(args != null)
			clientId = args.getString("esale:CLIENT_ID");

		super.onCreate(savedInstanceState);
		}

	@Override
	protected ArrayList<String> getFilterList(boolean applyConstraint)
		{
		ArrayList<String> result = super.getFilterList(applyConstraint);
		if(!applyConstraint)
			return result;

		// Without a client id no clause is added and deposits of all clients are listed; with "K1"
		// the clause is idklienta = 'K1'.
		if(clientId != null)
			{
			String clause = "idklienta = " + DatabaseUtils.sqlEscapeString(clientId);
			result.add(clause);
			}

		return result;
		}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem item = menu.findItem(R.id.menu_item_layout);
		// The layout menu item added by the superclass is hidden for this list.
		item.setVisible(false);
		}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder view)
		{
		selectionHelper.handleHolderClick(view);
		}

	private void openDetails(long packageId)
		{
		// Long.MIN_VALUE is taken as no selection, and nothing opens while the fragment is not
		// resumed.
		if(packageId == Long.MIN_VALUE)
			return;
		
		if(!isResumed())
			return;
		
		// The subquery takes the merchandise id stored on the deposit row and then finds its rowid
		// in towary. Details kind 6 is the same one the merchandise list passes.
		String sql = "SELECT rowid FROM towary WHERE id = (SELECT idtowaru FROM kaucje WHERE rowid = ?)";
		long rowId = db.queryLong(sql, packageId);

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
		inflater.inflate(R.menu.client_deposits_context_menu, menu);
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
	public boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder view)
		{
		// A long press the selection helper does not take is left unhandled; otherwise the row is
		// recorded as the selected one for the details action.
		if(!selectionHelper.handleHolderLongClick(view))
			return false;
		
		long rowId = view.getItemId();
		adapter.setSelectedId(rowId);
		
		return true;
		}
	}
