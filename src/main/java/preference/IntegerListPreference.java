/*
 * A single-choice list preference whose values are ints. entries holds the labels and entryValues
 * the matching integers, paired by index. Every change to value goes through setValue, including
 * the initial value and restored instance state, so the same persist and notify rules apply each
 * time. getSummary looks up the label for the current value and formats it into the summary text.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.mayer.esale2.R;

@SuppressWarnings({"UnusedDeclaration", "SameReturnValue"})
public class IntegerListPreference extends DialogPreference
{
	// Labels: entries[i] is the label shown for entryValues[i].
	private CharSequence[] entries;
	private int[] entryValues;
	
	// Current selection. It holds 0 until setValue first runs.
	private int value;
	// Set to true by the first setValue and never cleared afterwards.
	private boolean valueSet;
	
	
	public IntegerListPreference(Context context)
	{
		this(context, null);
	}
	
	public IntegerListPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
	}
	
	public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}
	
	public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		
		initAttributes(context, attrs, defStyleAttr, defStyleRes);
	}
	
	
	@Override protected Object onGetDefaultValue(TypedArray array, int index)
	{
		// The XML default is read as an int, and a missing default gives 0.
		return array.getInt(index, 0);
	}
	
	@Override protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// When restoring, the current field (0 unless already set) is the fallback if nothing has
		// been persisted yet.
		setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
	}
	
	@Override protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) // No need to save instance state since it's persistent
			return superState;
		
		IntegerListSavedState myState = new IntegerListSavedState(superState);
		myState.value = getValue();
		return myState;
	}
	
	@Override protected void onRestoreInstanceState(Parcelable state)
	{
		// An exact class check, not instanceof, so any other state type goes straight to the base
		// class unchanged.
		if (state == null || !state.getClass().equals(IntegerListSavedState.class))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		
		IntegerListSavedState myState = (IntegerListSavedState) state;
		// The base state is restored first. The saved value then goes through setValue, so the
		// usual change and notify rules apply.
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}
	
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IntegerListPreference, defStyleAttr, defStyleRes);
		
		try
		{
			// Labels are read as a text array from attribute 0 of the IntegerListPreference
			// styleable.
			entries     = array.getTextArray(0);
			// TypedArray has no int-array getter, so the values are loaded from the resource that
			// attribute 1 references. The attribute is expected to point to an integer array,
			// because getResourceId gives 0 when it is absent.
			entryValues = array.getResources().getIntArray(array.getResourceId(1, 0));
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
	
	public CharSequence getEntry()
	{
		// The index found in entryValues is used directly into entries, so both arrays must keep
		// the same order and length. For example, with entryValues {5, 10} and value 10 the index
		// is 1 and entries[1] is returned; with value 7 the index is -1 and the result is null.
		int index = findIndexOfValue(value);
		return index >= 0 && entries != null ? entries[index] : null;
	}
	
	public int[] getEntryValues()
	{
		return entryValues;
	}
	
	public int getValue()
	{
		return value;
	}
	
	
	public void setEntries(CharSequence[] entries)
	{
		this.entries = entries;
	}
	
	public void setEntriesRes(int entriesRes)
	{
		// Replaces only the labels. The new array must line up with the existing entryValues.
		setEntries(getContext().getResources().getTextArray(entriesRes));
	}
	
	public void setEntryValues(int[] entryValues)
	{
		this.entryValues = entryValues;
	}
	
	public void setEntryValuesRes(int entryValuesRes)
	{
		setEntryValues(getContext().getResources().getIntArray(entryValuesRes));
	}
	
	public void setValue(int value)
	{
		// Always persist/notify the first time.
		boolean changed = this.value != value;
		// valueSet forces the first call through even when the value equals the field's initial 0.
		// For example, setValue(0) on a new instance still reaches persistInt(int).
		if (changed || !valueSet)
		{
			this.value = value;
			valueSet = true;
			persistInt(this.value);
			// The first call always persists but notifies only when the value differs from the
			// field. For example, a first setValue(0) on a new instance persists 0 without calling
			// notifyChanged.
			if (changed)
				notifyChanged();
		}
	}
	
	
	public int findIndexOfValue(int value)
	{
		if (entryValues != null)
		{
			// The scan runs from the end, so with duplicate values the last match wins. For
			// example, {1, 2, 1} with value 1 returns 2.
			for (int i = entryValues.length - 1; i >= 0; i--)
			{
				if (value == entryValues[i])
					return i;
			}
		}
		
		// Also returned when entryValues is null.
		return -1;
	}
	
	
	@Override public boolean callChangeListener(Object newValue)
	{
		// newValue is unboxed, so it must be a non-null Integer. Choosing the current value again
		// returns false without calling the listener.
		if (this.value ==(Integer) newValue)
			return false;
		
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
		
		CharSequence entry = getEntry();
		// A value with no matching label is formatted as an empty string. For example, "Mode: %s"
		// with no match gives "Mode: ".
		return String.format(summary.toString(), entry == null ? "" : entry);
	}
	
	
	// Carries the value across recreation only when the preference is not persistent, because
	// onSaveInstanceState returns the base state otherwise.
	private static class IntegerListSavedState extends Preference.BaseSavedState
	{
		public static final Creator<IntegerListSavedState> CREATOR = new Creator<IntegerListSavedState>()
		{
			@Override public IntegerListSavedState createFromParcel(Parcel in)
			{
				return new IntegerListSavedState(in);
			}
			
			@Override public IntegerListSavedState[] newArray(int size)
			{
				return new IntegerListSavedState[size];
			}
		};
		
		int value;
		
		
		/**
		 * Constructor called from {@link IntegerListPreference#onSaveInstanceState()}
		 */
		public IntegerListSavedState(Parcelable superState)
		{
			super(superState);
		}
		
		
		@Override public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			
			// Written after the base state, and the Parcel constructor below reads it back in the
			// same order.
			dest.writeInt(value);
		}
		
		
		/**
		 * Constructor called from {@link #CREATOR}
		 */
		IntegerListSavedState(Parcel in)
		{
			super(in);
			value = in.readInt();
		}
	}
}
