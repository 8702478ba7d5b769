package net.solsalio;

/**
 * Creates the exchange client for the server type: 0 the HTTP exchange protocol, 1 FTP, 2 FTP
 * through Apache Commons Net.
 */
final class ConnectionFactory {
	public static ExchangeClient create(ServerSettings settings) {
		switch (settings.type) {
			case 1:
				return new FtpClient(settings);
			case 2:
				return new FtpSession(settings);
			default:
				return new WebDavClient(settings);
		}
	}
}
