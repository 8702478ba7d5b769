package app.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Removes the given characters from the text as it is typed or pasted.
 */
public final class TextCleaner implements TextWatcher {
	private final String chars;
	
	public TextCleaner(String chars) {
		this.chars = chars;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		clean(s, chars);
	}
	
	/**
	 * Deletes every character of chars from the editable in place. Null chars remove nothing.
	 * Each delete may run a watcher that cleans the rest first, so the index is kept within the
	 * shortened text.
	 */
	public static void clean(Editable s, CharSequence chars) {
		if (chars == null)
			return;
		for (int i = s.length() - 1; i >= 0; i = Math.min(i, s.length()) - 1) {
			if (indexOf(chars, s.charAt(i)) >= 0)
				s.delete(i, i + 1);
		}
	}
	
	private static int indexOf(CharSequence chars, char c) {
		for (int i = 0; i < chars.length(); i++) {
			if (chars.charAt(i) == c)
				return i;
		}
		return -1;
	}
}
