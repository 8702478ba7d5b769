package net.solsalio;

import android.content.Context;
import android.content.SharedPreferences;

//server connection settings read from shared preferences
public final class ServerSettings 
{
	public String address;
	public String user;
	public String password;
	public int port;
	public int type;
	public boolean passive;
	
	public String directory;
	public String directorySuffix;
	public String deviceSuffix;
		
	/**
	 * 
	 * @param context Android context
	 * @param name server name, selects the preferences file
	 * @param primary determines whether primary or secondary server settings are read
	 */
	
	public ServerSettings(Context context, String name, boolean primary)	{		
		// Each server name has its own preferences file, "server_" + name. The primary flag
		// chooses between the "exchange:primary-*" and "exchange:secondary-*" keys.
		SharedPreferences settings = context.getSharedPreferences("server_" + name, Context.MODE_MULTI_PROCESS);
		address = settings.getString( primary ? "exchange:primary-address" : "exchange:secondary-address", null);
		user = settings.getString( primary ? "exchange:primary-user" : "exchange:secondary-user", null);
		password = settings.getString( primary ? "exchange:primary-password" : "exchange:secondary-password", null);
		// Defaults when a key is absent are port 8008, type 0, passive true and directory "/".
		// Address, user and password default to null.
		port = settings.getInt( primary ? "exchange:primary-port" : "exchange:secondary-port", 8008);
		type = settings.getInt( primary ? "exchange:primary-type" : "exchange:secondary-type", 0);
		passive = settings.getBoolean( primary ? "exchange:primary-passive" : "exchange:secondary-passive", true);
		directory = settings.getString( primary ? "exchange:primary-dir" : "exchange:secondary-dir", "/");
		// Both suffixes are shared by the primary and secondary servers and default to empty
		// strings.
		directorySuffix = settings.getString("exchange:dir-suffix", "");
		deviceSuffix = settings.getString("exchange:device-suffix", "");
	}
}
