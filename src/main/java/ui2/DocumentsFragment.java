/*
 * Loads one merchandise record by the rowid in the "esale:ID" argument and lists its price levels
 * through CurrencyChoiceAdapter. onCreate builds the entries and the adapter, and onCreateView
 * attaches it. The rows react to neither clicks nor long presses.
 */
package ui2;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

import app.adapter.CurrencyChoiceAdapter;
import data.AppDatabase;
import data.ChoiceItem;
import data.Merchandise;

public final class DocumentsFragment extends BaseListFragment
	{
	private AppDatabase repository;
	private Merchandise document;
	private CurrencyChoiceAdapter adapter;
	private ArrayList<ChoiceItem> entries;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(getContext(), android.support.v7.widget.DividerItemDecoration.VERTICAL));
		// When onCreate returned early, adapter is still null here and the list gets no adapter.
		recyclerView.setAdapter(adapter);

		return rootView;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		repository = AppDatabase.getInstance();
		repository.openDefault(getContext());

		Bundle args = getArguments();
		// Without arguments, the key or a found record, onCreate stops before entries and adapter
		// are built.
		if(args == null)
			return;

		if(!args.containsKey("esale:ID"))
			return;

		long rowId = args.getLong("esale:ID", -1L);
		document = repository.findMerchandise(rowId);
		if(document == null) // couldn't retrieve document
			return;

		entries = repository.getPriceLevels();

		// skip items with a negative value
		for(Iterator<ChoiceItem> itr = entries.iterator(); itr.hasNext();)
			{
			ChoiceItem item = itr.next();
			// Entries with a negative id are dropped before the extra ones are added.
			if(item.id < 0)
				itr.remove();
			}

		// add items -1 to -5 whose value is positive
		for(int index = -1; index >= -5; index--)
			{
			if(document.priceAt(index) > 0.0)
				entries.add(new ChoiceItem(null, index));
			}

		adapter = new CurrencyChoiceAdapter(entries);
		adapter.setSettings(document);
		adapter.setListener(this);
		}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder view)
		{
		}

	@Override
	public boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder view)
		{
		return false;
		}
	}
