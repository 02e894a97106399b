package com.studio.autoupdate;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.studio.autoupdate.download.DefaultProgressListener;
import com.studio.autoupdate.download.DownloadFile;
import com.studio.autoupdate.download.IConfig;
import com.studio.autoupdate.download.IOperator;
import com.studio.autoupdate.download.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files by HTTP GET, one thread a file, keeping a record of each through the operator
 * and telling the listener, on the main thread, how it goes.
 */
public abstract class BaseDownloadService extends BaseService {
	private static final String TAG = "BaseDownloadService";

	private IOperator mOperator;
	private IConfig mConfig;
	/**
	 * Keyed by url; tasks remove themselves on their own threads while callers add and stop, hence
	 * a concurrent map.
	 */
	private final Map<String, DownloadTask> mTasks = new ConcurrentHashMap<>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	protected abstract IOperator createOperator();

	protected abstract IConfig createConfig();

	public class LocalBinder extends Binder {
		public BaseDownloadService getService() {
			return BaseDownloadService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mOperator = createOperator();
		mConfig = createConfig();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	/**
	 * Starts downloading url into path, unless that url is already on its way.
	 */
	public void download(String url, String path, DefaultProgressListener listener) {
		// A url already downloading is ignored, even with another path or listener.
		if (mTasks.containsKey(url)) return;
		DownloadTask task = new DownloadTask(url, path, listener);
		mTasks.put(url, task);
		new Thread(task, "download").start();
	}

	public void stopDownload(String url) {
		DownloadTask task = mTasks.get(url);
		// Takes effect only between reads: the copy loop checks the flag after each chunk.
		if (task != null) task.stopped = true;
	}

	private class DownloadTask implements Runnable {
		private final DownloadFile file = new DownloadFile();
		private final DefaultProgressListener listener;
		private volatile boolean stopped;

		DownloadTask(String url, String path, DefaultProgressListener listener) {
			this.listener = listener;
			file.setKey(url);
			file.setFilePath(path);
			file.setFileName(new File(path).getName());
			file.setState(DownloadFile.STATE_WAITING);
		}

		@Override
		public void run() {
			// Earlier records of the url are deleted, so each url has a single record.
			List<DownloadFile> old = mOperator.queryFile("key = ?", new String[]{file.getKey()});
			if (old != null) {
				for (DownloadFile record : old) mOperator.deleteFile(record.getId());
			}
			file.setId(mOperator.insertFile(file));
			File target = new File(file.getFilePath());
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(file.getKey()).openConnection();
				connection.setConnectTimeout(mConfig.getConnectTimeoutMillis());
				connection.setReadTimeout(mConfig.getReadTimeoutMillis());
				// Any non-2xx code, such as 404, goes the error path as ERROR_NETWORK.
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				// An unknown length (-1) becomes 0; progress then stays at 0 and the size is set
				// from the bytes read.
				file.setFileSize(Math.max(connection.getContentLength(), 0));
				file.setMimeType(connection.getContentType());
				file.setState(DownloadFile.STATE_DOWNLOADING);
				File folder = target.getParentFile();
				if (folder != null && !folder.exists()) folder.mkdirs();
				copy(connection.getInputStream(), target);
				if (stopped) {
					target.delete();
					finish(DownloadFile.STATE_STOPPED);
				} else {
					if (file.getFileSize() == 0) file.setFileSize(file.getHaveRead());
					finish(DownloadFile.STATE_FINISHED);
				}
			} catch (IOException e) {
				Logger.debug(TAG, "download failed: " + e);
				// The partial file is removed and the task dropped, so the url can be downloaded
				// again.
				target.delete();
				mTasks.remove(file.getKey());
				file.setState(DownloadFile.STATE_STOPPED);
				mOperator.updateFile(file);
				// ERROR_FILE only for a FileNotFoundException with an unwritable parent folder.
				final int error = e instanceof java.io.FileNotFoundException && target.getParentFile() != null
						&& !target.getParentFile().canWrite() ? DefaultProgressListener.ERROR_FILE : DefaultProgressListener.ERROR_NETWORK;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) listener.onError(file, error);
					}
				});
			} finally {
				if (connection != null) connection.disconnect();
			}
		}

		private void copy(InputStream in, File target) throws IOException {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				// -1 so the first chunk always records progress.
				int lastPercent = -1;
				int n;
				while (!stopped && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					file.setHaveRead(file.getHaveRead() + n);
					// Example: 2,500,000 of 10,000,000 bytes gives 25; the record and listener are
					// updated only when this changes.
					int percent = file.getFileSize() > 0 ? (int) (file.getHaveRead() * 100 / file.getFileSize()) : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						mOperator.updateFile(file);
						post(DownloadFile.STATE_DOWNLOADING);
					}
				}
			} finally {
				out.close();
				in.close();
			}
		}

		private void finish(int state) {
			// Removed before the listener hears, so it may start the same url again at once.
			mTasks.remove(file.getKey());
			file.setState(state);
			mOperator.updateFile(file);
			post(state);
		}

		private void post(final int state) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.onProgressChanged(file, state);
				}
			});
		}
	}
}
