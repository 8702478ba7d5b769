package ui2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;

import com.mayer.esale2.R;

/**
 * Picks a warehouse, returns its rowid as the activity result, then finishes the activity.
 */
public final class WarehouseSelectFragment
		extends WarehouseFragment {
	private long warehouseId = -1;
	private boolean ignoreLocked;
	private boolean firstLoad;

	@Override
	public void onItemHandled(RecyclerView parent,
	                          RecyclerView.ViewHolder holder) {

		if (selectionHelper.handleHolderClick(holder)) return;
		final long id = holder.getItemId();

		// The current warehouse and the preset one are refused with a message, and no result is
		// set.
		if (id == currentWarehouseId) {
			Snackbar.make(rootView, R.string.toast_warehouse_current, Snackbar.LENGTH_LONG)
					.show();
			return;
		} else if (id == warehouseId) {
			Snackbar.make(rootView, R.string.toast_warehouse_already_selected, Snackbar.LENGTH_LONG)
					.show();
			return;
		}

		// Check whether the selected item is locked
		if (!ignoreLocked && db.existsQuery(
				"SELECT blokada FROM magazyny WHERE rowid = ?", id)) {
			Snackbar.make(rootView, R.string.toast_warehouse_locked, Snackbar.LENGTH_LONG)
					.show();
			return;
		}

		// Mark the item as selected
		adapter.setSelectedId(id);

		// Set the activity result to include the ROWID of warehouse
		Intent intent = new Intent();
		intent.putExtra("com.mayer.esale2.extra.ROWID", id);
		getActivity().setResult(Activity.RESULT_OK, intent);

		getActivity().finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Bundle arguments = getArguments();

		if (arguments != null) {
			// -1 means there is no preset warehouse.
			warehouseId = arguments.getLong("esale:ID", -1);
			ignoreLocked = arguments.getBoolean("esale:IGNORE_LOCKED", false);
		}

		// Select the preset item only on first creation
		firstLoad = savedInstanceState == null;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);

		// The preset warehouse is selected and scrolled to only on a fresh creation, and only if
		// its id is in the loaded data.
		if (firstLoad && warehouseId != -1 && recyclerView != null) {
			// Get the selected position
			final int position = adapter.positionForId(warehouseId);

			if (position > -1) {
				// Set the item as selected
				adapter.setSelectedId(warehouseId);

				// Scroll to the position if available
				if (recyclerView != null)
					recyclerView.scrollToPosition(position);
			}
			firstLoad = false;
		}
	}
}
