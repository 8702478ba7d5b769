/*
 * Formats a field as a serial key: upper-case hexadecimal digits in groups of four joined by
 * dashes. beforeTextChanged notes when the user deletes a single dash. afterTextChanged then also
 * removes the digit next to it before rebuilding the text, because a dash deleted alone would
 * simply be reinserted.
 */
package app.text;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

public final class SerialKeyWatcher implements TextWatcher {
	private boolean updating;
	private boolean deleting;
	private boolean deleteBeforeCursor;
	private int cursorPosition;
	
	public SerialKeyWatcher() {
	}
	
	@Override
	public void afterTextChanged(Editable b) {
		if (updating)
			return;
		updating = true;
		
		char ch;
		int insertPosition, step, partCount;
		
		// The dash is already gone at this point. Backspace, with the cursor after the dash,
		// removes the digit before it, and forward delete removes the digit after it.
		if (deleting && cursorPosition > 0) {
			if (deleteBeforeCursor) {
				if (cursorPosition - 1 < b.length())
					b.delete(cursorPosition - 1, cursorPosition);
			} else {
				if (cursorPosition < b.length())
					b.delete(cursorPosition, cursorPosition + 1);
			}
		}
		
		for (int i = b.length() - 1; i >= 0; i--) {
			ch = b.charAt(i);
			if (ch >= '0' && ((ch <= '9') || ch >= 'A') && ((ch <= 'F') || ch >= 'a') && ch <= 'f')
				b.replace(i, i + 1, String.valueOf(Character.toUpperCase(ch)));
			else
				b.delete(i, i + 1);
		}
		
		step = 5;
		// A dash follows each full group of four, with at most four dashes. "ABCDEFGH" becomes
		// "ABCD-EFGH-", because the inserts at 4 and 9 each shift later positions by one.
		partCount = Math.min(b.length() / 4, 4);
		for (int i = 1; i <= partCount; i++) {
			insertPosition = step * i - 1;
			b.insert(insertPosition, "-");
		}
		
		updating = false;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (updating)
			return;
		
		int selectionStart = Selection.getSelectionStart(s);
		int selectionEnd = Selection.getSelectionEnd(s);
		
		if (s.length() > 1 && count == 1 && after == 0 && s.charAt(start) == '-' && selectionStart == selectionEnd) {
			deleting = true;
			cursorPosition = start;
			deleteBeforeCursor = selectionStart == start + 1;
		} else {
			deleting = false;
		}
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
}
