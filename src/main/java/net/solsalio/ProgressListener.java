package net.solsalio;

/**
 * Receives the progress of a transfer in percent.
 */
interface ProgressListener {
	void onProgress(int percent);
}
