/*
 * Shows a list of promotion effect items taken from the Parcelable stored under "esale:OBJECT" in
 * the arguments. A Document supplies its tertiary items and a Category its secondary items. The
 * adapter is built once in onCreate and attached in onCreateView, together with a header
 * decoration and vertical dividers. canHandleItem always returns false.
 */
package ui2;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.PromotionEffectAdapter;
import com.mayer.esale2.R;
import data.Category;
import data.Document;
import widget.HeaderItemDecoration;

public final class FreebiesFragment extends BaseListFragment {

    private PromotionEffectAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        Context context = getContext();

        emptyView.setText(R.string.empty_freebies);
        // The empty message is INVISIBLE rather than GONE when the adapter has items, and it is
        // visible when there is no adapter or it holds no items.
        emptyView.setVisibility(adapter != null && adapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);

        // The header decoration is added before the dividers.
        recyclerView.addItemDecoration(new HeaderItemDecoration(context, R.layout.header_promotion_effect));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // The adapter is only created when the argument exists; otherwise onCreateView attaches a
        // null adapter and shows the empty message.
        if (args != null && args.containsKey("esale:OBJECT")) {

            Parcelable parcel = args.getParcelable("esale:OBJECT");

            if (parcel instanceof Document) {
                adapter = new PromotionEffectAdapter(((Document) parcel).getTertiaryItems());
            }
            else if (parcel instanceof Category) {
                adapter = new PromotionEffectAdapter(((Category) parcel).getSecondaryItems());
            }
            // The fragment becomes the adapter's listener.
            adapter.setListener(this);
        }
    }

    @Override
    public boolean canHandleItem(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return false;
    }

    @Override
    public void onItemHandled(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // brak implementacji
    }
}
