package app.adapter;

import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter over the column names of a table. The item is the column name itself.
 */
public final class ColumnSpinnerAdapter extends BaseHolderAdapter<String> {

    /**
     * The layout's root must itself be a TextView. The list is held, not copied, so a caller that
     * changes it calls notifyDataSetChanged.
     */
    public ColumnSpinnerAdapter(final int resource, final String table, final List<String> columns) {
        super(resource, columns);
    }

    @Override
    protected ItemBinder<String> createViewHolder(final View itemView) {
        return new ColumnViewHolder(itemView);
    }


    private static final class ColumnViewHolder implements ItemBinder<String> {

        private final TextView textView;

        ColumnViewHolder(final View itemView) {
            this.textView = (TextView) itemView;
        }

        @Override
        public void bind(final String column, final boolean isDropDownItem) {
            this.textView.setText(column);
        }
    }
}
