/*
 * Lists rows of the rozliczenia table through the shared filterable list base, with the filter
 * panel off, its own empty message and icon, and canHandleItem returning false for every item. In
 * the draggable form the rows are limited to those whose uiddokumentu equals the id passed under
 * esale:ID.
 */
package ui2;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import java.util.ArrayList;

public final class ItemsFragment2 extends FilterableListFragment
{
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_items);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_account_balance_wallet_96dp, 0, 0);
        return view;
    }

    @Override
    protected boolean isFilterPanelEnabled()
    {
        return false;
    }
	
	@Override
    protected String getTableName()
    {
        return "rozliczenia";
    }

    @Override
    protected ArrayList<String> getFilterList(final boolean draggable)
    {
        final ArrayList<String> filter = super.getFilterList(draggable);

        if (draggable)
        {
            final Bundle args = getArguments();

            if ((args != null) && args.containsKey("esale:ID"))
            {
                // With esale:ID 42 this adds uiddokumentu = 42, keeping only rows that belong to
                // that document.
                filter.add("uiddokumentu = " + args.getLong("esale:ID"));
            }
            else
            {
                // Without an id the condition 0 is false for every row in SQL, so the draggable
                // list stays empty.
                filter.add("0");
            }
        }

        return filter;
    }

    @Override
    public boolean canHandleItem(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
    {
        return false;
    }

    @Override
    public void onItemHandled(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
    {
        // no action
    }
}
