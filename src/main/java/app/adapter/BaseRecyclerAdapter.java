/*
 * Keeps a set of selected adapter positions and shows it by setting each bound row's activated
 * state. Selection changes go through setSelected, which checks the position's range and the mode
 * and then asks the RecyclerView to rebind the affected rows. selectAll and invertSelection rebind
 * every row. Subclasses bind the row content; the payload variant of onBindViewHolder sets
 * activation first and then delegates.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.List;

import adapter.SelectionAdapter;

/**
 * RecyclerView adapter that keeps a selection of positions. Mode 0 selects nothing, mode 1 keeps
 * at most one position and mode 2 any number. Selected rows are shown activated.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<VH> implements SelectionAdapter {

    /**
     * Stores only selected positions, each mapped to true, because deselecting deletes the key; so
     * size() is the selected count.
     */
    private final SparseBooleanArray selection = new SparseBooleanArray();
    private int selectionMode;
    /**
     * Position of a row swiped away for removal, or -1.
     */
    protected int removedPosition = -1;

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        // Activation is set before delegating, so it reaches every rebind, including partial
        // rebinds that carry payloads.
        holder.itemView.setActivated(isSelected(position));
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getSelectionMode() {
        return selectionMode;
    }

    @Override
    public void setSelectionMode(int mode) {
        selectionMode = mode;
        // Only mode 0 drops the current selection; switching to another mode keeps whatever is
        // selected.
        if(mode == 0) {
            clearSelection();
        }
    }

    @Override
    public void clearSelection() {
        // Skipping the rebind when nothing is selected avoids redrawing every row for no change.
        if(selection.size() > 0) {
            selection.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isSelected(int position) {
        return selection.get(position);
    }

    @Override
    public void setSelected(int position, boolean selected) {
        // Out-of-range positions and mode 0 are ignored, so no position the adapter lacks is ever
        // stored.
        if(position < 0 || position >= getItemCount() || selectionMode == 0) {
            return;
        }
        // In mode 1, selecting clears any earlier choice first: with 3 selected, setSelected(5,
        // true) leaves only 5.
        if(selected && selectionMode == 1 && selection.size() > 0) {
            selection.clear();
            notifyDataSetChanged();
        }
        if(selected) {
            selection.put(position, true);
        } else selection.delete(position);
        notifyItemChanged(position);
    }

    @Override
    public void setSelected(int[] positions, boolean selected) {
        if(positions == null) {
            return;
        }
        for(int position : positions) {
            setSelected(position, selected);
        }
    }

    public void toggleSelection(int position) {
        setSelected(position, !isSelected(position));
    }

    @Override
    public int getSelectedCount() {
        return selection.size();
    }

    /**
     * Returns the first selected position, or -1 without a selection.
     */
    public int getSelectedPosition() {
        // SparseBooleanArray keeps keys in ascending order, so this is the lowest selected
        // position.
        return selection.size() > 0 ? selection.keyAt(0) : -1;
    }

    @Override
    public int[] getSelectedPositions() {
        final int[] positions = new int[selection.size()];
        for(int i = 0; i < positions.length; i++) {
            // Positions come out in ascending order.
            positions[i] = selection.keyAt(i);
        }
        return positions;
    }

    public long[] getSelectedIds() {
        final long[] ids = new long[selection.size()];
        for(int i = 0; i < ids.length; i++) {
            // Ids come from getItemId, which returns RecyclerView.NO_ID unless the subclass
            // overrides it.
            ids[i] = getItemId(selection.keyAt(i));
        }
        return ids;
    }

    @Override
    public void selectAll() {
        if(selectionMode != 2) {
            return;
        }
        final int count = getItemCount();
        for(int i = 0; i < count; i++) {
            selection.put(i, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public void invertSelection() {
        if(selectionMode != 2) {
            return;
        }
        final int count = getItemCount();
        for(int i = 0; i < count; i++) {
            // For example, with 5 items and 1 and 3 selected, the result is 0, 2 and 4.
            if(selection.get(i)) {
                selection.delete(i);
            } else selection.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * A row swiped away is drawn again in place until its removal is confirmed.
     */
    public void setRemovedPosition(int position) {
        // Subclasses read this value while binding; -1 resets it without rebinding any row.
        removedPosition = position;
        if(position >= 0) {
            notifyItemChanged(position);
        }
    }
}
