/*
 * Holds one FirebaseAnalytics wrapper in a static field that initialize must fill with a Context
 * before getInstance is used, since getInstance throws IllegalStateException while it is unset.
 * The constructor reads the "general:usage-stats" flag (default true) from the "preferences"
 * SharedPreferences, applies it to Firebase collection and tags the user with the license type and
 * source codes from LicenseManager. Later calls pass events and properties straight to Firebase.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {

	private boolean collectionEnabled;
	private FirebaseAnalytics analytics;

	private Analytics(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(
			"preferences", Context.MODE_MULTI_PROCESS);
		collectionEnabled = preferences.getBoolean("general:usage-stats", true);
		analytics = FirebaseAnalytics.getInstance(context);
		analytics.setAnalyticsCollectionEnabled(collectionEnabled);
		final LicenseManager licenseManager = LicenseManager.getInstance();
		// Each integer code is cast to char, so each property value is a single character.
		analytics.setUserProperty("license_type",
			String.valueOf((char) licenseManager.getLicenseType()));
		analytics.setUserProperty("license_device",
			String.valueOf((char) licenseManager.getSourceType()));
	}

	public void setCollectionEnabled(final boolean enabled) {

		// Firebase is called only when the flag actually changes; the new value is not written
		// back to the preferences.
		if (collectionEnabled != enabled) {
			collectionEnabled = enabled;
			analytics.setAnalyticsCollectionEnabled(enabled);
		}
	}

	public void setUserProperty(final String propertyName, final String value) {
		analytics.setUserProperty(propertyName, value);
	}

	public void logEvent(final String eventType, final Bundle params) {
		analytics.logEvent(eventType, params);
	}

	public static Analytics getInstance() {

		if (engine == null) {
			throw new IllegalStateException("Analytics was not initialized");
		}

		return engine;
	}

	public static void initialize(final Context context) {
		engine = new Analytics(context);
	}

	private static Analytics engine;
}
