/*
 * Lists the items of a document passed under esale:OBJECT through a ThresholdAdapter, with
 * dividers between rows and an empty-state message. onCreate builds the adapter, which
 * onCreateView then attaches to the list; canHandleItem returns false for every item.
 */
package ui2;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mayer.esale2.R;

import app.adapter.ThresholdAdapter;
import data.Document;

public final class ThresholdsFragment extends BaseListFragment
{
    private ThresholdAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        emptyView.setText(R.string.empty_thresholds);
        // Visibility is decided once, when the view is created: with no adapter or zero items the
        // empty message shows, so 0 items gives VISIBLE and 2 gives INVISIBLE.
        emptyView.setVisibility((adapter != null && adapter.getItemCount() > 0) ? View.INVISIBLE : View.VISIBLE);
        recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(getContext(), LinearLayout.VERTICAL));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);
        final Bundle args = getArguments();

        boolean hasDocument = false;

        if (args != null)
        {
            hasDocument = args.containsKey("esale:OBJECT");
        }

        if (hasDocument)
        {

            Document document = args.getParcelable("esale:OBJECT");

            // Without the argument adapter stays null and the list gets no adapter; a null
            // document passes null items to the adapter.
            adapter = new ThresholdAdapter((document != null) ? document.getItems() : null);
            adapter.setListener(this);
        }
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
