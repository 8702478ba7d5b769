/*
 * Shared list screen for fragments. onCreateView inflates a layout holding a RecyclerView, an
 * empty-state text and a progress view, and gives the list a vertical linear layout with a fixed
 * size. onActivityCreated then finds the host activity's floating action button, sends its clicks
 * to onClick, and hides it unless a subclass returns true from isFabEnabled. onDestroyView drops
 * the adapter and every view reference, so subclasses must not use those fields after it.
 */
package ui2;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale2.R;
import app.selection.ListInteractionListener;
import app.selection.RecyclerItemListener;
import widget.ItemAnimator;

public abstract class BaseListFragment extends android.support.v4.app.Fragment
        implements
        View.OnClickListener,
        RecyclerItemListener,
        ListInteractionListener
{
    protected View rootView, progressView;
    protected TextView emptyView;
    protected RecyclerView recyclerView;
    protected FloatingActionButton addButton;

    /**
     * By default the activity's floating button stays hidden; subclasses that use it as an action
     * return true.
     */
    protected boolean isFabEnabled() { return false; }

    @Override
    public void scrollToTop()
    {
        // recyclerView is null before onCreateView and after onDestroyView, so a scroll request
        // outside that span is ignored.
        if(recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The button belongs to the activity layout, not this fragment's view, so it is looked up
        // only once the activity exists; it may be absent, which is why every use checks for null.
        addButton = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        if(addButton != null) {
            addButton.setOnClickListener(this);

            if(!isFabEnabled())
                addButton.hide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_content, container, false);

        // Find list and other fields views
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        emptyView = (TextView) rootView.findViewById(R.id.empty_list);
        progressView = rootView.findViewById(R.id.progress1);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new ItemAnimator());

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clearing the adapter detaches it from the old RecyclerView, so an adapter that a
        // subclass keeps across view recreation can be attached to the next one.
        recyclerView.setAdapter(null);
        recyclerView = null;
        emptyView = null;
        progressView = null;
        if(addButton != null) {
            addButton.setOnClickListener(null);
            // The button outlives this fragment's view, so its listener is removed and it is
            // hidden to stop clicks from reaching a fragment without a view.
            addButton.hide();
        }
        addButton = null;
    }

    @Override
    public void onClick(View v) {}
}
