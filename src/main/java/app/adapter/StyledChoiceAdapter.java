/*
 * Shows Address2 items in a spinner through BaseHolderAdapter. The closed view shows an item's
 * code followed by its one-line address in parentheses. Drop-down rows show the code in bold above
 * the full address. Items without a code show only the address, and a null item shows the hint.
 * setItems swaps the list and refreshes.
 */
package app.adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.mayer.esale2.R;

import java.util.ArrayList;

import data.Address2;

/**
 * This class can be used for spinners containing 'styled' Address items.
 */
public final class StyledChoiceAdapter extends BaseHolderAdapter<Address2> {
	
	/**
	 * One span instance is shared by all drop-down rows.
	 */
	protected StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
	
	public StyledChoiceAdapter(int dropDownResource, ArrayList<Address2> items) {
		super(dropDownResource, items);
	}
	
	public void setItems(ArrayList<Address2> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	@Override
	protected ItemBinder<Address2> createViewHolder(View item) {
		return new TextHolder(item);
	};
	
	private final class TextHolder implements ItemBinder<Address2> {
		private final TextView textView;
		
		public TextHolder(View view) {
			this.textView = (TextView)view;
			// The hint appears whenever bind sets null text.
			this.textView.setHint(R.string.hint_unspecified);
		}
		
		@Override
		public void bind(Address2 item, boolean dropDown) {
			if(item != null) {
				String addressText = dropDown ? item.formatAddress() : item.formatLine();
				// A null or empty code falls back to the address alone.
				if(item.code != null && item.code.length() > 0) {
					if(dropDown) {
						// For a code "A1", the text is "A1", a newline, then the address, and the
						// bold span covers characters 0 to 2.
						SpannableString code = new SpannableString(item.code + "\n" + addressText);
						code.setSpan(boldSpan, 0, item.code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						this.textView.setText(code);
					} else {
						this.textView.setText(item.code + " (" + addressText + ")");
					}
				} else {
					this.textView.setText(addressText);
				}
			} else {
				this.textView.setText(null);
			}
		}
	}
}
