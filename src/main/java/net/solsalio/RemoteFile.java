package net.solsalio;

/**
 * One entry of a remote listing.
 */
interface RemoteFile {
	String getName();
	String getPath();
	/** Size in bytes, or -1 when unknown. */
	long length();
	/** Last modification time in milliseconds, or 0 when unknown. */
	long getLastModified();
}
