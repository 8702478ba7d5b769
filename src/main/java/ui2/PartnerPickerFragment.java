/*
 * A picker over the client list that lets the user choose one partner row and send its row id back
 * to the calling activity. onCreate reads the preselected id, role mask and create flag from the
 * arguments before the base class sets up. getFilterList narrows the query by the mask.
 * onLoadFinished marks and scrolls to the preselected row once per fresh creation. onItemHandled
 * returns the tapped row as the activity result, and the remove action stays hidden in action
 * mode.
 */
package ui2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import android.support.v7.view.ActionMode;

import com.mayer.esale2.R;

import java.util.ArrayList;
import java.util.Locale;

public final class PartnerPickerFragment extends ClientsFragment {
    private boolean allowCreate;
    /**
     * True only when the fragment starts without saved state; it is cleared once the preselected
     * row is found, so later reloads do not scroll again.
     */
    private boolean firstCreate;
    /**
     * -1 means no role filter; the value is also compared with 4 and 8 to pick the "already
     * selected" message.
     */
    private int roleMask;
    private long selectedId;

    public PartnerPickerFragment() {
        this.roleMask = -1;
        this.selectedId = -1;
        this.allowCreate = true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);
        menu.findItem(R.id.menu_item_remove).setVisible(false);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate so the fields already hold their argument
        // values for any use during the base setup.
        this.firstCreate = savedInstanceState == null;
        Bundle args = getArguments();
        if (args != null) {
            this.selectedId = args.getLong("esale:ID", -1L);
            this.roleMask = args.getInt("esale:ROLE_MASK", -1);
            this.allowCreate = args.getBoolean("esale:ALLOW_CREATE", true);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ArrayList<String> getFilterList(boolean showAll) {
        ArrayList<String> result = super.getFilterList(showAll);
        if (!showAll) {
            return result;
        }
        // With roleMask 12 the condition is "(rola & 12) = 12", so a row with rola 13 passes and
        // one with rola 4 does not.
        if (this.roleMask != -1) {
            // Only partners having every bit of the role mask
            result.add(String.format(Locale.US, "(rola & %d) = %d", Integer.valueOf(this.roleMask), Integer.valueOf(this.roleMask)));
        }
        return result;
    }

    @Override
    protected boolean isFabEnabled() {
        return super.isFabEnabled() && this.allowCreate;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Skips restored fragments, a fragment with no preselection, a fragment with no list view,
        // and every load after the row was found.
        if (!this.firstCreate || this.selectedId == -1 || this.recyclerView == null) {
            return;
        }
        int position = this.adapter.positionForId(this.selectedId);
        // If the id is not in this load, firstCreate stays true and a later load tries again.
        if (position <= -1) {
            return;
        }
        this.firstCreate = false;
        this.adapter.setSelectedId(this.selectedId);
        if (this.recyclerView == null) {
            return;
        }
        this.recyclerView.scrollToPosition(position);
    }

    @Override
    public void onItemHandled(RecyclerView view, RecyclerView.ViewHolder viewHolder) {
        if (this.selectionHelper.handleHolderClick(viewHolder)) {
            return;
        }
        long rowId = viewHolder.getItemId();
        // Tapping the row that is already chosen shows a message instead of returning. Masks other
        // than exactly 4 or 8, such as 12 or -1, get the generic client message.
        if (rowId == this.selectedId) {
            if (this.roleMask == 4) {
                Snackbar.make(this.rootView, R.string.toast_payer_already_selected, Snackbar.LENGTH_LONG).show();
            } else if (this.roleMask == 8) {
                Snackbar.make(this.rootView, R.string.toast_buyer_already_selected, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(this.rootView, R.string.toast_client_already_selected, Snackbar.LENGTH_LONG).show();
            }
            return;
        }
        this.adapter.setSelectedId(rowId);
        Intent intent = new Intent();
        // The chosen row id goes back under this extra key, and the activity closes at once.
        intent.putExtra("com.mayer.esale2.extra.ROWID", rowId);
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
