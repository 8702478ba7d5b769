/*
 * Serves spinner rows from a list and reuses each row view through a binder stored in the view's
 * tag. getView and getDropDownView both go to getItemView, passing a flag that tells closed rows
 * from drop-down rows. A new row is inflated from the item or drop-down layout, and the subclass's
 * createViewHolder builds a binder for it, which is saved as the view's tag. A recycled
 * convertView reuses its tag, so it skips inflation and view lookups. Every call then binds the
 * item at that position, along with the flag.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * This is an adapter for a spinner, equivalent to an ArrayAdapter, but using ViewHolder pattern.
 */
abstract class BaseHolderAdapter<T> extends BaseAdapter {

    protected List<T> items;
    protected int itemResource;
    protected int dropDownResource;

    BaseHolderAdapter(int dropDownResource, List<T> items) {
        this.items = items;
        // Both layouts start as the constructor's resource, and only setDropDownResource changes
        // dropDownResource, so the closed view always uses the constructor's layout.
        this.itemResource = dropDownResource;
        this.dropDownResource = dropDownResource;
    }

    public void setDropDownResource(int dropDownResource) {
        this.dropDownResource = dropDownResource;
    }

    @Override
    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent, true);
    }

    @Override
    public T getItem(int position) {
        // Returns null when no list is set, but getCount reports 0 in that case, so positions are
        // not normally requested.
        return (items != null ? items.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent, false);
    }

    protected final View getItemView(int position, View convertView, ViewGroup parent, boolean asDropDown) {

        View view;
        ItemBinder<T> holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(asDropDown ? dropDownResource : itemResource, parent, false);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            // The unchecked cast depends on every view this adapter inflated carrying the binder
            // set as its tag above.
            @SuppressWarnings("unchecked")
            ItemBinder<T> tag = (ItemBinder<T>) view.getTag();
            holder = tag;
        }

        holder.bind(getItem(position), asDropDown);

        return view;
    }

    /**
     * Called once per newly inflated row; the returned binder must suit both the item and
     * drop-down layouts.
     */
    protected abstract ItemBinder<T> createViewHolder(View item);

    interface ItemBinder<T> {
        void bind(T item, boolean isDropDownItem);
    }
}
