/*
 * Lets a RecyclerView.Adapter also act as a ListAdapter, so one subclass can fill both a
 * RecyclerView and a list-style widget. getView reuses the holder stored in a recycled view's tag,
 * or creates and tags a new one, then calls the same onBindViewHolder that the RecyclerView uses.
 * List-side DataSetObservers are wrapped in forwarding adapter observers and kept in a map. A
 * shared click handler, attached to item views by subclasses, passes clicks to a weakly held
 * listener.
 */
package app.adapter;

import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import app.selection.RecyclerItemListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Implementation of the {@link android.widget.ListAdapter} that uses {@link RecyclerView.Adapter} to deliver the data.
 *
 */
public abstract class ObservableListAdapter<VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<VH> implements ListAdapter {

    /**
     * One handler instance serves every item view; subclasses attach it in onCreateViewHolder.
     */
    protected final ItemClickHandler clickHandler = new ItemClickHandler();
    /**
     * Maps each registered DataSetObserver to its wrapper, so unregistering removes the same
     * object that was registered on the RecyclerView side.
     */
    protected final HashMap<DataSetObserver, ForwardingDataObserver> observerMap = new HashMap<>(6);

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return getItemCount();
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        // The base class returns null; the concrete adapters override this with typed items.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int i, View convertView, ViewGroup parent) {
        final View itemView;
        final VH vh;

        if (convertView == null) {
            // The holder is created for this position's view type and stored as the view's tag, so
            // a later call that receives the view as convertView reads the holder back.
            vh = onCreateViewHolder(parent, getItemViewType(i));
            itemView = vh.itemView;
            itemView.setTag(vh);
        } else {
            vh = (VH) convertView.getTag();
            itemView = convertView;
        }

        onBindViewHolder(vh, i);

        return itemView;
    }

    /**
     * {@inheritDoc}
     */
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * {@inheritDoc}
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        // Registering the same observer twice does nothing, so it gets one wrapper and one
        // callback per change.
        if (this.observerMap.get(observer) != null)
            return;

        final ForwardingDataObserver fwdObserver = new ForwardingDataObserver(observer);

        this.observerMap.put(observer, fwdObserver);
        registerAdapterDataObserver(fwdObserver);
    }

    /**
     * {@inheritDoc}
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        final ForwardingDataObserver fwdObserver = this.observerMap.get(observer);

        if (fwdObserver == null)
            return;

        this.observerMap.remove(observer);
        unregisterAdapterDataObserver(fwdObserver);
    }

    /**
     * Returns position in the list of the item with specified stable id.
     * @param itemId a stable id to search for.
     * @return position in the list for the item, or -1 if not found.
     */
    public int positionForId(long itemId) {
        // -1 means no id and returns at once. Otherwise a linear scan returns the first match:
        // with ids 7, 9, 9 and itemId 9, the result is 1.
        if (itemId == -1)
            return -1;

        final int count = getItemCount();

        for (int i = 0; i < count; i++) {
            if (getItemId(i) == itemId)
                return i;
        }

        return -1;
    }

    /**
     * Assigns handler to notify about user interactions with list items
     * @param listener the handler to process user interactions
     */
    public void setListener(RecyclerItemListener listener) {
        this.clickHandler.setListener(listener);
    }


    /**
     * DataSetObserver has no range callbacks, so every range event is reported as a plain
     * onChanged, whatever its bounds.
     */
    private static final class ForwardingDataObserver extends RecyclerView.AdapterDataObserver {

        private DataSetObserver observer;

        public ForwardingDataObserver(DataSetObserver dataSetObserver) {
            this.observer = dataSetObserver;
        }

        public void onChanged() {
            observer.onChanged();
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
            observer.onChanged();
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            observer.onChanged();
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
            observer.onChanged();
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
            observer.onChanged();
        }
    }

    private static final class ItemClickHandler implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Held weakly, so the handler does not keep the listener alive. Before setListener is
         * called, or after the listener is collected, clicks do nothing and long clicks return
         * false.
         */
        private WeakReference<RecyclerItemListener> listenerRef;

        public void setListener(final RecyclerItemListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        public void onClick(final View itemView) {
            if (this.listenerRef == null) return;

            final RecyclerItemListener listener = this.listenerRef.get();

            if (listener == null) return;

            // The clicked view's parent is cast to RecyclerView to find its holder, so item views
            // must be direct children of a RecyclerView.
            final RecyclerView parent = (RecyclerView) itemView.getParent();

            listener.onItemHandled(parent, parent.getChildViewHolder(itemView));
        }

        public boolean onLongClick(final View itemView) {
            if (this.listenerRef == null) return false;

            final RecyclerItemListener listener = this.listenerRef.get();

            if (listener == null) return false;

            final RecyclerView parent = (RecyclerView) itemView.getParent();

            // The listener's answer becomes the long-click result, which decides whether the press
            // is consumed.
            return listener.canHandleItem(parent, parent.getChildViewHolder(itemView));
        }
    }
}
