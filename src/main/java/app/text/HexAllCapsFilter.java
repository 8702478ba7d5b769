/*
 * Rejects the whole edit if any inserted character is not a hexadecimal digit. Accepted input is
 * then upper-cased by the inherited AllCaps filter.
 */
package app.text;

import android.text.InputFilter;
import android.text.Spanned;

public final class HexAllCapsFilter extends InputFilter.AllCaps {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
				continue;
			return dest.subSequence(dstart, dend);
		}
		return super.filter(source, start, end, dest, dstart, dend);
	}

}
