/*
 * A dialog preference that holds one string, with settings from XML for the dialog's text field:
 * hint, input type, length limit and IME options. setText stores and persists the value and
 * notifies dependent preferences and the view. The summary is treated as a format pattern filled
 * with the text, or with asterisks for password input types. configureEditText and the password
 * checks are package-level hooks for the dialog that edits this preference, and a non-persistent
 * preference keeps its text across recreation in a saved-state parcel.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mayer.esale2.R;

public class StringPreference extends DialogPreference {
    private CharSequence hint;
    /**
     * TYPE_NULL means the EditText keeps its own input type.
     */
    private int inputType;
    /**
     * -1 means no length filter is installed.
     */
    private int maxLength;
    private String text;
    /**
     * IME_NULL means the EditText keeps its own IME options.
     */
    private int imeOptions;
    /**
     * Lets the first setText persist even when the value equals the current one, e.g. null on
     * first load.
     */
    private boolean hasBeenSet;

    public StringPreference(Context context) {
        this(context, null);
    }

    @Override
    public boolean callChangeListener(final Object value) {
        // Unchanged text is refused before any listener runs, so saving the same text writes
        // nothing; the value must be a String or null, or the cast throws.
        return !TextUtils.equals(text, (String) value) && super.callChangeListener(value);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = null;
        try {
            // Indices 0 to 3 are read as hint, maxLength, inputType and imeOptions, and must match
            // the attribute order of the StringPreference styleable.
            a = context.obtainStyledAttributes(attrs, R.styleable.StringPreference, defStyleAttr, defStyleRes);
            hint = a.getText(0);
            inputType = a.getInt(2, EditorInfo.TYPE_NULL);
            maxLength = a.getInt(1, -1);
            imeOptions = a.getInt(3, EditorInfo.IME_NULL);
        } finally {
            // The null check covers obtainStyledAttributes throwing before a is assigned.
            if (a != null)
                a.recycle();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current text is the fallback if nothing is stored; otherwise the XML
        // default is applied and then persisted by setText.
        setText(restorePersistedValue ? getPersistedString(text) : (String) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact class match is unwrapped; any other state goes to the superclass as it is.
        if ((state != null) && (state.getClass().equals(StringPreferenceSavedState.class))) {
            StringPreferenceSavedState myState = (StringPreferenceSavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            setText(myState.value);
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
        // A non-persistent preference would lose its text on recreation, so the text is wrapped
        // with the parent state.
        final StringPreferenceSavedState myState = new StringPreferenceSavedState(superState);
        myState.value = getText();
        return myState;
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence summary = super.getSummary();
        // With no summary there is no pattern to fill, so the text is not shown.
        if (summary == null) {
            return null;
        }

        String text = isPasswordInput() ? maskedText() : getText();
        if (text == null) {
            text = "";
        }

        // For a summary "Name: %s" and text "abc" the result is "Name: abc"; a summary with no
        // specifier shows unchanged, and a literal percent sign must be written as %%.
        return String.format(summary.toString(), text);
    }

    private String maskedText() {
        final int length;
        CharSequence text = getText();
        if (text != null) {
            length = text.length();
        } else {
            length = 0;
        }
        // Null or empty text gives null, which getSummary turns into an empty string.
        if (length <= 0) {
            return null;
        }

        // One asterisk per character, e.g. "abcd" becomes "****", so only the length shows.
        final char[] mask = new char[length];
        for (int i = 0; i < length; i++) {
            mask[i] = '*';
        }

        return new String(mask);
    }

    public void setText(String text) {
        final boolean changed = !TextUtils.equals(this.text, text);
        if (changed || !hasBeenSet) {
            // The disable state is taken before the field changes so that a flip, e.g. from empty
            // to non-empty text, can be announced to dependents.
            boolean lastDisableState = shouldDisableDependents();
            this.text = text;
            hasBeenSet = true;
            persistString(text);
            if (changed) {
                boolean newDisableState = shouldDisableDependents();
                if (newDisableState != lastDisableState) {
                    notifyDependencyChange(newDisableState);
                }
                // Refreshes the row on screen, including the summary built from the text.
                notifyChanged();
            }
        }
    }

    public String getText() {
        return text;
    }

    public StringPreference(Context context, AttributeSet attrs) {
        // Uses the support library's edit-text preference style when the theme defines it,
        // otherwise the platform one.
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle,
                android.R.attr.editTextPreferenceStyle));
    }

    public StringPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StringPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Called by the dialog while it binds its EditText; settings left at their defaults keep the
     * field's own values.
     */
    void configureEditText(final EditText editText) {
        if (imeOptions != EditorInfo.IME_NULL) {
            editText.setImeOptions(imeOptions);
        }
        if (inputType != EditorInfo.TYPE_NULL) {
            editText.setInputType(inputType);
        }
        editText.setHint(hint);

        if (isVisiblePasswordInput()) {
            // TextView draws password input types in a monospace face; this resets a
            // visible-password field to the default face.
            editText.setTypeface(Typeface.DEFAULT);
        }

        if (maxLength >= 0) {
            // Replaces any filters from the layout, e.g. maxLength 10 blocks input beyond ten
            // characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }

    boolean isPasswordInput() {
        // Only the class and variation bits are compared, so flags such as
        // TYPE_TEXT_FLAG_NO_SUGGESTIONS do not affect the result.
        final int input = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return input == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                input == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
                input == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    boolean isVisiblePasswordInput() {
        final int input = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return input == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

    @Override
    public boolean shouldDisableDependents() {
        // Null or empty text disables dependents, in addition to the superclass rule.
        return TextUtils.isEmpty(text) || super.shouldDisableDependents();
    }

    private static class StringPreferenceSavedState extends Preference.BaseSavedState {
        public static final Creator<StringPreferenceSavedState> CREATOR =
                new Creator<StringPreferenceSavedState>() {
                    public StringPreferenceSavedState createFromParcel(Parcel in) {
                        return new StringPreferenceSavedState(in);
                    }

                    public StringPreferenceSavedState[] newArray(int size) {
                        return new StringPreferenceSavedState[size];
                    }
                };
        /**
         * Text carried across recreation; it may be null.
         */
        String value;

        public StringPreferenceSavedState(Parcelable superState) {
            super(superState);
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The write order must match the read in the Parcel constructor.
            dest.writeString(value);
        }

        StringPreferenceSavedState(Parcel in) {
            super(in);
            value = in.readString();
        }
    }
}
