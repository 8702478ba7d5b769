package app.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Money rounding, markups and discounts behind every document line.
 */
public class MoneyMathTest {

    private static void assertMoney(String expected, BigDecimal actual) {
        assertEquals(new BigDecimal(expected), actual);
    }

    @Test
    public void roundsCentsHalfUpAndMilliHalfDown() {
        assertMoney("0.13", MoneyMath.roundToCents(0.125));
        assertMoney("2.50", MoneyMath.roundToCents(2.5));
        assertMoney("0.062", MoneyMath.roundToMilli(0.0625));
    }

    @Test
    public void appliesMarkupsAndDiscounts() {
        assertMoney("12.30", MoneyMath.applyMarkup(10, 23));
        assertMoney("10.00", MoneyMath.removeMarkup(12.30, 23));
        // A fractional rate is applied whole: 12.5% is not rounded to 13%.
        assertMoney("112.50", MoneyMath.applyMarkup(100, 12.5));
        assertMoney("100.00", MoneyMath.removeMarkup(112.50, 12.5));
        // A negative percentage leaves the price as it is.
        assertMoney("10.00", MoneyMath.applyMarkup(10, -5));
        assertMoney("17.00", MoneyMath.applyDiscount(15, 20));
        assertMoney("20.00", MoneyMath.discountPercentage(80, 100));
        assertMoney("-20.00", MoneyMath.discountPercentage(120, 100));
        // Markup 20% on 50 versus a 20% margin on 50; a 100% margin has no price.
        assertMoney("60.00", MoneyMath.marginOrMarkup(20, 50, true));
        assertMoney("62.50", MoneyMath.marginOrMarkup(20, 50, false));
        assertEquals(BigDecimal.ZERO, MoneyMath.marginOrMarkup(100, 50, false));
    }

    @Test
    public void changeIsNeverNegative() {
        assertMoney("7.50", MoneyMath.amountLeft(12.50, 20));
        assertEquals(BigDecimal.ZERO, MoneyMath.amountLeft(12.50, 10));
    }
}
