/*
 * Answers connectivity questions through the system ConnectivityManager, treating a missing
 * service as having no network, and builds the value for an HTTP Basic Authorization header.
 */
package net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;
import android.util.Base64;

public final class NetworkUtils {
	public static boolean isNetworkAvailable(final Context context) {
		ConnectivityManager ncm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( ncm == null )
			return false;
		NetworkInfo activeNetwork = ncm.getActiveNetworkInfo();
		return ( activeNetwork != null && activeNetwork.isConnected() );
	}
	public static boolean isActiveNetworkMetered( final Context context ) {
		ConnectivityManager ncm = ((ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The metered check goes through the support-library compat helper; a missing service
		// makes this report false, meaning not metered.
		return ncm != null && ConnectivityManagerCompat.isActiveNetworkMetered(ncm);
	}
	public static boolean isWifiConnected( final Context context ) {
		ConnectivityManager ncm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( ncm == null )
			return false;
		NetworkInfo networkInfo = ncm.getActiveNetworkInfo();
		return networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI
				&& networkInfo.isConnected();
	}

	/**
	 * Returns null only when both parts are null; a single null part becomes empty, so user "a"
	 * with a null password encodes "a:". NO_WRAP keeps the Base64 text on one line, as a header
	 * value needs.
	 */
	public static String basicAuth(String user, String password ) {
		if( user == null && password == null )
			return null;
		final String auth = ( user == null ? "" : user ) + ":" + ( password == null ? "" : password );
		return "Basic " + Base64.encodeToString( auth.getBytes(), Base64.NO_WRAP );
	}
}
