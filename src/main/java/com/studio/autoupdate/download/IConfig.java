package com.studio.autoupdate.download;

/**
 * How the download service connects.
 */
public interface IConfig {
	int getConnectTimeoutMillis();

	int getReadTimeoutMillis();
}
