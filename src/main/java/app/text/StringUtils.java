/*
 * Static string helpers that tolerate null: comparing, trimming a given character from either end,
 * capitalizing, padding, concatenating, joining a range of an array and cutting a string into
 * fixed-size pieces. Most of them return null for a null string instead of throwing, and size and
 * index arguments are checked before that.
 */
package app.text;

import java.util.Locale;

public final class StringUtils {

	public static boolean equalsNullable(String s1, String s2, boolean ignoreCase) {
		// Two nulls count as equal, and a null never equals a non-null.
		return s1 != null ? (ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2)) : (s2 == null);
	}
	
	public static String removeTrailing(String str, char ch) {
		if (str == null)
			return null;
		
		// A string made only of ch, or an empty string, comes back as "".
		for (int i = (str.length() - 1); i >= 0; i--)
			if (str.charAt(i) != ch)
				return str.substring(0, i + 1);
		return "";
	}
	
	public static String removeLeading(String str, char ch) {
		if (str == null)
			return null;
		
		int len = str.length();
		for (int i = 0; i < len; i++)
			if (str.charAt(i) != ch)
				return str.substring(i);
		return "";
	}
	
	public static String strip(String str, char ch) {
		return removeTrailing(removeLeading(str, ch), ch);
	}
	
	public static String capitalize(String str) {
		if (str == null)
			return null;
		
		int length = str.length();
		if (length == 0)
			return "";
		
		if (length == 1)
			return Character.toString(Character.toTitleCase(str.charAt(0)));
		
		StringBuilder buffer = new StringBuilder(length);
		buffer.append(Character.toTitleCase(str.charAt(0)));
		// Only the first character is title-cased and the rest is lowered in the default locale,
		// so "hELLO" becomes "Hello".
		buffer.append(str.substring(1).toLowerCase(Locale.getDefault()));
		return buffer.toString();
	}
	
	public static String leftPad(String str, int size) {
		return leftPad(str, size, ' ');
	}
	
	public static String leftPad(String str, int size, char padChar) {
		if (size < 0)
			throw new IllegalArgumentException("Size must be greater then or equal to zero");
		if (str == null)
			return null;
		
		int length = str.length();
		if (length >= size)
			return str;
		
		// Pads only up to size and never truncates. ("7", 3, '0') gives "007", and a string
		// already 3 or longer is returned as is.
		char[] text = new char[size - length];
		for (int i = 0; i < text.length; i++)
			text[i] = padChar;
		return String.valueOf(text).concat(str);
	}
	
	public static String rightPad(String str, int size) {
		return rightPad(str, size, ' ');
	}
	
	public static String rightPad(String str, int size, char padChar) {
		if (size < 0)
			throw new IllegalArgumentException("Size must be greater then or equal to zero");
		if (str == null)
			return null;
		
		int length = str.length();
		if (length >= size)
			return str;
		
		char[] text = new char[size - length];
		for (int i = 0; i < text.length; i++)
			text[i] = padChar;
		// The same padding, placed after the string instead of before it.
		return str.concat(String.valueOf(text));
	}
	
	public static String concat2(String... strs) {
		if (strs == null)
			return null;
		if (strs.length == 0)
			return "";
		
		StringBuilder text = new StringBuilder(60);
		// Null elements are skipped instead of being appended as "null".
		for (String s : strs)
			if (s != null)
				text.append(s);
		return text.toString();
	}
	
	public static String join(String[] strs, String separator) {
		return join(strs, separator, 0, strs.length);
	}
	
	public static String join(String[] strs, String separator, int startIndex, int count) {
		if (strs == null)
			throw new IllegalArgumentException("Array is null");
		if (startIndex < 0)
			throw new IllegalArgumentException("Index must be greater then or equal to zero");
		if (count < 0)
			throw new IllegalArgumentException("Count must be greater then or equal to zero");
		
		int len = strs.length;
		// Last index taken. With 3 elements, start 1 and count 2 end at index 2, while count 3
		// would reach 3 and throw.
		int endIndex = startIndex + count - 1;
		if (startIndex > len || endIndex >= len)
			throw new ArrayIndexOutOfBoundsException(startIndex);
		// A zero count passes the bounds check even when startIndex equals the length, and returns
		// "".
		if (count == 0 || len == 0)
			return "";
		if (count == 1)
			return strs[startIndex];
		
		StringBuilder text = new StringBuilder(60);
		for (int i = startIndex; i <= endIndex; i++) {
			text.append(strs[i]);
			if (i != endIndex)
				text.append(separator);
		}
		return text.toString();
	}
	
	public static String[] split(final String s, int size) {
		if (size < 1)
			throw new IllegalArgumentException("Size must be greater then zero");
		if (s == null)
			return null;
		
		int length = s.length();
		if (length <= size)
			return new String[] { s };
		
		// Ceiling of length divided by size: "abcdefg" with size 3 gives 3 pieces, "abc", "def"
		// and "g".
		int count = (length + size - 1) / size;
		String[] text = new String[count];
		
		int start = 0, end;
		for (int i = 0; i < count; i++) {
			end = start + size;
			text[i] = s.substring(start, Math.min(length, end));
			start = end;
		}
		return text;
	}
	
}
