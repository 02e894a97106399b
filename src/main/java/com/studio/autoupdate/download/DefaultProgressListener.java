package com.studio.autoupdate.download;

/**
 * Hears how a download goes: its state (DownloadFile.STATE_*) with the bytes read so far, and
 * errors (ERROR_*). Does nothing unless overridden.
 */
public class DefaultProgressListener {
	public static final int ERROR_NETWORK = 1;
	public static final int ERROR_FILE = 2;

	public void onProgressChanged(DownloadFile downloadFile, int status) {
	}

	public void onError(DownloadFile downloadFile, int errorCode) {
	}
}
