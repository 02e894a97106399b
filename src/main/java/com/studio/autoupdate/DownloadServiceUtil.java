package com.studio.autoupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.studio.autoupdate.download.DefaultProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the DownloadService and hands it downloads; those asked for before the service is
 * bound wait until it is.
 */
public class DownloadServiceUtil {
	private static BaseDownloadService sService;
	private static final List<DownloadServiceToken> sTokens = new ArrayList<>();
	private static final List<Request> sPending = new ArrayList<>();

	public static class DownloadServiceToken {
		private final ContextWrapper mWrappedContext;
		private final ServiceConnection mConnection;

		DownloadServiceToken(ContextWrapper context, ServiceConnection connection) {
			mWrappedContext = context;
			mConnection = connection;
		}
	}

	private static class Request {
		final String url;
		final String path;
		final DefaultProgressListener listener;

		Request(String url, String path, DefaultProgressListener listener) {
			this.url = url;
			this.path = path;
			this.listener = listener;
		}
	}

	public static boolean isInitialized() {
		return sService != null;
	}

	public static DownloadServiceToken bindToService(Context context) {
		// The wrapper is kept in the token, so unbinding uses the same context that bound.
		ContextWrapper wrapper = new ContextWrapper(context);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				sService = ((BaseDownloadService.LocalBinder) binder).getService();
				// Requests queued before binding start now, in the order they were made.
				for (Request request : sPending) sService.download(request.url, request.path, request.listener);
				sPending.clear();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				sService = null;
			}
		};
		// On a failed bind no token is returned, and queued requests keep waiting.
		if (!wrapper.bindService(new Intent(wrapper, DownloadService.class), connection, Context.BIND_AUTO_CREATE)) {
			return null;
		}
		DownloadServiceToken token = new DownloadServiceToken(wrapper, connection);
		sTokens.add(token);
		return token;
	}

	public static void unbindFromService(DownloadServiceToken token) {
		// An unknown or already unbound token is ignored, so unbinding twice does nothing.
		if (token == null || !sTokens.remove(token)) return;
		token.mWrappedContext.unbindService(token.mConnection);
		// The service is forgotten only once the last token unbinds; downloads then queue again.
		if (sTokens.isEmpty()) sService = null;
	}

	public static void download(String url, String path, DefaultProgressListener listener) {
		if (sService != null) {
			sService.download(url, path, listener);
		} else {
			sPending.add(new Request(url, path, listener));
		}
	}

	public static void stopDownload(String url) {
		if (sService != null) {
			sService.stopDownload(url);
			return;
		}
		// While unbound, a stop removes every queued request for that url.
		for (int i = sPending.size() - 1; i >= 0; i--) {
			if (sPending.get(i).url.equals(url)) sPending.remove(i);
		}
	}
}
