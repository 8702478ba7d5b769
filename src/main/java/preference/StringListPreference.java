/*
 * A list preference whose selection is a String, which may be null. entries holds the labels and
 * entryValues the matching strings, paired by index. setValue compares values with
 * TextUtils.equals, persists on the first call and on any change, and notifies only on a change.
 * getSummary formats getDisplayValue, which subclasses can override and which by default returns
 * the label that getCurrentEntry finds. Non-persistent instances keep the value across recreation
 * through StringListSavedState.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mayer.esale2.R;

@SuppressWarnings({"UnusedDeclaration", "SameReturnValue"})
public class StringListPreference extends DialogPreference
{
	private CharSequence[] entries;
	private CharSequence[] entryValues;
	
	// Null both before the first setValue and whenever null is chosen.
	private String value;
	private boolean valueSet;
	
	
	public StringListPreference(Context context)
	{
		this(context, null);
	}
	
	public StringListPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
	}
	
	public StringListPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}
	
	public StringListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		
		initAttributes(context, attrs, defStyleAttr, defStyleRes);
	}
	
	
	@Override protected Object onGetDefaultValue(TypedArray array, int index)
	{
		// getString gives null when no default is given.
		return array.getString(index);
	}
	
	@Override protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// A null default is still passed to persistString(value), because valueSet lets the first call
		// through.
		setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
	}
	
	@Override protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) // No need to save instance state since it's persistent
			return superState;
		
		StringListSavedState myState = new StringListSavedState(superState);
		myState.value = getValue();
		return myState;
	}
	
	@Override protected void onRestoreInstanceState(Parcelable state)
	{
		// An exact class check, so subclass or foreign state types fall through to the base class.
		if (state == null || !state.getClass().equals(StringListSavedState.class))
		{
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		
		StringListSavedState myState = (StringListSavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}
	
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StringListPreference, defStyleAttr, defStyleRes);
		
		try
		{
			// Both arrays come from attributes 0 and 1 of the StringListPreference styleable, and
			// each is null when not set.
			entries     = array.getTextArray(0);
			entryValues = array.getTextArray(1);
		}
		finally
		{
			array.recycle();
		}
	}
	
	
	public CharSequence[] getEntries()
	{
		return entries;
	}
	
	public CharSequence getCurrentEntry()
	{
		int index = findIndexOfValue(value);
		// The index from entryValues is used directly into entries, so the two arrays must stay
		// aligned. For example, with entryValues {"a", "b"} and value "b" the result is
		// entries[1]; with value "c" the result is null.
		return index >= 0 && entries != null ? entries[index] : null;
	}
	
	public CharSequence[] getEntryValues()
	{
		return entryValues;
	}
	
	// getSummary calls this method, so overriding it changes what the summary shows.
	public CharSequence getDisplayValue()
	{
		return getCurrentEntry();
	}
	
	public String getValue()
	{
		return value;
	}
	
	
	// The array is kept by reference, so later edits to the passed array show up here.
	public void setEntries(CharSequence[] entries)
	{
		this.entries = entries;
	}
	
	public void setEntryValues(CharSequence[] entryValues)
	{
		this.entryValues = entryValues;
	}
	
	public void setValue(String value)
	{
		// Always persist/notify the first time.
		boolean changed = !TextUtils.equals(this.value, value);
		if (changed || !valueSet)
		{
			this.value = value;
			valueSet   = true;
			persistString(value);
			// For example, setValue(null) on a new instance persists null but does not notify,
			// because it equals the initial null.
			if (changed)
				notifyChanged();
		}
	}
	
	
	public int findIndexOfValue(String value)
	{
		if (entryValues != null)
		{
			// A null value matches a null slot in entryValues, which avoids calling equals on
			// null.
			if (value == null)
			{
				for (int i = entryValues.length - 1; i >= 0; i--)
				{
					if (entryValues[i] == null)
						return i;
				}
			}
			else
			{
				// Scans from the end, so the last duplicate wins. String.equals matches only
				// String elements, so a non-String CharSequence with the same text is not found.
				for (int i = entryValues.length - 1; i >= 0; i--)
				{
					if (value.equals(entryValues[i]))
						return i;
				}
			}
		}
		
		return -1;
	}
	
	
	@Override public boolean callChangeListener(Object newValue)
	{
		CharSequence oldValue = value;
		// newValue is cast to String, so it must be a String or null. A null newValue equals a
		// null current value and is rejected.
		if (TextUtils.equals(oldValue, (String) newValue))
		{
			return false;
		}
		
		return super.callChangeListener(newValue);
	}
	
	/**
	 * Returns the summary of this ListPreference. If the summary has a
	 * {@linkplain java.lang.String#format String formatting} marker in it (i.e. "%s" or "%1$s"), then the current
	 * entry value will be substituted in its place.
	 */
	@Override
	public CharSequence getSummary()
	{
		final CharSequence summary = super.getSummary();
		if (summary == null)
			return null;
		
		CharSequence entry = getDisplayValue();
		// A missing label is formatted as an empty string instead of the text "null".
		return String.format(summary.toString(), entry == null ? "" : entry);
	}
	
	
	private static class StringListSavedState extends Preference.BaseSavedState
	{
		public static final Creator<StringListSavedState> CREATOR = new Creator<StringListSavedState>()
		{
			@Override public StringListSavedState createFromParcel(Parcel in)
			{
				return new StringListSavedState(in);
			}
			
			@Override public StringListSavedState[] newArray(int size)
			{
				return new StringListSavedState[size];
			}
		};
		
		String value;
		
		
		/**
		 * Constructor called from {@link StringListPreference#onSaveInstanceState()}
		 */
		public StringListSavedState(Parcelable superState)
		{
			super(superState);
		}
		
		
		@Override public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			
			// writeString accepts null and readString returns it, so a null selection survives the
			// round trip.
			dest.writeString(value);
		}
		
		
		/**
		 * Constructor called from {@link #CREATOR}
		 */
		StringListSavedState(Parcel in)
		{
			super(in);
			value = in.readString();
		}
	}
}
