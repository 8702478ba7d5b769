/*
 * A dialog preference holding a single int, typed into an EditText and limited by optional min and
 * max attributes. setValue stores and persists the value; when the value changes it refreshes the
 * view and notifies dependents if shouldDisableDependents gives a different result. onBindEditText
 * prepares the dialog's field with signed number input, the hint, optional IME options, the range
 * watcher and an optional length limit. Instance state carries the value only when the preference
 * is not persistent.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mayer.esale2.R;

import app.text.RangeTextWatcher;

public class IntegerPreference extends DialogPreference
{
	private CharSequence hint;
	/**
	 * -1 means no length filter is installed.
	 */
	private int maxLength;
	/**
	 * 0 means the EditText keeps its own IME options.
	 */
	private int imeOptions;
	
	/**
	 * Holds 0 until setValue first runs. valueSet becomes true on that first call and stays true.
	 */
	private int value;
	private boolean valueSet;
	
	/**
	 * With no attributes set, min and max cover the whole int range, so the range is effectively
	 * unbounded.
	 */
	private int min;
	private int max;
	/**
	 * Built once from the resolved bounds and added to every EditText passed to onBindEditText.
	 */
	private RangeTextWatcher rangeWatcher;
	
	
	public IntegerPreference(Context context)
	{
		this(context, null);
	}
	
	public IntegerPreference(Context context, AttributeSet attrs)
	{
		// Uses the support-library editTextPreferenceStyle attribute and falls back to the
		// platform one.
		this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle, android.R.attr.editTextPreferenceStyle));
	}
	
	public IntegerPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}
	
	public IntegerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		
		initAttributes(context, attrs, defStyleAttr, defStyleRes);
	}
	
	
	@Override protected Object onGetDefaultValue(TypedArray array, int index)
	{
		// A missing XML default becomes 0.
		return array.getInteger(index, 0);
	}
	
	@Override protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// When restoring, the current field (0 unless already set) is the fallback if nothing has
		// been persisted.
		setValue(restoreValue
				? getPersistedInt(value)
				: (Integer) defaultValue);
	}
	
	@Override protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) // No need to save instance state since it's persistent.
			return superState;
		
		IntegerSavedState myState = new IntegerSavedState(superState);
		myState.value = getValue();
		return myState;
	}
	
	@Override protected void onRestoreInstanceState(Parcelable state)
	{
		// An exact class check, so any other state type is handed to the base class untouched.
		if (state == null || !state.getClass().equals(IntegerSavedState.class))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		
		IntegerSavedState savedState = (IntegerSavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setValue(savedState.value);
	}
	
	
	public int getMin()
	{
		return min;
	}
	
	public int getValue()
	{
		return value;
	}
	
	public void setValue(int value)
	{
		// Always persist/notify the first time.
		boolean changed = this.value != value;
		if (changed || !valueSet)
		{
			// shouldDisableDependents() is sampled before and after the change. notifyDependencyChange is called only when the two
			// results differ.
			boolean wasBlocking = shouldDisableDependents();
			this.value = value;
			valueSet   = true;
			persistInt(this.value);
			// On a first call with an unchanged value, only persistInt runs, and neither
			// notification is sent.
			if (changed)
			{
				boolean isBlocking = shouldDisableDependents();
				if (isBlocking != wasBlocking)
					notifyDependencyChange(isBlocking);
				notifyChanged();
			}
		}
	}
	
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		TypedArray array = null;
		try
		{
			array       = context.obtainStyledAttributes(attrs, R.styleable.IntegerPreference, defStyleAttr, defStyleRes);
			hint        = array.getText(0);
			// A default of -1 leaves the text length unlimited.
			maxLength   = array.getInt(1, -1);
			imeOptions  = array.getInt(2, 0);
			
			// The minimum is read from attribute 4 and the maximum from attribute 3. A missing
			// bound falls back to the int extreme on its side.
			min         = array.getInteger(4, Integer.MIN_VALUE);
			max         = array.getInteger(3, Integer.MAX_VALUE);
		}
		finally
		{
			if (array != null)
				array.recycle();
		}
		
		// Created after the attributes are read, so it receives the final min and max.
		rangeWatcher = new RangeTextWatcher(min, max);
	}
	
	void onBindEditText(EditText editText)
	{
		// IME options are applied only when set, so the EditText otherwise keeps what it already
		// has.
		if (imeOptions != 0)
			editText.setImeOptions(imeOptions);
		// The signed flag allows a leading minus sign, so negative values within the bounds can be
		// typed.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		editText.setHint(hint);
		
		// Add a text watcher to limit range of inserted numbers.
		editText.addTextChangedListener(rangeWatcher);
		
		// setFilters replaces any filters already on the EditText. A maxLength of 0 still installs
		// a filter, and that filter accepts no characters.
		if (maxLength >= 0)
			editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
	}
	
	@Override public boolean callChangeListener(Object newValue)
	{
		// newValue is unboxed, so it must be a non-null Integer. An equal value returns false
		// without calling the listener.
		if (value == (Integer) newValue)
		{
			return false;
		}
		
		return super.callChangeListener(newValue);
	}
	
	/**
	 * Returns the summary of this EditTextPreference. If the summary has a
	 * {@linkplain java.lang.String#format String formatting} marker in it (i.e. "%s" or "%1$s"), then the text
	 * of the EditText widget will be substituted into it. If the summary is null no summary will be provided.
	 */
	@Override public CharSequence getSummary()
	{
		final CharSequence summary = super.getSummary();
		if (summary == null)
			return null;
		
		// The int itself is the format argument, so the summary may use %d or %s. For example, "%d
		// items" with value 3 gives "3 items".
		return String.format(summary.toString(), getValue());
	}
	
	
	private static class IntegerSavedState extends Preference.BaseSavedState
	{
		public static final Creator<IntegerSavedState> CREATOR = new Creator<IntegerSavedState>()
		{
			public IntegerSavedState createFromParcel(Parcel in)
			{
				return new IntegerSavedState(in);
			}
			
			public IntegerSavedState[] newArray(int size)
			{
				return new IntegerSavedState[size];
			}
		};
		
		int value;
		
		
		/**
		 * Constructor called from {@link IntegerPreference#onSaveInstanceState()}
		 */
		public IntegerSavedState(Parcelable superState)
		{
			super(superState);
		}
		
		
		@Override public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			
			// Written after the base state, matching the read order in the Parcel constructor.
			dest.writeInt(value);
		}
		
		
		/**
		 * Constructor called from {@link #CREATOR}
		 */
		IntegerSavedState(Parcel in)
		{
			super(in);
			value = in.readInt();
		}
	}
}
