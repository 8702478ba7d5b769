/*
 * Converts between locale names and Locale objects, reads and replaces the locale in a Resources
 * configuration, and orders locales by a localized display string. parseLocale and getCountryCode
 * are plain string lookups. setLocale updates the Resources only when the new locale differs from
 * the current one. LocaleNameComparator sorts by language, country, variant or full name, using a
 * Collator for the chosen locale.
 */
package app.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import content.ConfigUtils;

public final class LocaleUtils {


	/** Parse a name into a Locale.
	 *
	 * This will be either a language code, a combined language code and country code
	 * with "_" between them, or a combined language code and country code and variant
	 * separated by "_".  A third part starting with "#" is ignored.
	 *
	 * @param localeName The name used to lookup the Locale
	 * @return a <code>java.util.Locale</code>
	 */
	public static Locale parseLocale(String localeName) {
		// A null name gives Locale.ROOT rather than an exception.
		if(localeName == null) {
			return Locale.ROOT;
		}
		// A limit of -1 keeps trailing empty parts, so "en_" becomes language "en" with an empty
		// country. Parts after the third are ignored.
		String[] codes = localeName.split("_", -1);
		switch(codes.length) {
		case 1:
			return new Locale(codes[0]);
		case 2:
			return new Locale(codes[0], codes[1]);
		default:
			// For example, "sr_RS_#Latn" becomes Locale("sr", "RS") with no variant.
			if(codes[2].startsWith("#")) {
				return new Locale(codes[0], codes[1]);
			}
			return new Locale(codes[0], codes[1], codes[2]);
		}
	}


	/**
	 * Only "en" and "pl" are mapped, to "US" and "PL". Any other code, or null, gives null.
	 */
	public static String getCountryCode(String languageCode) {
		if(languageCode == null) {
			return null;
		}
		switch(languageCode) {
		case "en":
			return "US";
		case "pl":
			return "PL";
		}
		return null;
	}

	public static Locale getLocale(Resources res) {
		return ConfigUtils.getLocale(res.getConfiguration());
	}

	public static void setLocale(Resources res, Locale locale) {
		Configuration config = res.getConfiguration();
		Locale current = ConfigUtils.getLocale(config);
		// When the locale is unchanged, the method returns without touching the Resources. A null
		// current locale always goes on to update.
		if(current != null && current.equals(locale)) {
			return;
		}
		// The live Configuration returned by getConfiguration is copied first. The change is made
		// on the copy and then applied through updateConfiguration.
		config = new Configuration(config);
		ConfigUtils.setLocale(config, locale);
		res.updateConfiguration(config, null);
	}

	/**
	 * mode 1 compares display languages, 2 display countries, 3 display variants, and 0 or any
	 * other value the full display names.
	 */
	public final static class LocaleNameComparator implements Comparator<Locale> {

		private Locale locale;

		private int mode;

		private Collator collator;

		private LocaleNameComparator(Locale locale, int mode) {
			this.mode = mode;
			this.locale = locale;
			// With a null locale the default Collator orders the strings. compare then shows each
			// locale in its own language, so German is compared as "Deutsch".
			this.collator = locale == null ? Collator.getInstance() : Collator.getInstance(locale);
		}

		@Override
		public int compare(Locale l1, Locale l2) {
			Locale loc;
			String s1;
			String s2;
			switch(mode) {
			case 1:
				// Language
				loc = this.locale == null ? l1 : this.locale;
				s1 = l1.getDisplayLanguage(loc);
				loc = this.locale == null ? l2 : this.locale;
				s2 = l2.getDisplayLanguage(loc);
				break;
			case 2:
				// Country
				loc = this.locale == null ? l1 : this.locale;
				s1 = l1.getDisplayCountry(loc);
				loc = this.locale == null ? l2 : this.locale;
				s2 = l2.getDisplayCountry(loc);
				break;
			case 3:
				// Variant
				loc = this.locale == null ? l1 : this.locale;
				s1 = l1.getDisplayVariant(loc);
				loc = this.locale == null ? l2 : this.locale;
				s2 = l2.getDisplayVariant(loc);
				break;
			case 0:
			default:
				// Name
				loc = this.locale == null ? l1 : this.locale;
				s1 = l1.getDisplayName(loc);
				loc = this.locale == null ? l2 : this.locale;
				s2 = l2.getDisplayName(loc);
			}

			int r = collator.compare(s1, s2);

			return r;
		}

		public static LocaleNameComparator create(int mode) {
			// The default locale is used here, so a null locale, and with it self-named display
			// strings, is only possible through create(null, mode).
			return create(Locale.getDefault(), mode);
		}

		public static LocaleNameComparator create(Locale locale, int mode) {
			return new LocaleNameComparator(locale, mode);
		}
	}
}
