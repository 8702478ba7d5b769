/*
 * Checks a server for newer releases of this package, then downloads the chosen file and starts
 * its installer, as a wake-lock intent service that accepts only the CHECK and DOWNLOAD actions. A
 * CHECK intent runs checkForUpdate, which gets the release list from fetchReleases and
 * parseReleases and picks one with findNewer. It then either broadcasts the find and posts a
 * notification whose tap sends a DOWNLOAD intent back here, or downloads at once. downloadUpdate
 * streams the file into the cache directory and reports every stage through the same notification
 * tag and id. Both requests share the OkHttp client built in the constructor.
 */
package net;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import java.net.HttpURLConnection;

import app.WakeLockIntentService;

import com.mayer.esale2.R;

import content.IntentFactory;
import content.SettingsStore;

import data.Version;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.util.FileLogger;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class UpdateService extends WakeLockIntentService {
	
	private static final String TAG = UpdateService.class.getSimpleName();
	
	/**
	 * One package entry of the release list. The constructor reads name, version and beta from the
	 * start tag's attributes; parseReleases later fills downloadUrl from the element's text.
	 */
	private static final class ReleaseInfo {
		
		public String name;
		public Version version;
		public boolean beta;
		public String downloadUrl;
		
		public ReleaseInfo( AttributeSet attributes ) {
			this.name = attributes.getAttributeValue( null, "name" );
			this.version = Version.parse( attributes.getAttributeValue(null, "version") );
			this.beta = attributes.getAttributeBooleanValue(null, "beta", false);
		}
		
		/**
		 * Only valid releases are kept by parseReleases, so findNewer can read version without a
		 * null check.
		 */
		public boolean isValid() {
			return !TextUtils.isEmpty(name)
					&& !TextUtils.isEmpty(downloadUrl)
					&& version != null;
		}
		
	}
	
	/**
	 * Never registered with a receiver; onHandleIntent only uses it as the set of accepted
	 * actions.
	 */
	private IntentFilter intentFilter;
	private OkHttpClient client;

	public UpdateService() {
		super(TAG);
		this.intentFilter = new IntentFilter();
		this.intentFilter.addAction( "esale.intent.action.update.CHECK" );
		this.intentFilter.addAction( "esale.intent.action.update.DOWNLOAD" );
		// Connect timeout 60 s, read timeout 30 s. With no cache and the no-cache request headers,
		// every check and download goes to the server.
		this.client = new OkHttpClient.Builder()
			.connectTimeout( 60000, TimeUnit.MILLISECONDS )
			.readTimeout( 30000, TimeUnit.MILLISECONDS )
			.cache( null )
			.build();
	}
	
	public void checkForUpdate( boolean showBetas, boolean forceDownload ) {
		// The running version is this parsed literal and is not read from the installed package.
		Version currentVersion = Version.parse( "2.6.7" );
		final ArrayList<ReleaseInfo> releases = this.fetchReleases();
		
		// Null covers no network, an exception, a non-OK response and a list with no matching
		// package; in all these cases the check date is not stored.
		if( releases == null )
			return;
		
		// Stable releases win; betas are looked at only when no newer stable exists. Example:
		// running 2.6.7 with 2.6.9 stable and 2.7.0 beta on the server picks 2.6.9 even when
		// showBetas is set.
		ReleaseInfo newReleaseInfo = findNewer( releases, currentVersion, false );
		if( newReleaseInfo == null && showBetas )
			newReleaseInfo = findNewer( releases, currentVersion, true );
		
		// If current version is up to date just save
		// current date for checking update back off period
		if( newReleaseInfo == null ) {
			// A forced check leaves the stored check date unchanged.
			if( !forceDownload ) {
				final SettingsStore vs = new SettingsStore( this );
				vs.setUpdateCheckDate( System.currentTimeMillis() );
			}
			return;
		}
		
		// If new stable version and we are forcefully downloading,
		// just do download and finish. Defer download of new beta by
		// showing notification.
		if( !forceDownload || newReleaseInfo.beta ) {
			final Uri newReleaseUriObj = Uri.parse( newReleaseInfo.downloadUrl );
			final Intent updateFoundIntent = new Intent( "esale.intent.action.update.UPDATE_FOUND" )
					.putExtra( "esale.intent.extra.URI", newReleaseUriObj )
					.putExtra( "esale.intent.extra.VERSION", newReleaseInfo.version.toString() )
					.putExtra( "esale.intent.extra.BETA", newReleaseInfo.beta );
			
			// Broadcast the found update within the application
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast( updateFoundIntent );
			
			// Create new notification for download prompt
			final Intent downloadIntent = new Intent( "esale.intent.action.update.DOWNLOAD",
					newReleaseUriObj, this, UpdateService.class );
			// Tapping the notification starts this service with the DOWNLOAD action and the
			// release URI as data, which onHandleIntent passes to downloadUpdate.
			final PendingIntent downloadPendingIntent = PendingIntent.getService(this, 0, downloadIntent, PendingIntent.FLAG_IMMUTABLE );
			
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update");
			builder.setContentTitle( getString(R.string.notify_update_title) );
			// A beta version is shown with " BETA" appended, such as "2.7.0 BETA".
			builder.setContentText( getString(R.string.notify_update_content, newReleaseInfo.beta ? ( newReleaseInfo.version + " BETA" ) : newReleaseInfo.version) );
			builder.setTicker( getString(R.string.notify_update_ticker) );
			builder.setContentIntent(downloadPendingIntent);
			builder.setSmallIcon(R.drawable.ic_stat_default);
			builder.setColor( ContextCompat.getColor(this, R.color.primary) );
			builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
			builder.setCategory("service");
			builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			builder.setPriority(NotificationCompat.PRIORITY_LOW);
			builder.setLocalOnly(true);
			builder.setAutoCancel(true);
			builder.setOnlyAlertOnce(true);
			
			final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			// Tag TAG and id 1 are the same ones downloadUpdate uses, so a later download replaces
			// this prompt in place.
			notificationManager.notify(TAG, 1, builder.build());
		} else {
			final Uri newReleaseUriObj = Uri.parse( newReleaseInfo.downloadUrl );
			this.downloadUpdate( newReleaseUriObj );
		}
	}

	@Override
	public void onCreate() {
		// The channel id "update" matches the id given to every notification builder in this
		// class.
		super.onCreate();
		// Android 8 posts notifications only through a channel.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("update", getString(R.string.notify_update_title), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can hand over a null intent; there is nothing to do then.
		if( intent == null )
			return;
		
		String action = intent.getAction();
		// Unknown actions stop here, which also keeps a null action out of the string switch
		// below.
		if( !this.intentFilter.hasAction(action) )
			return;
		
		switch( action ) {
			case "esale.intent.action.update.DOWNLOAD":
				downloadUpdate( intent.getData() );
				break;
			case "esale.intent.action.update.CHECK":
				// Both extras default to false, which makes a plain check that records the date
				// when no update is found.
				checkForUpdate(intent.getBooleanExtra("esale.intent.extra.SHOW_BETAS", false),
						intent.getBooleanExtra("esale.intent.extra.FORCE_DOWNLOAD", false));
				break;
		}		
	}
	
	public void downloadUpdate( Uri uri ) {
		if( uri == null )
			return;
		
		final File cacheDir;
		
		// On Nougat and later the file goes into an "install" subfolder of the cache; either way
		// each download overwrites update.apk.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) { // Nougat and later
			cacheDir = new File( getCacheDir(), "install" );
		} else {
			cacheDir = getCacheDir();
		}
		final File targetFile = new File( cacheDir, "update.apk" );
		// The mkdirs result is not checked; if the folder is missing, opening the output stream
		// fails and the catch block reports the error.
		if( !cacheDir.exists() )
			cacheDir.mkdirs();
		
		// This one builder carries every stage, so values set earlier stay unless changed. For
		// example, the setDefaults(0) after the first progress post keeps later updates silent.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update");
		builder.setContentTitle( getString(R.string.notify_update_title) );
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setCategory("service");
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setLocalOnly(true);
		
		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		
		if( !NetworkUtils.isNetworkAvailable(this) ) {
			builder.setContentText( getString(R.string.notify_no_network_connection) );
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			builder.setCategory("err");
			builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
			notificationManager.notify( TAG, 1, builder.build() );
			return;
		}
		
		InputStream in = null;
		OkHttpURLConnection urlConnection = null;
		FileOutputStream outputStream = null;
		
		try {
			final URL url = new URL(uri.toString());;
			urlConnection = new OkHttpURLConnection(url, this.client);;
			urlConnection.setRequestMethod("GET");
			urlConnection.setFixedLengthStreamingMode(0);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
			urlConnection.setRequestProperty("Pragma", "no-cache");
			
			// Reading the response code sends the request; any status other than 200 is shown with
			// its code and no file is written.
			final int statusCode = urlConnection.getResponseCode();
			if( statusCode != HttpURLConnection.HTTP_OK ) {
				builder.setContentText( getString(R.string.notify_invalid_server_response, statusCode) );
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
				builder.setCategory("err");
				builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
				notificationManager.notify( TAG, 1, builder.build() );
				return;
			}
			
			// The length is -1 when the server does not send one. -1 never exceeds the usable
			// space, so the download goes ahead, and the loop then shows 0 percent with an
			// indeterminate bar.
			final long streamSize = urlConnection.getContentLength();
			final long diskSize = cacheDir.getUsableSpace();
			
			if( streamSize > diskSize ) {
				builder.setContentText( getString(R.string.notify_no_disk_space) );
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
				builder.setCategory("err");
				builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
				notificationManager.notify( TAG, 1, builder.build() );
				return;
			}
			
			in = urlConnection.getInputStream();
			outputStream = new FileOutputStream(targetFile);
			
			long totalSize = 0;
			int bytesRead;
			byte[] buffer = new byte[8 * 1024];
			
			builder.setContentText( getString(R.string.notify_update_download, 0) );
			builder.setCategory("progress");
			builder.setTicker(getString(R.string.notify_update_download_ticker));
			builder.setProgress(100, 0, false);
			builder.setOngoing(true);
			notificationManager.notify( TAG, 1, builder.build() );
			
			// Only the first progress post plays the default sound; the per-chunk updates below do
			// not.
			builder.setDefaults(0);
			
			int percentage;
			
			bytesRead = in.read(buffer);
			while( bytesRead != -1 ) {
				outputStream.write(buffer, 0, bytesRead);
				
				totalSize += bytesRead;
				// Multiplying as a long avoids overflow on large files; 50,000 of 200,000 bytes
				// gives 50,000 * 100 / 200,000 = 25.
				percentage = streamSize > 0 ? (int)(totalSize * 100L / streamSize) : 0;
				
				builder.setContentText( getString(R.string.notify_update_download, percentage) );
				builder.setProgress(100, percentage, streamSize <= 0);
				// One notification update is posted for each read of up to 8 KB.
				notificationManager.notify( TAG, 1, builder.build() );
				bytesRead = in.read(buffer);
			}

			// A mismatch is checked only when the length was known. For example, 4,900,000 bytes
			// received against an announced 5,000,000 raises an error that the catch block
			// reports.
			if( streamSize >= 0 && streamSize != totalSize )
				throw new IOException("Update file is corrupted");
			
			// The progress notification is removed before the installer opens.
			notificationManager.cancel(TAG, 1);
			
			Intent intent = IntentFactory.createInstallIntent(targetFile);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			// The installer starts only if some activity can handle the intent; otherwise the file
			// stays in the cache and nothing more is shown.
			if( IntentFactory.canResolveIntent(this, intent) )
				startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
			FileLogger.logError(e);
			
			builder.setContentText( getString(R.string.notify_update_error) );
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			builder.setCategory("err");
			builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
			// The progress bar and ongoing flag are cleared so the error notification can be
			// swiped away.
			builder.setProgress(0, 0, false);
			builder.setOngoing(false);
			notificationManager.notify( TAG, 1, builder.build() );
		} finally {
			// Closing goes output, input, then disconnect; each close failure is only printed, so
			// the later steps still run.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( urlConnection != null )
				urlConnection.disconnect();
		}
	}
	
	/**
	 * Skips releases with a different major number, releases not newer than the current version,
	 * and betas unless showBetas is set, then keeps the highest one left. Example: running 2.6.7
	 * skips 3.0.0 and 2.6.7, skips 2.8.0 beta when betas are off, and picks 2.7.1 over 2.6.9.
	 */
	private ReleaseInfo findNewer( ArrayList<ReleaseInfo> releases, Version currentVersion, boolean showBetas ) {
		ReleaseInfo newReleaseInfo = null;
		if( releases == null || releases.isEmpty() )
			return null;
		for( ReleaseInfo release: releases ) {
			// Discard versions that have different major number
			if( release.version.major != currentVersion.major )
				continue;
			// Discard releases that are older than current version
			if( release.version.compareTo(currentVersion) <= 0 )
				continue;
			// Check if user wants to see beta updates
			if( release.beta && !showBetas )
				continue;
			// Check if release has newer version than previously
			// found versions
			if( newReleaseInfo == null || release.version.compareTo(newReleaseInfo.version) > 0 ) {
				newReleaseInfo = release;
			}
		}
		return newReleaseInfo;
	}
	
	/**
	 * Fetches list of application's releases or null in case of error or no data.
	 * @return
	 */
	private ArrayList<ReleaseInfo> fetchReleases() {
		ArrayList<ReleaseInfo> releases;
		InputStream inputStream = null;
		OkHttpURLConnection urlConnection = null;
		
		if( !NetworkUtils.isNetworkAvailable(this) )
			return null;
		
		try {
			// The request path is the update server from settings, then "/software/getUpdate/",
			// then this app's package name.
			final URL url = new URL(new SettingsStore(this).getUpdateServer() + "/software/getUpdate/" + getPackageName());
			urlConnection = new OkHttpURLConnection(url, this.client);
			urlConnection.setRequestMethod("GET");
			urlConnection.setFixedLengthStreamingMode(0);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
			urlConnection.setRequestProperty("Pragma", "no-cache");
			// The body stream is opened before the status is read; an IOException from either call
			// reaches the catch block and gives a null result.
			inputStream = new BufferedInputStream( urlConnection.getInputStream() );
			final int responseCode = urlConnection.getResponseCode();
			if( responseCode == HttpURLConnection.HTTP_OK )
				releases = parseReleases( inputStream );
			else
				releases = null;
		} catch (XmlPullParserException | IOException e) {
			// Parse errors and I/O errors are both logged and end as a null result.
			e.printStackTrace();
			FileLogger.logError(e);
			releases = null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		
		return releases;
	}
	
	/**
	 * Walks the XML with a pull parser. A "package" start tag begins a release, its text sets the
	 * URL, and its end tag keeps the release if it is valid and its name matches this package name
	 * ignoring case. Returns early at the end of "update", and returns null rather than an empty
	 * list when no release was kept.
	 */
	private ArrayList<ReleaseInfo> parseReleases( InputStream in ) throws IOException, XmlPullParserException {
		if( in == null )
			throw new IllegalArgumentException("In is null");
		
		ArrayList<ReleaseInfo> releases;
		ReleaseInfo currentRelease = null;
		
		XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = parserFactory.newPullParser();
		
		// A null encoding lets the parser choose the encoding itself.
		parser.setInput(in, null);
		
		// This attribute view follows the parser's current event, so ReleaseInfo has to read it
		// while the parser is on the START_TAG.
		AttributeSet attributes = Xml.asAttributeSet(parser);
		releases = null;
		
		final String appName = this.getPackageName();
		// Holds the name of the last start or end tag, so text counts as the URL only while the
		// most recent tag was "package".
		String currentTag = null;
		int eventType;
		
		while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT ) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					currentTag = parser.getName();
					if( "package".equals(currentTag) ) {
						currentRelease = new ReleaseInfo(attributes);
					}
					break;
				case XmlPullParser.END_TAG:
					currentTag = parser.getName();
					if( "update".equals(currentTag) ) {
						return releases;
					}
					if( "package".equals(currentTag) ) {
						if( currentRelease != null && currentRelease.isValid() && appName.equalsIgnoreCase(currentRelease.name) ) {
							if( releases == null )
								releases = new ArrayList<>(5);
							releases.add(currentRelease);
						}
						currentRelease = null;
					}
					break;
				case XmlPullParser.TEXT:
					if( "package".equals(currentTag) && currentRelease != null ) {
						String downloadUrl = parser.getText();
						// substring(1) keeps the leading slash: "./files/app.apk" with server S
						// becomes S + "/files/app.apk". Each text event assigns the URL again, so
						// the last one wins.
						if( downloadUrl.startsWith("./") )
							downloadUrl = new SettingsStore(this).getUpdateServer() + downloadUrl.substring(1);
						currentRelease.downloadUrl = downloadUrl;
					}
					break;
			}
		}
		
		return releases;
	}
}
