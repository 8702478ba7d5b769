/*
 * A standard preference whose only change is in binding: the title listener is set again on every
 * bind, because item views in a preference list can be recycled and rebound.
 */
package preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

import com.mayer.esale2.R;

/**
 * Preference whose title view gets its own click listener, which passes the clicked view to performClick(v).
 */
public class ButtonPreference extends Preference
{
	/**
	 * A single listener is created with the preference and reused on every bind, so rebinding
	 * allocates nothing new.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			performClick(v);
		}
	};
	
	
	@SuppressWarnings({"UnusedDeclaration"})
	public ButtonPreference(Context context)
	{
		this(context, null);
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public ButtonPreference(Context context, AttributeSet attrs)
	{
		// Defaults to the buttonPreferenceStyle theme attribute, so themes can style this
		// preference on its own.
		this(context, attrs, R.attr.buttonPreferenceStyle);
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	
	@Override public void onBindViewHolder(PreferenceViewHolder holder)
	{
		// The base bind runs first so the standard title and summary views are filled in before
		// the listener is attached.
		super.onBindViewHolder(holder);
		
		// Setup on click listener for the button view
		View buttonView  = holder.itemView.findViewById(android.R.id.title);
		// Only the title view gets this listener, and each click passes the clicked title view to
		// performClick.
		buttonView.setOnClickListener(clickListener);
	}
}
