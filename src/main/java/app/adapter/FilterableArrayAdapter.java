/*
 * Shows list items as text rows and filters them by prefix through Filterable, with optional
 * section indexing. Each row's root, when a TextView, gets the item's text or toString. The first
 * filter run copies the current items into originalItems, and every later run starts from that
 * copy. publishResults then replaces items with the matches. Section calls go to a SectionIndexer
 * when one is set, or else return 0 or null. createFromResource builds an adapter over a text
 * array resource.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable, SectionIndexer {
	
	/**
	 * Separate inflaters for normal and drop-down rows are each created on their first use.
	 */
	protected LayoutInflater inflater;
	protected LayoutInflater dropDownInflater;
	
	protected int resource;
	protected int dropDownResource;
	protected List<T> items;
	protected List<T> originalItems;
	
	/**
	 * Guards access to originalItems, since Filter runs performFiltering on a worker thread.
	 */
	protected final Object lock = new Object();
	protected ArrayFilter filter;
	
	protected SectionIndexer sectionIndexer;
	
	public FilterableArrayAdapter(int layoutRes, T[] items) {
		// Arrays.asList gives a fixed-size list backed by the array.
		this(layoutRes, items != null ? Arrays.asList(items) : null);
	}
	
	public FilterableArrayAdapter(int layoutRes, List<T> list) {
		items = list;
		// Both layouts start the same until setDropDownViewResource changes the drop-down one.
		dropDownResource = resource = layoutRes;
	}
	
	public void setSectionIndexer(SectionIndexer indexer) {
		sectionIndexer = indexer;
	}
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}
	
	public void setDropDownViewResource(int res) {
		dropDownResource = res;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if(dropDownInflater == null) {
			dropDownInflater = LayoutInflater.from(parent.getContext());
		}
		return createViewFromResource(dropDownInflater, convertView, parent, dropDownResource, position);
	}
	
	@Override
	public Filter getFilter() {
		if(filter == null) filter = new ArrayFilter();
		return filter;
	}
	
	@Override
	public T getItem(int position) {
		return (items != null ? items.get(position) : null);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getPositionForSection(int section) {
		// Without an indexer, every section maps to position 0 and every position maps to section
		// 0.
		return sectionIndexer != null ? sectionIndexer.getPositionForSection(section) : 0;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		return sectionIndexer != null ? sectionIndexer.getSectionForPosition(position) : 0;
	}
	
	@Override
	public Object[] getSections() {
		return sectionIndexer != null ? sectionIndexer.getSections() : null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(inflater == null) {
			inflater = LayoutInflater.from(parent.getContext());
		}
		return createViewFromResource(inflater, convertView, parent, resource, position);
	}
	
	private View createViewFromResource(LayoutInflater inflater, View convertView, ViewGroup parent, int resource, int position) {
		View view;
		
		if(convertView == null) view = inflater.inflate(resource, parent, false);
		else view = convertView;
		
		T item = getItem(position);
		
		// Text is set only when the row's root is a TextView; other roots are returned as they
		// are.
		if(view instanceof TextView) {
			TextView tv = (TextView)view;
			if(item instanceof CharSequence) {
				tv.setText((CharSequence)item);
			} else {
				tv.setText(item != null ? item.toString() : null);
			}
		}
		
		return view;
	}
	
	private final class ArrayFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			final FilterResults results = new FilterResults();
			
			// After the first run, this copy stays the source for all filtering, so later changes
			// to items are not seen here.
			if(originalItems == null) {
				synchronized(lock) {
					// Copy the original items list if necessary
					originalItems = items != null ? new ArrayList<>(items) : new ArrayList<T>();
				}
			}
			
			// Always create a new array list
			ArrayList<T> copy;
			synchronized(lock) {
				// The results list is always a fresh copy, so items never shares storage with
				// originalItems.
				copy = new ArrayList<>(originalItems);
			}
			
			if(TextUtils.isEmpty(prefix)) {
				results.values = copy;
				results.count = copy.size();
			} else {
				final ArrayList<T> newValues = new ArrayList<>(copy.size());
				// The prefix and each item text are lowercased with the default locale, so
				// matching ignores case.
				final String prefixString = prefix.toString().toLowerCase(Locale.getDefault());
				
				String[] words;
				
				for(T o : copy) {
					// Null items never match a non-empty prefix; an empty prefix keeps them,
					// because the whole copy is returned.
					if(o == null) continue;
					
					String item = o.toString().toLowerCase(Locale.getDefault());
					// Match the new prefix against the whole text, then against its single words
					if(item.startsWith(prefixString)) {
						newValues.add(o);
					} else {
						// Splits on single spaces; for example, the prefix "ma" misses "old mill"
						// but matches "new market" through its second word.
						words = item.split(" ");
						for(String word : words) {
							if(word.startsWith(prefixString)) {
								newValues.add(o);
								break;
							}
						}
					}
				}
				
				results.values = newValues;
				results.count = newValues.size();
			}
			
			return results;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			
			items = (List<T>)results.values;
			// An empty result invalidates the data set instead of just reporting a change.
			if(results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
		
	}
	
	/**
	 * Builds an adapter whose rows and drop-down use the same TextView layout, over the resource's
	 * text array.
	 */
	public static FilterableArrayAdapter<CharSequence> createFromResource(Context ctx, int textArrayResId, int textViewResId) {
		
		CharSequence[] strings = ctx.getResources().getTextArray(textArrayResId);
		
		return new FilterableArrayAdapter<>(textViewResId, strings);
	}
}
