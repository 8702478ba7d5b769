/*
 * A dialog preference that only shows text. It reads its dialog message from the same attributes
 * DialogPreference uses, and it is marked non-persistent, so it stores no value.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.mayer.esale2.R;

public class InformationPreference extends DialogPreference
{
	
	@SuppressWarnings("UnusedDeclaration")
	public InformationPreference(Context context)
	{
		this(context, null);
	}
	
	@SuppressWarnings("UnusedDeclaration")
	public InformationPreference(Context context, AttributeSet attrs)
	{
		// Uses the support-library dialogPreferenceStyle attribute and falls back to the platform
		// attribute when the theme does not define it.
		this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
	}
	
	@SuppressWarnings("UnusedDeclaration")
	public InformationPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public InformationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		
		TypedArray array = null;
		
		try
		{
			// The attributes are read again with the same style arguments the base class received,
			// so the message resolves the same way it would there.
			array = context.obtainStyledAttributes(attrs, android.support.v7.preference.R.styleable.DialogPreference, defStyleAttr, defStyleRes);
			
			// getText checks the support attribute first and falls back to android:dialogMessage.
			setDialogMessage(android.support.v4.content.res.TypedArrayUtils.getText(array, android.support.v7.preference.R.styleable.DialogPreference_dialogMessage, android.support.v7.preference.R.styleable.DialogPreference_android_dialogMessage));
		}
		finally
		{
			// The null check covers obtainStyledAttributes throwing before array is assigned, and
			// recycle hands the array back for reuse.
			if (array != null)
				array.recycle();
		}
		
		// With this off, nothing is read from or written to shared preferences under this key.
		setPersistent(false);
	}
}
