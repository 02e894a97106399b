package com.studio.autoupdate.download;

import android.util.Log;

/**
 * The update module's log, written only while debugging is on.
 */
public class Logger {
	private static boolean debug = false;

	public static void setDebug(boolean debug) {
		Logger.debug = debug;
	}

	public static void debug(String tag, String msg) {
		if (debug) Log.d(tag, msg);
	}
}
