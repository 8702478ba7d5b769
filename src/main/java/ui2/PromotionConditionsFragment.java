/*
 * Lists promotion conditions for reading only, taking them from a Document's positions or, for a
 * Category, from a database lookup by its title, depending on the Parcelable passed under
 * esale:OBJECT. The adapter is built in onCreate and attached in onCreateView, so a missing or
 * other argument leaves no adapter and the empty view visible. Rows cannot be selected or acted
 * on.
 */
package ui2;

import app.adapter.ConditionAdapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import data.AppDatabase;
import data.Category;
import data.Document;

import widget.HeaderItemDecoration;

public final class PromotionConditionsFragment extends BaseListFragment {

  /**
   * Null when the arguments hold neither a Document nor a Category.
   */
  private ConditionAdapter adapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater,container,savedInstanceState);

    Context context = getContext();

    emptyView.setText(R.string.empty_conditions);
    // Decided once here: with no adapter or zero items the empty text stays visible.
    emptyView.setVisibility(adapter != null && adapter.getItemCount() > 0 ? RecyclerView.INVISIBLE : RecyclerView.VISIBLE);

    // Each condition row gets a header-layout decoration and a vertical divider.
    recyclerView.addItemDecoration(new HeaderItemDecoration(context,R.layout.header_promotion_condition));
    recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(context, android.support.v7.widget.DividerItemDecoration.VERTICAL));
    recyclerView.setAdapter(adapter);

    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null && args.containsKey("esale:OBJECT")) {
      Parcelable parcelable = args.getParcelable("esale:OBJECT");
      if (parcelable instanceof Document) {
        Document document = (Document)parcelable;
        adapter = new ConditionAdapter(document.getPositions());
      }
      else if (parcelable instanceof Category) {
        Category category = (Category)parcelable;
        AppDatabase database = AppDatabase.getInstance();
        // Opens the default database before querying it by the category title.
        database.openDefault(getContext());
        adapter = new ConditionAdapter(database.findPromotionConditions(category.title));
      }
    }

    if (adapter != null) adapter.setListener(this);
  }

  @Override
  public boolean canHandleItem(RecyclerView view, RecyclerView.ViewHolder holder) {
    // Returning false declines every long press, and onItemHandled ignores taps, so the list is
    // display-only.
    return false;
  }

  @Override
  public void onItemHandled(RecyclerView view, RecyclerView.ViewHolder holder) { }
}
