/*
 * Numeric key listener that also accepts letters, space and comma, and turns them into phone
 * keypad digits before the inherited digit filtering runs. getInstance caches one listener for
 * each sign/decimal combination.
 */
package app.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;

public final class KeypadKeyListener extends DigitsKeyListener {
	private static KeypadKeyListener[] instances = new KeypadKeyListener[4];
	
	private char[] acceptedChars;
	
	public KeypadKeyListener(boolean sign, boolean decimal) {
		super(sign, decimal);
		
		char[] parentChars = super.getAcceptedChars();
		int len = parentChars.length;
		// Makes room for the 54 extra characters of abc after the parent's digits, so those keys
		// count as accepted input.
		acceptedChars = new char[len + 54];
		System.arraycopy(parentChars, 0, acceptedChars, 0, len);
		
		final String abc = " ,abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		abc.getChars(0, abc.length(), acceptedChars, len);
	}
	
	/**
	 * Maps letters to the digits of a phone keypad.
	 */
	private CharSequence convertLetters(CharSequence source, int start, int end) {
		final String abc = " ,abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Same length as abc and read index by index: ' ' gives 0, ',' gives 1, and 'b' at index 3
		// gives 2.
		final String digits = "012223334445556667777888999922233344455566677778889999";
		
		if (end < start)
			return source;
		
		boolean hasLetters  = false;		
		for (int i = start; i < end; i++) {
			if (abc.indexOf(source.charAt(i)) != -1) {
				hasLetters  = true;
				break;
			}
		}
		if (!hasLetters)
			return source;
		
		char[] dest = new char[end - start];		
		for (int i = start; i < end; i++) {
			int index = abc.indexOf(source.charAt(i));
			dest[i - start] = index != -1 ? digits.charAt(index) : source.charAt(i);
		}
		
		// A new string replaces the source, so the spans over the typed range are copied across to
		// keep them.
		String result = new String(dest);
		if (source instanceof Spanned) {
			SpannableString sp = new SpannableString(result);
			TextUtils.copySpansFrom((Spanned)source, start, end, null, sp, 0);
			return sp;
		}
		return result;
	}
	
	public static KeypadKeyListener getInstance(final boolean sign, final boolean decimal) {
		// Bit 0 stands for sign and bit 1 for decimal, so sign-only uses slot 1 and both use slot
		// 3.
		int index = 0;
		if (sign)
			index |= 1;
		if (decimal)
			index |= 2;
		
		if (instances[index] != null) {
			return instances[index];
		}
		
		instances[index] = new KeypadKeyListener(sign, decimal);
		return instances[index];
	}
	
	/**
	 * @see android.text.method.NumberKeyListener#filter(java.lang.CharSequence, int, int,
	 * android.text.Spanned, int, int)
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence converted = convertLetters(source, start, end);
		// An unchanged source keeps the caller's start and end. A converted one holds only the
		// typed range, so it is filtered from 0 to its length.
		boolean same = converted == source;
		CharSequence filtered = super.filter(converted, same ? start : 0, same ? end : converted.length(), dest, dstart, dend);
		// A null from the parent means accept, but the typed letters must still be swapped for
		// digits, so the converted text is returned.
		return filtered != null ? filtered : converted;
	}
	
	/**
	 * @see android.text.method.NumberKeyListener#getAcceptedChars()
	 */
	@Override
	protected char[] getAcceptedChars() {
		return acceptedChars;
	}
	
}
