/*
 * Shows the item rows of one history record as a list read from the historia_pozycje table,
 * reusing the list, empty view and filtering of FilterableListFragment. The record is looked up
 * from the id in the fragment arguments the first time getFilterList is asked for prefixes, and
 * its fields become conditions that narrow the rows to that record.
 */
package ui2;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import data.LocationRecord;

import java.util.ArrayList;

public final class HistoryItemsFragment extends FilterableListFragment
{
    /**
     * Record whose rows are shown; loaded lazily in getFilterList and kept once found.
     */
    private LocationRecord document;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_items);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);
        return rootView;
    }

    @Override
    protected ArrayList<String> getFilterList(boolean includePrefixes) {
        ArrayList<String> filterList = super.getFilterList(includePrefixes);
        // Without prefixes only the base terms are returned, and the record is not loaded.
        if (!includePrefixes) {
            return filterList;
        }

        // The lookup runs only while document is null, so a missing esale:ID argument or an
        // unfound id makes every later call try again.
        if (document == null) {
            Bundle extra = getArguments();
            if (extra != null && extra.containsKey("esale:ID")) {
                long id = extra.getLong("esale:ID");
                document = db.findDocumentHistory(id);
            }
        }
        // With no record, the single term "0" takes the place of all the column conditions.
        if (document == null) {
            filterList.add("0");
            return filterList;
        }

        filterList.add("data = " + DatabaseUtils.sqlEscapeString(document.city));
        // In SQL, = NULL never matches, so a null field is tested with IS NULL instead.
        if (document.title != null) {
            filterList.add("iddokumentu = " + DatabaseUtils.sqlEscapeString(document.title));
        } else {
            filterList.add("iddokumentu IS NULL");
        }

        if (document.subtitle != null) {
            filterList.add("typdokumentu = " + DatabaseUtils.sqlEscapeString(document.subtitle));
        } else {
            filterList.add("typdokumentu IS NULL");
        }

        filterList.add("idklienta = " + DatabaseUtils.sqlEscapeString(document.address));
        return filterList;
    }

    @Override
    protected String getTableName() {
        return "historia_pozycje";
    }

    @Override
    public boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
        return false;
    }

    @Override
    protected boolean isFilterPanelEnabled() {
        return false;
    }

    @Override
    public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {

    }
}
