/*
 * Text watcher that keeps a numeric field within minValue and maxValue. After each change it
 * parses the text and, if the number is out of range, replaces it with the nearer bound or clears
 * the field. Whether a bound is written with a fraction, and whether the field takes a sign, is
 * read from a DigitsKeyListener among the field's input filters.
 */
package app.text;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;

import app.util.ConversionUtils;

public final class RangeTextWatcher implements TextWatcher {
	private boolean updating;
	private double minValue;
	private double maxValue;
	
	public RangeTextWatcher(double maxValue) {
		this(0.0, maxValue);
	}
	
	public RangeTextWatcher(double minValue, double maxValue) {
		setRange(minValue, maxValue);
	}
	
	public void setRange(double minValue, double maxValue) {
		if (minValue > maxValue)
			throw new IllegalArgumentException("Min value is greater then max value");
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	@Override
	public void afterTextChanged(Editable b) {
		// Rewriting the text inside clampToRange fires this callback again, and the flag stops
		// that nested call.
		if (updating)
			return;
		updating = true;
		clampToRange(b);
		updating = false;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	public void clampToRange(Editable b) {
		if (TextUtils.isEmpty(b))
			return;
		
		// Empty or unparseable text is left for the user to finish.
		double value = ConversionUtils.parseDoubleOrDefault(b, Double.NaN);
		if (Double.isNaN(value))
			return;
		
		if (value <= maxValue && value >= minValue)
			return;
		
		boolean fraction = false;
		boolean negative = false;
		
		DigitsKeyListener keyListener = null;
		InputFilter filters[] = b.getFilters();
		for (InputFilter filter : filters) {
			if (filter instanceof DigitsKeyListener) {
				keyListener = (DigitsKeyListener)filter;
				break;
			}
		}
		// Without such a filter both flags stay false, so a bound is written as an integer and a
		// negative bound clears the field.
		if (keyListener != null) {
			int inputType = keyListener.getInputType();
			fraction = (inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
			negative = (inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
		}
		
		if (value > maxValue) {
			if (maxValue < 0 && !negative) {
				b.clear();
				return;
			}
			// With max 100, typing 150 gives "100", or "100.0" when decimals are allowed. A
			// negative max that the field cannot show clears the field instead.
			b.replace(0, b.length(), fraction ? Double.toString(maxValue) : Integer.toString((int)maxValue));
			return;
		}
		
		if (value < minValue) {
			if (minValue < 0 && !negative) {
				b.clear();
				return;
			}
			b.replace(0, b.length(), fraction ? Double.toString(minValue) : Integer.toString((int)minValue));
			return;
		}
	}
	
}
