/*
 * Download service that plugs the SQLite-backed DownloadInfoSaver and a DownloadConfig into
 * BaseDownloadService, both built from the base context.
 */
package com.studio.autoupdate;

import com.studio.autoupdate.download.IConfig;
import com.studio.autoupdate.download.IOperator;

public class DownloadService extends BaseDownloadService {

	@Override
	protected IOperator createOperator() {
		return new DownloadInfoSaver(getBaseContext());
	}

	@Override
	protected IConfig createConfig() {
		return new DownloadConfig(getBaseContext());
	}

}
