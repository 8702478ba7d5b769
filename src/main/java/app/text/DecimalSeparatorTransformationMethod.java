/*
 * Shows each '.' in the stored text as the decimal separator of the given locale without changing
 * the stored text, so a German locale displays "1.5" as "1,5".
 */
package app.text;

import android.text.method.ReplacementTransformationMethod;
import android.view.View;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

public final class DecimalSeparatorTransformationMethod extends ReplacementTransformationMethod {
	private static final char[] originalSeparator = { '.' };
	
	private char[] replacementSeparator;
	private boolean needsReplacement;
	
	public DecimalSeparatorTransformationMethod(Locale locale) {
		if (locale == null)
			locale = Locale.getDefault();
		
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(locale);
		replacementSeparator = new char[1];
		replacementSeparator[0] = otherSymbols.getDecimalSeparator();
		// True only when the locale's separator differs from '.'. Otherwise getTransformation
		// returns the text untouched and no replacement is done.
		needsReplacement = !Arrays.equals(originalSeparator, replacementSeparator);
	}
		
	@Override
	protected char[] getOriginal() {
		return originalSeparator;
	}

	@Override
	protected char[] getReplacement() {
		return replacementSeparator;
	}

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		if (!needsReplacement)
			return source;
		return super.getTransformation(source, view);
	}

}
