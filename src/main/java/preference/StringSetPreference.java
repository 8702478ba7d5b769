/*
 * A dialog preference that holds a set of strings, with entry labels and entry values from XML for
 * its dialog to show. The set is stored as one comma-joined string and split back into a set on
 * load, dropping whitespace around each comma. setValues copies the given set into the single set
 * this preference owns, persists it and refreshes the view. A non-persistent preference keeps its
 * set across recreation in a saved-state parcel.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.mayer.esale2.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StringSetPreference extends DialogPreference {

    /**
     * Created in the constructor and never reassigned; getValues returns this same instance, so a
     * caller that changes it changes the preference.
     */
    private Set<String> values;
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    /**
     * Lets the first setValues persist even when the new set equals the current one, e.g. an empty
     * default.
     */
    private boolean hasBeenSet;

    public StringSetPreference(Context context) {
        this(context, null);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Index 0 is read as the entries and index 1 as the entry values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StringSetPreference, defStyleAttr, defStyleRes);
        try {
            entries = a.getTextArray(0);
            entryValues = a.getTextArray(1);
        } finally {
            a.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current set, which starts empty, is the fallback if nothing is
        // stored; otherwise the set built by onGetDefaultValue is applied.
        setValues(restorePersistedValue ? getPersistedValues(values) : (Set<String>) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing array gives an empty set, and duplicates collapse, e.g. {a, b, a} gives {a,
        // b}.
        final CharSequence[] defaultValues = a.getTextArray(index);

        final int valueCount = (defaultValues != null) ? defaultValues.length : 0;
        Set<String> values = new HashSet<>(valueCount);
        for (int i = 0; i < valueCount; i++) {
            values.add(defaultValues[i].toString());
        }

        return values;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact class match is unwrapped; any other state goes to the superclass as it is.
        if ((state != null) && (state.getClass().equals(StringSetPreferenceSavedState.class))) {
            StringSetPreferenceSavedState myState = (StringSetPreferenceSavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setValues(myState.values);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }
        final StringSetPreferenceSavedState myState = new StringSetPreferenceSavedState(superState);
        // Holds the live set; its contents are copied only when the state is written to a parcel.
        myState.values = getValues();
        return myState;
    }

    public void setValues(Set<String> values) {
        // Set equality ignores order, so {a, b} and {b, a} count as unchanged.
        final boolean changed = !this.values.equals(values);
        if (changed || !hasBeenSet) {
            // Clearing and refilling keeps the one owned instance instead of holding on to the
            // caller's set.
            this.values.clear();
            this.values.addAll(values);
            hasBeenSet = true;
            persistValues(values);
            if (changed) {
                notifyChanged();
            }
        }
    }

    private boolean persistValues(Set<String> values) {
        if (shouldPersist()) {
            // Skips the write when storage already holds an equal set.
            if (values.equals(getPersistedValues(null))) {
                return true;
            }

            // persist the values as a single comma separated string
            StringBuilder sb = new StringBuilder();
            // Joins in the set's iteration order, e.g. {a, b} may be stored as "a,b" or "b,a"; the
            // order is lost on load in any case.
            for (String value : values) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(value);
            }

            return persistString(sb.toString());
        }
        // false means nothing was written because the preference does not persist.
        return false;
    }

    private Set<String> getPersistedValues(Set<String> defaultValue) {
        if (!shouldPersist())
            return defaultValue;

        final String persistedString = getPersistedString(null);
        // Nothing stored yet returns the caller's default unchanged.
        if (persistedString == null)
            return defaultValue;

        Set<String> strings = new HashSet<>();
        // An empty stored string gives an empty set rather than one empty element; "a , b" splits
        // to {a, b}.
        if (!persistedString.isEmpty())
            Collections.addAll(strings, persistedString.split("\\s*[,]\\s*")); //split by comma, dropping surrounding whitespace

        return strings;
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public Set<String> getValues() {
        return values;
    }

    public StringSetPreference(Context context, AttributeSet attrs) {
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public StringSetPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StringSetPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        values = new HashSet<>();

        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private static class StringSetPreferenceSavedState extends Preference.BaseSavedState {
        public static final Creator<StringSetPreferenceSavedState> CREATOR =
                new Creator<StringSetPreferenceSavedState>() {
                    public StringSetPreferenceSavedState createFromParcel(Parcel in) {
                        return new StringSetPreferenceSavedState(in);
                    }

                    public StringSetPreferenceSavedState[] newArray(int size) {
                        return new StringSetPreferenceSavedState[size];
                    }
                };
        Set<String> values;

        public StringSetPreferenceSavedState(Parcelable superState) {
            super(superState);
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written as a string array; the Parcel constructor reads it back into a new HashSet.
            dest.writeStringArray(values.toArray(new String[values.size()]));
        }

        StringSetPreferenceSavedState(Parcel in) {
            super(in);
            values = new HashSet<>();
            Collections.addAll(values, in.createStringArray());
        }
    }
}
