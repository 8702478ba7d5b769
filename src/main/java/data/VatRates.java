package data;

/**
 * The VAT rates programmed in a fiscal printer, one per slot.
 */
public final class VatRates {

	private final double[] rates;

	public VatRates(double[] rates) {
		this.rates = rates;
	}

	/**
	 * @return the slot holding the rate, or -1 when the printer has no such rate
	 */
	public int indexOf(double rate) {
		for (int i = 0; i < rates.length; i++) {
			if (rates[i] == rate) return i;
		}
		return -1;
	}
}
