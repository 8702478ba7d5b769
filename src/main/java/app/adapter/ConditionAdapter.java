/*
 * Lists promotion conditions in a RecyclerView, each row a MultiTextView showing a condition's
 * product name and product id. The adapter keeps the list it is given; its size drives
 * getItemCount, and a null list shows no rows. Each item's id is the identity hash of its Position
 * object. The inflater is created on the first onCreateViewHolder call, and every row uses the
 * shared base-class click handler, which passes taps and long presses to the listener set through
 * setListener.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import data.Position;

import java.util.ArrayList;

import widget.MultiTextView;

/**
 * Provides view for each promotion condition.
 *
 */
public final class ConditionAdapter extends ObservableListAdapter<ConditionAdapter.ConditionViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<Position> conditions;

    public ConditionAdapter(final ArrayList<Position> conditions) {
        // Ids come from getItemId, so RecyclerView tracks rows by Position instance rather than by
        // index.
        setHasStableIds(true);
        this.conditions = conditions;
    }

    @Override
    public void onBindViewHolder(final ConditionViewHolder holder, final int position) {
        final Position condition = this.conditions.get(position);

        holder.text.setTexts(condition.productName, condition.productId);
    }

    @Override
    public long getItemId(final int position) {
        return System.identityHashCode(getItem(position));
    }

    @Override
    public Position getItem(final int position) {
        return this.conditions != null ? this.conditions.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.conditions != null ? this.conditions.size() : 0;
    }

    @Override
    public ConditionViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }

        final View itemView = this.inflater.inflate(R.layout.listitem_promotion_condition, parent, false);

        itemView.setOnClickListener(this.clickHandler);
        itemView.setOnLongClickListener(this.clickHandler);

        return new ConditionViewHolder(itemView);
    }

    public static final class ConditionViewHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;

        ConditionViewHolder(final View itemView) {
            super(itemView);
            // The root of the inflated row is itself the MultiTextView, so there is no child
            // lookup.
            this.text = (MultiTextView) itemView;
        }
    }
}
