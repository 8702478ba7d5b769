/*
 * Defines the common contract for clients that exchange files with a server: connecting, logging
 * in, listing, uploading, downloading and deleting, with all protocol work left to subclasses. The
 * constructor copies host, credentials and port out of a ServerSettings object before any other
 * call. errorCode and exception are left for subclasses to set, and describeError() and
 * getException() read them back. cancel() and isCancelled() share one flag under the instance
 * lock, so one thread can ask another to stop.
 */
package net.solsalio;

import java.util.ArrayList;

/**
 * This is an abstract class that handles 
 * exchange with a server.
 * It is inherited to apply support for various protocols.
 */
abstract class ExchangeClient {
	/**
	 * describeError() prefixes the constant name with "ERR_", so HOST_UNKNOWN yields
	 * "ERR_HOST_UNKNOWN"; while errorCode is still null it yields "ERR_null".
	 */
	protected static enum ErrorCode {
		NONE,
		HOST_UNKNOWN,
		HOST_UNREACHABLE,
		DATA_CONN_FAILURE,
		INVALID_COMMAND_SEQ, 
		INVALID_PARAMETER, 
		INVALID_RESPONSE, 
		INVALID_COMMAND, 
		INVALID_PATH, 
		FILE_OVERWRITE, 
		COMMAND_FAILURE,
		RESPONSE_FAILURE,
		DATA_UPLOAD,
		DATA_DOWNLOAD,
		NOT_ENOUGH_SPACE,
		NOT_LOGGED_IN,
		NEED_ACCOUNT,
		SERVICE_UNAVAILABLE,
		TRANSFER_ABORTED,
		ACCESS_DENIED,
		FILE_CORRUPTED,
		UNKNOWN;	
	}	

	
	protected String host;
	protected String user;
	protected String password;
	protected int port;
	
	protected ErrorCode errorCode;		
	protected Exception exception;
	
	/**
	 * Read and written only while holding this object's lock.
	 */
	protected boolean cancelled;
	
	public ExchangeClient(ServerSettings prefs) {
		if ( prefs == null ) throw new IllegalArgumentException("Prefs is null");
		// Both bounds are inclusive, so 0 and 65535 pass while -1 or 70000 throw.
		if ( prefs.port < 0 || prefs.port > 65535 ) throw new IllegalArgumentException("Port must be between 0 and 65535");
		// A null or empty address falls back to "localhost".
		host = prefs.address == null || prefs.address.length() == 0 ? "localhost" : prefs.address;
		user = prefs.user;
		password = prefs.password;
		port = prefs.port;
	}
	
	public abstract boolean login();
	public abstract void logout();
	public abstract void disconnect();
	public abstract ArrayList<String> listNames(String path);
	public abstract ArrayList<RemoteFile> listFiles(String path, String filter);
	public abstract boolean connect();
	public abstract boolean makeDirectory(String path);
	public abstract boolean deleteFile(String file);
	public abstract boolean isConnected();
	public abstract boolean uploadFile(String source, String directory, ProgressListener listener, boolean makeTemp );
	public abstract boolean downloadFile(String source, String directory, ProgressListener listener, boolean makeTemp);
	public abstract long getFileSize(String file);
	public abstract void setEncoding(String encoding);
	public abstract boolean sendOption(String name, Object option);
	
	public void cancel(){
		synchronized ( this ){
			cancelled = true;
		}
	}
	
	public boolean fileExists(String file){
		// A size of 0 still counts as existing; only a negative size means absent.
		return getFileSize(file) > -1;
	}
	
	public boolean upload(String source, String destination){
		// No progress listener is passed, and makeTemp is always true here and in download().
		return uploadFile(source, destination, null, true);
	}
	
	public boolean download(String source, String destination){
		return downloadFile(source, destination, null, true);
	}
	
	public String describeError(){
		return "ERR_" + errorCode;
	}
	
	public Exception getException(){
		return exception;
	}
	
	public boolean isCancelled(){
		synchronized (this) { return cancelled; }
	}
}
