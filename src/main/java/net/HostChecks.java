package net;

public final class HostChecks {
	/**
	 * True when the host is an IPv6 address literal (hex digits and colons, maybe an IPv4 tail),
	 * which must be bracketed in a URL authority.
	 */
	public static boolean isIpv6Literal(String host) {
		if (host == null || host.indexOf(':') == -1)
			return false;
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			if (Character.digit(c, 16) == -1 && c != ':' && c != '.')
				return false;
		}
		return true;
	}
}
