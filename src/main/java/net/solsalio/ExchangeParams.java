package net.solsalio;

/**
 * Parameters of one exchange run, filled by ExchangeService from the EXCHANGE intent.
 */
final class ExchangeParams {
	public int actionType;
	public int dataType;
	public String trace;
	public String className;
	public boolean incremental;
}
