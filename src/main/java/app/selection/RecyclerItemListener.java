/*
 * Defines a check-then-act contract for a view holder inside a RecyclerView.
 */
package app.selection;

import android.support.v7.widget.RecyclerView;

public interface RecyclerItemListener {

	boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder holder);

	void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder holder);

}
