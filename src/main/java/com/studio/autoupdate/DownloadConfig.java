package com.studio.autoupdate;

import android.content.Context;

import com.studio.autoupdate.download.IConfig;

/**
 * The update download's timeouts.
 */
public class DownloadConfig implements IConfig {
	/**
	 * Each connection gets 15 s to connect and 30 s waiting for data on a read.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	private final Context mContext;

	public DownloadConfig(Context context) {
		this.mContext = context;
	}

	@Override
	public int getConnectTimeoutMillis() {
		return CONNECT_TIMEOUT_MILLIS;
	}

	@Override
	public int getReadTimeoutMillis() {
		return READ_TIMEOUT_MILLIS;
	}
}
