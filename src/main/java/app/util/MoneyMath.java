package app.util;

import content.ProfileSettings;
import data.Document2;
import data.DocumentItem;
import data.Merchandise;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public final class MoneyMath {

	/**
	 * Rounds half up to two decimals. A BigDecimal argument is first turned into a double.
	 */
	public static BigDecimal roundToCents(final Number number) {
		return new BigDecimal(number.doubleValue()).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Rounds to three decimals, half down, unlike roundToCents.
	 */
	public static BigDecimal roundToMilli(final Number number) {
		return new BigDecimal(number.doubleValue()).setScale(3, RoundingMode.HALF_DOWN);
	}

	/**
	 * Returns {@code price + percentage x price}.
	 * <p/>
	 * When value of the percentage parameter is less than or equal to 0% then the same price is returned.
	 * The scale of the result is always equal to 2.
	 * <p/>
	 * This method delegates its work to {@link #applyMarkup(Number, Number)}.
	 */
	public static BigDecimal addPercentage(final Number price, final Number percentage) {
		return applyMarkup(price, percentage);
	}

	/**
	 * Returns {@code price + percentage x price}.
	 * <p/>
	 * When value of the percentage parameter is less than or equal to 0% then the same price is returned.
	 * The scale of the result is always equal to 2.
	 */
	public static BigDecimal applyMarkup(final Number price, final Number percentage) {
		// Example: price 10 and percentage 23 give 0.23, then 1.23 x 10.00 = 12.30. A negative
		// percentage returns the price rounded to cents.
		final BigDecimal priceValue = roundToCents(price);
		final BigDecimal percentageValue = roundToCents(percentage).divide(HUNDRED);

		if (percentageValue.signum()==-1)
			return priceValue;

		return BigDecimal.ONE.add(percentageValue).multiply(priceValue)
				.setScale(2, RoundingMode.HALF_UP);
	}

	public static BigDecimal removeMarkup(final Number price, final Number percentage) {
		final BigDecimal priceValue = roundToCents(price);
		final BigDecimal percentageValue = roundToCents(percentage).divide(HUNDRED);

		if (percentageValue.signum()==-1)
			return priceValue;

		// This is the inverse of applyMarkup: 12.30 / 1.23 = 10.00.
		return priceValue.divide(BigDecimal.ONE.add(percentageValue), 2, RoundingMode.HALF_UP)
				.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Returns {@code (1 - percentage) * price}.
	 */
	public static BigDecimal applyDiscount(final Number percentage, final Number price) {
		// Percentage is in percent units: 15 and 20 give 85 x 20.00 / 100 = 17.00.
		final BigDecimal percentageValue = roundToCents(percentage);
		final BigDecimal priceValue = roundToCents(price);

		return HUNDRED.subtract(percentageValue).multiply(priceValue)
				.divide(MoneyMath.HUNDRED, 2, RoundingMode.HALF_UP)
				.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Returns {@code price - amount}.
	 */
	public static BigDecimal subtractAmount(final Number amount, final Number price) {
		final BigDecimal amountValue = roundToCents(amount);
		final BigDecimal priceValue = roundToCents(price);

		return priceValue
				.subtract(amountValue)
				.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Returns {@code percentage * value}.
	 */
	public static BigDecimal scaledValue(final Number percentage, final Number value) {
		// Here percentage is a plain multiplier, not divided by 100: 0.25 and 10 give 2.50.
		return scaledDifference(percentage, value, 0);
	}

	/**
	 * Returns {@code (price1 - price2) * percentage}.
	 */
	public static BigDecimal scaledDifference(final Number percentage,
			final Number price1, final Number price2) {
		// Prices keep three decimals, and the product is rounded only once, to cents.
		final BigDecimal priceValue1 = roundToMilli(price1);
		final BigDecimal priceValue2 = roundToMilli(price2);
		final BigDecimal percentageValue = roundToCents(percentage);

		return priceValue1.subtract(priceValue2).multiply(percentageValue)
				.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Here price acts as a percentage and buyPrice as the base. Markup: 20 and 50 give 120 x 50 /
	 * 100 = 60.00. Margin: 100 x 50 / 80 = 62.50.
	 */
	public static BigDecimal marginOrMarkup(final Number price,
			final Number buyPrice, final boolean isMarkup) {
		final BigDecimal priceValue = roundToCents(price);
		final BigDecimal buyPriceValue = roundToCents(buyPrice);

		if (isMarkup)
			return priceValue.add(HUNDRED).multiply(buyPriceValue)
					.divide(MoneyMath.HUNDRED, 2, RoundingMode.HALF_UP)
					.setScale(2, RoundingMode.HALF_UP);

		else {
			// A price of exactly 100 would divide by zero, so zero is returned.
			if (HUNDRED.subtract(priceValue).signum()==0)
				return BigDecimal.ZERO;

			return MoneyMath.HUNDRED.multiply(buyPriceValue)
					.divide(MoneyMath.HUNDRED.subtract(priceValue), 2, RoundingMode.HALF_UP)
					.setScale(2, RoundingMode.HALF_UP);
		}
	}

	/**
	 * Returns the best price for the given item, according to the profile conditions.
	 */
	public static BigDecimal bestPrice(final Number price, final Number purchasePrice,
			final Merchandise item, final ProfileSettings profile) {
		// Floors collect in bestMinPrice, where the lowest candidate wins. The only ceiling comes
		// from the profile's minimum discount.
		double bestPrice = MoneyMath.roundToCents(price).doubleValue(),
				bestMinPrice = Double.POSITIVE_INFINITY,
				bestMaxPrice = Double.POSITIVE_INFINITY;

		final double purchasePriceVal = MoneyMath.roundToCents(purchasePrice).doubleValue();
		// Discount limits need a positive purchase price. Limits of 100% or more are skipped.
		if (profile.isDiscountControl() && purchasePriceVal > 0.0) {
			final double itemMaxDiscount = item.maxDiscount;

			if (itemMaxDiscount < 100.0)
				bestMinPrice = Math.min(bestMinPrice, MoneyMath.applyDiscount(
						itemMaxDiscount, purchasePriceVal).doubleValue());

			final double minDiscount = profile.getMinDiscount(),
					maxDiscount = profile.getMaxDiscount();

			if (maxDiscount < 100.0)
				bestMinPrice = Math.min(bestMinPrice, MoneyMath.applyDiscount(
						maxDiscount, purchasePriceVal).doubleValue());

			if (minDiscount < 100.0)
				bestMaxPrice = MoneyMath.applyDiscount(minDiscount, purchasePriceVal).doubleValue();
		}

		if (profile.isMinPriceControl()) {
			final double fixedMinPrice = item.fixedMinPrice;

			if (fixedMinPrice > 0.0)
				bestMinPrice = Math.min(bestMinPrice, fixedMinPrice);
		}

		if (item.cost > 0.0) {
			if (profile.isMarginControl() && !Double.isInfinite(item.minMargin)) {
				// item.minMargin goes in as the percentage and item.cost as the base. A
				// margin setting of 1 selects margin, and anything else selects markup.
				final double calculatedPrice = MoneyMath.marginOrMarkup(item.minMargin,
						item.cost, profile.getMargin()!=1).doubleValue();
				if (calculatedPrice > 0.0)
					bestMinPrice = Math.min(bestMinPrice, calculatedPrice);
			}

			if (profile.isPriceControl())
				bestMinPrice = Math.min(bestMinPrice, item.cost);
		}

		// Conflicting limits: the maximum becomes the lower bound and the upper bound is lifted
		if (bestMaxPrice < bestMinPrice) {
			bestMinPrice = bestMaxPrice;
			bestMaxPrice = Double.POSITIVE_INFINITY;
		}

		// The order matters: raise to the floor, then cap at the ceiling, then enforce one cent.
		if (bestMinPrice != Double.POSITIVE_INFINITY && bestPrice < bestMinPrice)
			bestPrice = bestMinPrice;

		if (bestPrice > bestMaxPrice)
			bestPrice = bestMaxPrice;

		if (bestPrice < 0.01)
			bestPrice = 0.01;

		return MoneyMath.roundToCents(bestPrice);
	}

	/**
	 * Returns {@code amountPaid - price} if it is not less than zero, or {@code 0}
	 * if the paid amount is less than the total price.
	 */
	public static BigDecimal amountLeft(final Number price, final Number amountPaid) {
		// Example: price 12.50 and paid 20 give 7.50, while paid 10 gives 0.
		final BigDecimal priceValue = roundToCents(price);
		final BigDecimal resultValue = roundToCents(amountPaid)
				.subtract(priceValue);

		if (resultValue.signum()<0)
			return BigDecimal.ZERO;

		return resultValue
				.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Returns {@code (parentPrice - discountPrice) x 100 / parentPrice}.
	 * <p/>
	 * Method returns <b>minus</b> the percentage of a discount from the parent price if discount
	 * price is greater than parent price, or <b>plus</b> the percentage of a discount.
	 *
	 * The result equals zero if parent price equals zero.
	 */
	public static BigDecimal discountPercentage(final Number discountPrice, final Number parentPrice) {

		// A zero parent returns early. Example: discount 80 and parent 100 give 20.00, and
		// discount 120 gives -20.00.
		if (parentPrice.doubleValue()==0.0d)
			return BigDecimal.ZERO;

		final BigDecimal discountPriceValue = roundToCents(discountPrice);
		final BigDecimal parentPriceValue = roundToCents(parentPrice);

		return parentPriceValue.subtract(discountPriceValue).multiply(MoneyMath.HUNDRED)
				.divide(parentPriceValue, 2, RoundingMode.HALF_UP)
				.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Returns {@code (priceA - priceB) * 100 / priceB} or {@code (priceA - priceB) * 100 / priceA}.
	 * <p/>
	 * The result is positive (e.g. 23.45) if {@code priceA} is <b>greater than</b> {@code priceB},
	 * or negative (e.g. -23.45) if {@code priceA} is <b>less than</b> {@code priceB}.
	 */
	public static BigDecimal percentDifference(final Number priceA, final Number priceB, final boolean divideByB) {

		final BigDecimal priceAValue = MoneyMath.roundToCents(priceA);
		final BigDecimal priceBValue = MoneyMath.roundToCents(priceB);
		// Non-positive input gives 0 when dividing by B, and 100 otherwise. Example: A 123 and B
		// 100 give 23.00 by B and 18.70 by A.
		if (priceAValue.signum() <= 0 || priceBValue.signum() <= 0)
			return divideByB ? BigDecimal.ZERO : MoneyMath.HUNDRED;

		return priceAValue.subtract(priceBValue).
				multiply(MoneyMath.HUNDRED).
				divide(divideByB ? priceBValue : priceAValue, 2, RoundingMode.HALF_UP)
				.setScale(2, RoundingMode.HALF_UP);
	}

	public static BigDecimal availableQuantity(final Document2 document, final Merchandise merchandise,
			final ProfileSettings profile, final double quantity) {

		if (document==null)
			throw new IllegalArgumentException("Document is null");
		if (merchandise==null)
			throw new IllegalArgumentException("Merchandise is null");
		if (profile==null)
			throw new IllegalArgumentException("Profile is null");

		BigDecimal available = MoneyMath.roundToMilli(merchandise.stock);

		// Kind 1 returns the stock without any quantity adjustment.
		if (merchandise.type==1)
			return available;

		// itemSum totals every document line with this merchandise id. A null item list counts as
		// empty.
		if (document.type.isChangingQuantities(profile)) {
			BigDecimal itemSum = BigDecimal.ZERO,
					amount = MoneyMath.roundToMilli(quantity);
			final ArrayList<DocumentItem> itemList = document.getItems();

			if (itemList != null)
				for (DocumentItem item : itemList)
					if (item.merchandiseUid == merchandise.rowId)
						itemSum = itemSum.add(MoneyMath.roundToMilli(item.quantity));

			// Example: stock 10, itemSum 3 and quantity 1 give 12 for MP and DZ, and 8 for ZA
			// through DD. Other types keep 10.
			switch (document.type) {
			case MP:
			case DZ:
					available = available.add(itemSum.subtract(amount));
			break;
			case ZA:
			case FK:
			case PR:
			case MW:
			case DD:
					available = available.subtract(itemSum.subtract(amount));
			break;
			default:
			break;
			}
		}

		return available.setScale(3, RoundingMode.HALF_DOWN);
	}

	public static final BigDecimal HUNDRED = new BigDecimal(100);
}
