/*
 * Checks amounts in words produced by CurrencyWords from the app resources and a
 * java.util.Currency. The expected output spells the whole part in words, followed by the ISO code
 * and, when the fraction is not zero, the cents as "nn/100"; negatives start with "minus" and NaN
 * gives null.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.res.Resources;

import java.util.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Amounts in words, as printed on invoices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CurrencyWordsTest {

    private CurrencyWords words(String currency) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        return new CurrencyWords(resources, Currency.getInstance(currency));
    }

    @Test
    public void spellsGroupsTeensAndCents() {
        CurrencyWords pln = words("PLN");
        // 1234.56 splits into the thousands group "one thousand", the remainder "two hundred
        // thirty four", and the cents 56 written as "56/100".
        assertEquals("one thousand two hundred thirty four PLN 56/100", pln.format(1234.56));
        assertEquals("two hundred fifteen PLN", pln.format(215));
        assertEquals("one thousand ten PLN", pln.format(1010));
        assertEquals("one million PLN", pln.format(1000000));
        // A zero whole part with cents leaves out the words entirely, unlike a plain zero, which
        // gives "zero PLN".
        assertEquals("PLN 50/100", pln.format(0.5));
    }

    @Test
    public void handlesSignZeroRoundingAndCurrencyScale() {
        CurrencyWords pln = words("PLN");
        assertEquals("minus five PLN", pln.format(-5));
        assertEquals("zero PLN", pln.format(0));
        // PLN has two fraction digits, so 3.456 rounds to 3.46 and the cents read 46/100.
        assertEquals("three PLN 46/100", pln.format(3.456));
        assertNull(pln.format(Double.NaN));
        // Yen has no fraction digits, so the amount is rounded to whole units.
        assertEquals("thirteen JPY", words("JPY").format(12.6));
    }
}
