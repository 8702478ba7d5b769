package data;

/**
 * A dotted version number such as 2.6.7, compared part by part.
 */
public final class Version implements Comparable<Version> {

	public final int major;
	private final int[] parts;

	private Version(int[] parts) {
		this.parts = parts;
		this.major = parts[0];
	}

	/**
	 * @return the version, or null when the text is not a dotted number
	 */
	public static Version parse(String text) {
		if (text == null) return null;
		final String[] items = text.trim().split("\\.");
		final int[] parts = new int[items.length];
		try {
			for (int i = 0; i < items.length; i++) {
				parts[i] = Integer.parseInt(items[i]);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new Version(parts);
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0, n = Math.max(parts.length, other.parts.length); i < n; i++) {
			final int a = i < parts.length ? parts[i] : 0;
			final int b = i < other.parts.length ? other.parts[i] : 0;
			if (a != b) return a < b ? -1 : 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (int part : parts) {
			if (sb.length() > 0) sb.append('.');
			sb.append(part);
		}
		return sb.toString();
	}
}
