/*
 * Extends StringPreference and only changes how the dialog's EditText is configured: the text
 * wraps over up to three lines, and input passes through an added filter.
 */
package preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import app.selection.ViewUtils;
import app.text.HexAllCapsFilter;

public class BinaryPreference extends StringPreference
{
	
	@SuppressWarnings({"UnusedDeclaration"})
	public BinaryPreference(Context context)
	{
		super(context);
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public BinaryPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public BinaryPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public BinaryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override void configureEditText(EditText editText)
	{
		// The base configuration runs first, so the settings below replace any of the same
		// settings made there.
		super.configureEditText(editText);
		
		editText.setMaxLines(3);
		// With horizontal scrolling off, long values wrap instead of staying on one line, and
		// setMaxLines(3) caps how tall the field grows.
		editText.setHorizontallyScrolling(false);
		
		ViewUtils.addInputFilter(editText, new HexAllCapsFilter());
	}
}
