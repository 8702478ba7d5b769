/*
 * Input filter that accepts text only if the result has at most one '.' and no more than precision
 * digits after it. A precision of 0 forbids the '.' entirely.
 */
package app.text;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public final class DecimalDigitsFilter implements InputFilter {
	
	public static final DecimalDigitsFilter ONE_PLACE = new DecimalDigitsFilter(1);
	public static final DecimalDigitsFilter TWO_PLACES = new DecimalDigitsFilter(2);
	public static final DecimalDigitsFilter THREE_PLACES = new DecimalDigitsFilter(3);
	
	private int precision;
	
	public DecimalDigitsFilter(int precision) {
		if (precision < 0)
			throw new IllegalArgumentException("Precision must be greater then or equal to zero");
		this.precision = precision;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {		
		if (end < start)
			return null;
		
		// Builds the text as it would be after the edit, so pasted text and insertions in mid-text
		// are checked too.
		CharSequence inputText = TextUtils.concat(dest.subSequence(0, dstart), 
				source.subSequence(start, end), dest.subSequence(dend, dest.length()));
		int index = TextUtils.indexOf(inputText, '.');
		if (index < 0)
			return null;
		
		boolean valid = true;
		if (TextUtils.indexOf(inputText, '.', index + 1) >= 0) {
			valid = false;
		} else if (precision > 0) {
			int decimalDigits = inputText.length() - index - 1;
			valid = decimalDigits <= precision;
		} else {
			valid = false;
		}
		// Returning the replaced range of dest keeps the old text and cancels the edit. With
		// precision 2, "1.23" passes and "1.234" is refused.
		return valid ? null : dest.subSequence(dstart, dend);
	}
	
}
