/*
 * Lists document items from the table named by getTableName, without a filter panel, and shows a
 * basket icon above the empty-list text. When getFilterList is called with forSort true, it adds a
 * condition on the document id passed as "esale:ID".
 */
package ui2;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import java.util.ArrayList;

public final class ItemsFragment extends FilterableListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        emptyView.setText(R.string.empty_items);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);

        return rootView;
    }

    @Override
    protected boolean isFilterPanelEnabled() {
        return false;
    }

    @Override
    protected String getTableName() {
        return "pozycje";
    }

    @Override
    protected ArrayList<String> getFilterList(boolean forSort) {
        // Conditions are appended to the list returned by the base class.
        ArrayList<String> arrayList = super.getFilterList(forSort);

        if (forSort) {

            // po przesłaniu UID-a dokumentu, którego pozycje mają zostać wyświetlone

            Bundle args = getArguments();

            if (args != null && args.containsKey("esale:ID")) {
                // Example: an "esale:ID" of 42 adds "uiddokumentu = 42".
                arrayList.add("uiddokumentu = " + args.getLong("esale:ID"));
            }
            else {
                // When no id was passed, a constant "0" entry is added in place of the id
                // condition.
                arrayList.add("0");
            }
        }
        return arrayList;
    }

    @Override
    public boolean canHandleItem(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return false;
    }

    @Override
    public void onItemHandled(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // brak implementacji
    }
}
