/*
 * Lists promotion effects in the base list layout, with a header row and dividers. The items come
 * from the parcel under "esale:OBJECT": the secondary items of a Document or the primary items of
 * a Category. onCreate builds the adapter and onCreateView attaches it. Rows cannot be handled,
 * since canHandleItem always returns false.
 */
package ui2;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.adapter.PromotionEffectAdapter;
import com.mayer.esale2.R;
import data.Category;
import data.Document;
import widget.HeaderItemDecoration;

public final class PromotionEffectsFragment extends BaseListFragment
{
    private PromotionEffectAdapter effectsAdapter;

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        Bundle arguments = getArguments();
        if(arguments == null || !arguments.containsKey("esale:OBJECT"))
            return;

        Parcelable parcel = arguments.getParcelable("esale:OBJECT");

        // The parcel's type decides the source list: a Document gives its secondary items, a
        // Category its primary items.
        if(parcel instanceof Document) {
            Document promotion = (Document) parcel;
            effectsAdapter = new PromotionEffectAdapter(promotion.getSecondaryItems());
        } else if(parcel instanceof Category) {
            Category category = (Category) parcel;
            effectsAdapter = new PromotionEffectAdapter(category.getPrimaryItems());
        }

        // Reached only when the argument exists, and effectsAdapter is set only if the parcel is
        // one of the two types above.
        effectsAdapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Context context = getContext();

        emptyView.setText(R.string.empty_effects);
        // Hide empty view when the adapter has items
        emptyView.setVisibility(effectsAdapter != null && effectsAdapter.getItemCount() > 0 ? View.INVISIBLE
                : View.VISIBLE);

        recyclerView.addItemDecoration(new HeaderItemDecoration(context, R.layout.header_promotion_effect));
        recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(context, LinearLayout.VERTICAL));
        // With no argument the adapter is null, so the list stays empty and the empty text remains
        // visible.
        recyclerView.setAdapter(effectsAdapter);

        return view;
    }

    /**
     * Returning false means rows are never taken over for selection, so this list has no selection
     * mode.
     */
    @Override
    public boolean canHandleItem(RecyclerView recyclerView, RecyclerView.ViewHolder holder) { return false; }

    @Override
    public void onItemHandled(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {}
}
