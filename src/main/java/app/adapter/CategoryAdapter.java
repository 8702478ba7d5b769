/*
 * Shows category rows: each row view is used directly as a TextView holding the category name, and
 * rows are identified by category id so the list can keep them stable across refreshes.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import app.adapter.BaseHolderAdapter.ItemBinder;
import data.Category2;

import java.util.ArrayList;

/**
 * Categories adapter
 */
public final class CategoryAdapter extends BaseHolderAdapter<Category2> {

    private final class CategoryViewHolder implements ItemBinder<Category2> {
        private final TextView textView;

        CategoryViewHolder(View view) {
            textView = (TextView) view;
        }

        @Override
        public void bind(Category2 item, boolean selected) {
            // A null item clears the text, so a recycled view never keeps the previous name.
            if (item != null) {
                textView.setText(item.name);
            } else {
                textView.setText(null);
            }
        }
    }

    public CategoryAdapter(int resId, ArrayList<Category2> categories) {
        super(resId, categories);
    }

    @Override
    protected ItemBinder<Category2> createViewHolder(View view) {
        return new CategoryViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        Category2 item = getItem(position);
        // Positions holding null report -1 as their id.
        return item != null ? item.id : -1l;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
