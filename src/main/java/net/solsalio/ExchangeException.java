package net.solsalio;

/**
 * An exchange failure. The message goes to the log, the user text is what the user is shown.
 */
final class ExchangeException extends RuntimeException {
	private final String userText;

	public ExchangeException(String log, String userText) {
		this(log, userText, null);
	}

	public ExchangeException(String log, String userText, Exception cause) {
		super(log, cause);
		this.userText = userText;
	}

	@Override
	public String getLocalizedMessage() {
		return userText;
	}
}
