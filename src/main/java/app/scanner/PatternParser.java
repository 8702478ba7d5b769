package app.scanner;

import android.content.Context;
import android.os.Bundle;

import content.ProfileSettings;

import java.util.Set;

/**
 * Barcode data parsing using given patterns<br />
 * Supported characters are:
 * <ul>
 * <li><code>X</code> - Ignored character, use as placeholder</li>
 * <li>Any other character must be exactly equal to the character found in input</li>
 * <li><code>B</code> - place read character into PLU</li>
 * <li><code>I</code> - place read character into integer part of quantity, only digits are allowed</li>
 * <li><code>i</code> - place read character into fractional part of quantity, only digits are allowed</li>
 * <li><code>W</code> - place read character into integer part of value, only digits are allowed</li>
 * <li><code>w</code> - place read character into fractional part of value, only digits are allowed</li>
 * </ul>
 */
final class PatternParser {
	private StringBuilder[] buffers;
	private Set<String> patterns;
	private boolean skipUnmatched;

	public PatternParser(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context is null");
		
		ProfileSettings profile = new ProfileSettings(context);		
		this.patterns = profile.getBarcodeMetaPatterns();
		this.skipUnmatched = profile.isBarcodeMetaInclusive();
		
		// Preallocate buffers
		this.buffers = new StringBuilder[5];
		this.buffers[0] = new StringBuilder(14); // PLU
		this.buffers[1] = new StringBuilder(6); // quantity integer part
		this.buffers[2] = new StringBuilder(3); // quantity fractional part
		this.buffers[3] = new StringBuilder(6); // value integer part
		this.buffers[4] = new StringBuilder(2); // value fractional part
	}
	
	private boolean matches(String text, String pattern) {
		if (text == null || pattern == null)
			return false;	
		if (text.length() != pattern.length())
			return false;
		
		int limit = pattern.length();
		for (int i = 0; i < limit; i++) {
			char input = text.charAt(i);
			char test = pattern.charAt(i);
			
			switch (test) {
			case 'B':
				// Any character is accepted
				break;
				
			case 'I':
			case 'i':
			case 'w':
			case 'W':
				// For these characters we require digit input
				if (input < '0' || input > '9')
					return false;
				break;
				
			case 'X':
				// Skip this character
				break;
				
			default:
				if (test != input)
					return false;
			}
		}
		
		return true;
	}

	public Bundle parse(String input) {
		if (input == null || input.length() == 0)
			return null;
		if (this.patterns == null || this.patterns.size() == 0)
			return null;
		
		for (String pattern: this.patterns) {
			if (matches(input, pattern))
				return extract(input, pattern);
		}
		
		return null;
	}

	private Bundle extract(String input, String pattern) {
		if (input == null || pattern == null)
			return null;
		if (input.length() != pattern.length())
			return null;
		
		// Clean up buffers and advance to extraction
		for (StringBuilder buffer: this.buffers)
			buffer.setLength(0);
		
		char c;
		int limit = pattern.length();
		for (int i = 0; i < limit; i++) {
			c = input.charAt(i);
			switch (pattern.charAt(i)) {
			case 'B': // PLU
				this.buffers[0].append(c);
				break;
				
			case 'I': // Quantity integer part
				this.buffers[1].append(c);
				break;
				
			case 'i': // Quantity fractional part
				this.buffers[2].append(c);
				break;
				
			case 'W': // Value integer part
				this.buffers[3].append(c);
				break;
				
			case 'w': // Value fractional part
				this.buffers[4].append(c);
				break;
				
			case 'X': // Skip
				break;
				
			default: // Treat unknown character as skipped, or as part of PLU
				if (this.skipUnmatched)
					this.buffers[0].append(c);					
			}			
		}
		
		// Check if we found valid PLU
		if (this.buffers[0].length() == 0)
			return null;
		
		// Got data - pack it for result
		Bundle bundle = new Bundle(2);
		bundle.putString("plu", this.buffers[0].toString());
		if (this.buffers[1].length() > 0 || this.buffers[2].length() > 0) {
			bundle.putDouble("quantity", toDecimal(
					this.buffers[1], this.buffers[2]));
		}
		if (this.buffers[3].length() > 0 || this.buffers[4].length() > 0) {
			bundle.putDouble("value", toDecimal(
					this.buffers[3], this.buffers[4]));
		}
		return bundle;
	}
	
	private static double toDecimal(StringBuilder int_part, StringBuilder frac_part) {
		if (int_part.length() == 0)
			int_part.append('0');
		if (frac_part.length() == 0)
			frac_part.append('0');
		
		return Double.valueOf(int_part + "." + frac_part);
	}
}
