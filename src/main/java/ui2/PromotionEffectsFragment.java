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

/**
 * Lists promotion effects: secondary items of a Document or primary items of a Category, chosen by
 * the parceled argument's type.
 */
public final class PromotionEffectsFragment extends BaseListFragment
{
    private PromotionEffectAdapter effectsAdapter;

    @Override
    public void c(Bundle savedState)
    {
        super.c(savedState);

        Bundle arguments = i();
        if(arguments == null || !arguments.containsKey("esale:OBJECT"))
            return;

        Parcelable parcel = arguments.getParcelable("esale:OBJECT");

        // The parcel's runtime type decides which item list backs the adapter.
        if(parcel instanceof Document) {
            Document promotion = (Document) parcel;
            effectsAdapter = new PromotionEffectAdapter(promotion.getSecondaryItems());
        } else if(parcel instanceof Category) {
            Category category = (Category) parcel;
            effectsAdapter = new PromotionEffectAdapter(category.getPrimaryItems());
        }

        effectsAdapter.setListener(this);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.a(inflater, container, savedInstanceState);

        Context context = k();

        emptyView.setText(R.string.empty_effects);
        // Hide empty view when the adapter has items
        emptyView.setVisibility(effectsAdapter.a() > 0 ? View.INVISIBLE
                : View.VISIBLE);

        recyclerView.a(new HeaderItemDecoration(context, R.layout.header_promotion_effect));
        recyclerView.a(new android.support.v7.widget.k0(context, LinearLayout.VERTICAL));
        recyclerView.setAdapter(effectsAdapter);

        return view;
    }

    /**
     * Returning false means rows here never enter selection mode.
     */
    @Override
    public boolean canHandleItem(RecyclerView recyclerView, RecyclerView.d0 holder) { return false; }

    @Override
    public void onItemHandled(RecyclerView recyclerView, RecyclerView.d0 holder) {}
}
