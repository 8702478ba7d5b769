/*
 * Binds a list of attribute-bearing objects to RecyclerView rows. The TableSpec template names the
 * field that goes into each text cell of a MultiTextView and supplies the view type. Each bind
 * reads those fields by name and formats numbers with the settings locale.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mayer.esale2.R;

import content.SettingsStore;
import data.Attributed;
import data.TableSpec;
import widget.MultiTextView;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * List Adapter for RecyclerView
 *
<pre>
BindView views:
text: MultiTextView
main text view, must extend MultiTextView

 </pre>
*/
public final class ItemListAdapter
        extends ObservableListAdapter<ItemListAdapter.ItemViewHolder>
{
    private LayoutInflater inflater;
    private ArrayList<? extends Attributed> items;
    /**
     * Its columns array is indexed by text cell, one field name per cell.
     */
    private TableSpec template;
    private NumberFormat numberFormat;

    /**
     * An item view holder
     */
    public final static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final MultiTextView textView;

        ItemViewHolder(View v) {
            super(v);
            textView = (MultiTextView)v.findViewById(R.id.text);
            ImageView imageView = (ImageView)v.findViewById(R.id.image);
        }
    }

    public ItemListAdapter(TableSpec template, ArrayList<? extends Attributed> items) {
        setHasStableIds(true);
        this.template = template;
        this.items = items;
    }

    @Override
    public long getItemId(int position)
    {
        final Attributed item = getItem(position);
        // Ids are the identity hash of the item object, so the same object keeps its id while an
        // equal copy normally gets a different one.
        return System.identityHashCode(item);
    }

    @Override
    public int getItemViewType(int position) {
        // The template's docFlag serves as the view type for every row.
        return (template != null) ? template.docFlag : 0;
    }

    @Override
    public Attributed getItem(int position) {
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One-time setup on the first call: the number format takes the settings locale with
        // grouping off.
        if (inflater == null) {
            Context context = parent.getContext();
            SettingsStore settings = new SettingsStore(context);
            inflater = LayoutInflater.from(context);
            numberFormat = NumberFormat.getInstance(settings.getLocale());
            numberFormat.setGroupingUsed(false);
        }

        View v = inflater.inflate(R.layout.listitem_content1, parent, false);
        v.setOnClickListener(clickHandler);
        v.setOnLongClickListener(clickHandler);

        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position)
    {
        final Attributed item = getItem(position);
        // nothing to bind
        if (holder.textView == null)
            return;

        // nothing to do is there's not data
        if (item == null) {
            holder.textView.clearTexts();
            return;
        }

        // suspend cell updates
        MultiTextView textView = holder.textView;
        // Cell changes are held while suspended and applied together when resumed at the end.
        textView.setSuspendChanges(true);

        int viewCount = textView.getTextCount();

        for (int i = 0; i < viewCount; i++) {
            // columns without a name are hidden
            String col = template.columns[i];
            if (TextUtils.isEmpty(col)) {
                textView.setCellEnabled(false, i);
                continue;
            }

            Object x = item.getField(col);
            String s;

            // CharSequence values are set as is, keeping any spans; Numbers use the number format,
            // so 12345.5 appears without a thousands separator; anything else uses toString, and a
            // null field leaves the cell text null.
            if (x instanceof CharSequence) {
                textView.setText((CharSequence) x, i);
            }
            else if (x instanceof Number) {
                Number n = (Number)x;
                s = numberFormat.format(n);
                textView.setText(s, i);
            }
            else {
                s = x != null ? x.toString() : null;
                textView.setText(s, i);
            }

            textView.setCellEnabled(true, i);
        }

        // update cells
        textView.setSuspendChanges(false);
    }

    @Override
    public int getItemCount() {
        // With no list there are no rows.
        return items != null ? items.size() : 0;
    }

    public void setTemplate(TableSpec template) {
        // An equal template skips the full refresh.
        if (this.template.equals(template))
            return;

        this.template = template;
        // invalidate items
        notifyDataSetChanged();
    }

}
