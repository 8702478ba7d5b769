/*
 * Spells a money amount as words in the language of the resources, then adds the currency code and
 * any minor-unit part as a fraction. format rounds the amount to whole minor units and splits it
 * into a major part and a minor part. It passes the major part to spell and joins the pieces with
 * join. The word tables are read from resources once, in the constructor, and the shared buffer
 * means one instance serves one caller at a time.
 */
package app.text;

import android.content.res.Resources;

import com.mayer.esale2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

public final class CurrencyWords {
	private String zeroWord;
	private String minusWord;
	private String[] units;
	private String[] ones;
	private String[] teens;
	private String[] tens;
	private String[] hundreds;
	private Currency currency;
	/**
	 * Every join call on this instance reuses this buffer and clears it before use.
	 */
	private StringBuilder buffer;
	
	public CurrencyWords(Resources resources, Currency currency) {
		if (resources == null)
			throw new IllegalArgumentException("Resources is null");
		if (currency == null)
			currency = Currency.getInstance(Locale.getDefault());
		
		buffer = new StringBuilder(120);
		this.currency = currency;
		zeroWord = resources.getString(R.string.numbers_0);
		minusWord = resources.getString(R.string.numbers_minus_sign);
		units = resources.getStringArray(R.array.numbers_units);
		ones = resources.getStringArray(R.array.numbers_1_9);
		teens = resources.getStringArray(R.array.numbers_10_19);
		tens = resources.getStringArray(R.array.numbers_10_90);
		hundreds = resources.getStringArray(R.array.numbers_100_900);
	}
	
	public String format(double amount) {
		if (Double.isNaN(amount) || Double.isInfinite(amount))
			return null;
		
		ArrayList<String> spelled = new ArrayList<String>(16);
		if (amount == 0) {
			spelled.add(zeroWord);
			spelled.add(currency.getCurrencyCode());
			return join(spelled);
		}
		
		if (amount < 0) {
			spelled.add(minusWord);
			amount = -amount;
		}
		
		long value;
		// With 2 fraction digits the scale is 100. A currency that reports -1 digits makes
		// Math.pow return 0.1, which truncates to 0, so the scale falls back to 1.
		int scale = (int)Math.pow(10, currency.getDefaultFractionDigits());
		if (scale == 0)
			scale = 1;
		// Adding 0.5 before truncating rounds half up. With scale 100, 12.345 gives 1235, so cents
		// is 35 and dollars is 12, and the output is the words for 12, the code, then "35/100".
		value = (long)(scale * amount + 0.5);
		long cents = value % scale;
		value /= scale;
		int dollars = (int)value;
		int iCents = (int)cents;
		
		if (dollars > 0) 
			spelled.addAll(spell(dollars));
		spelled.add(currency.getCurrencyCode());
		if (iCents > 0)
			spelled.add(iCents + "/" + scale);
		return join(spelled);
	}
	
	private ArrayList<String> spell(int value) {
		ArrayList<String> spelled = new ArrayList<String>(16);
		if (value == 0) {
			spelled.add(zeroWord);
			return spelled;
		}
		
		boolean negative = false;
		if (value < 0) {
			negative = true;
			value = -value;
		}
		
		// words are collected from the lowest digit upwards and reversed at the end
		int digit, power = 0, group = 0;
		String s;
		while (value > 0) {
			digit = value % 10;
			value /= 10;
			
			// At the start of each three-digit group the group word is added when this digit or
			// either of the two above it is non-zero. So an all-zero group, such as the thousands
			// of 1000005, gets no word.
			if (power == 0 && ((value % 100) != 0 || digit != 0))
				spelled.add(units[group]);
			
			if (power == 0 && value % 10 != 1)
				spelled.add(ones[digit]);
			
			// A tens digit of 1 makes a teen. For 215 the teen word at index 5 is added, the tens
			// digit is consumed, and power jumps to 2 so the 2 is read as hundreds.
			if (power == 0 && value % 10 == 1) {
				spelled.add(teens[digit]);
				value /= 10;
				power += 2;
				continue;
			}
			
			if (power == 1)
				spelled.add(tens[digit]);
			if (power == 2) {
				spelled.add(hundreds[digit]);
				group++;
				power = -1;
			}
			power++;
		}
		
		// Removes resource entries that are empty strings, so join leaves no double spaces.
		for (int i = spelled.size() - 1; i >= 0; i--) {
			s = spelled.get(i);
			if (s.isEmpty())
				spelled.remove(i);
		}
		
		if (negative)
			spelled.add(minusWord);
		Collections.reverse(spelled);
		return spelled;
	}
	
	private String join(ArrayList<String> parts) {
		buffer.setLength(0);
		for (String part : parts) {
			if (buffer.length() > 0)
				buffer.append(' ');
			buffer.append(part);
		}
		return buffer.toString();
	}
	
}
