/*
 * Checks a server for a newer app version, decides whether an update is forced, optional or not
 * offered, and then downloads and installs the package. check fetches an UpdateInfo asynchronously
 * and hands it to onPostExecute. onPostExecute sets the numeric mState, notifies the
 * UpdateListener and opens UpdateDialogActivity when an update applies. startDownload builds a
 * progress notification and starts the transfer through DownloadServiceUtil;
 * AppDownloadProListener turns its callbacks into messages for MyHandle. MyHandle updates the
 * notification and, once the package's signatures match the installed app's, launches the system
 * installer. One instance is shared through getInstance and cleared by exit.
 */
package com.studio.autoupdate;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpAdapter;
import com.mellelia.eng.alwayshome.client.model.UpdateInfo;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.studio.autoupdate.download.DefaultProgressListener;
import com.studio.autoupdate.download.DownloadFile;
import com.studio.autoupdate.download.Logger;
import com.studio.autoupdate.http.UpdateHttpService;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateApp {
	
	/**
	 * Holds the latest server response, which each successful check replaces; notification text is
	 * built from this field, while startDownload takes the download URL from its own argument.
	 */
	protected UpdateInfo mUpdateInfo = new UpdateInfo();
	/**
	 * Created lazily by getInstance; the Context passed on the first call is kept for the
	 * instance's lifetime, and contexts passed on later calls are ignored.
	 */
	private static UpdateApp mUpdateApp;
	
	private Context mContext;
	private DownloadServiceUtil.DownloadServiceToken mDownloadServiceToken;
	/**
	 * Resolved once when the class loads, so APP_FOLDER points at the external storage root as it
	 * was at that moment.
	 */
	private static final String ROOT_DIR = Environment.getExternalStorageDirectory().toString();
	public static final String APP_FOLDER = ROOT_DIR + "/auto_update/";
	/**
	 * One notification id is reused for the progress, failure and install posts, so each post
	 * replaces the previous one.
	 */
	public static final int Update_Notification_Id = 1638801;
	private String TAG = "UpdateApp";
	
	private static final String channelID = "update-ts";
	private static final String channelName = "update";
	
	/**
	 * Local path of the package being downloaded; startDownload sets it and MyHandle reads it when
	 * the download completes.
	 */
	private String	mFileStr = "";

	private UpdateListener mUpdateListener;
	/**
	 * Status code passed to the listener: 2 means no update is offered, 3 forced, 7 optional, 4
	 * downloading, 5 cancelled, and 6 covers a non-zero server code, a download error or a
	 * signature mismatch.
	 */
	private int mState = 1;
	private final int MODE_COVER = 1;
	private final int MODE_UNCOVER = 0;
	
	/**
	 * Created in the constructor, so its messages are handled on the looper of the thread that
	 * first called getInstance.
	 */
	private MyHandle mHandle = null;
	private boolean mForDialog = false;

	private NotificationManager mNotificationManager = null;
	private MyNotificationCompat builder;
	private PendingIntent mPendingIntent = null;
	private NotificationChannel notificationChannel = null;
	
	private UpdateApp(Context context){
		this.mContext = context;
		checkFolder(APP_FOLDER);
		
		mHandle = new MyHandle();
	}
	public static UpdateApp getInstance(Context context) {
		if (mUpdateApp == null) {
			mUpdateApp = new UpdateApp(context);
		}
		return mUpdateApp;
	}
	
	public void init(){
		if (!DownloadServiceUtil.isInitialized()) {
			// Binds only when the download service is not yet set up; the returned token is what
			// exit later unbinds.
			mDownloadServiceToken = DownloadServiceUtil.bindToService(mContext.getApplicationContext());
		}
	}
	
	/**
	 * Compares dot-separated versions segment by segment: the longer segment wins, segments of
	 * equal length compare as strings, and if all shared segments match, the version with more
	 * segments is greater. For example, 1.10.2 against 1.9.5 returns 1 because 10 is longer than
	 * 9, and 1.2 against 1.2.0 returns -1. Null input or any exception gives 0.
	 */
	public static int compareAppVersion(String version1, String version2){
		if(null == version1 || null == version2){
			return 0;
		}
		int result = 0;
		try{
			String[] versionArr1 = version1.split("\\.");
			String[] versionArr2 = version2.split("\\.");
			int minLen = Math.min(versionArr1.length, versionArr2.length);
			int diff = 0;
			for(int i = 0; i < minLen; i++){
				diff = versionArr1[i].length() - versionArr2[i].length();
				if(diff != 0){
					result = diff;
					break;
				}else{
					result = versionArr1[i].compareTo(versionArr2[i]);
					if(result != 0){
						break;
					}
				}
			}
			if(result == 0){ //compare version length
				result = versionArr1.length - versionArr2.length;
			}
		}catch(Exception e){
			e.printStackTrace();
			result = 0;
		}
		return result;
	}

	/**
	 * Returns the SHA-1 of the app's first signing certificate as uppercase two-digit hex bytes
	 * joined by colons, or null if the package or algorithm is not found. The loop adds a colon
	 * after every byte and the last one is cut off afterwards, so 20 bytes give 59 characters.
	 */
	public String get_sha1_cert() {
		String sign = null;
		try {
			PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] arrSignature = pkgInfo.signatures;
			byte[] cert = arrSignature[0].toByteArray();
			byte[] sha1 = MessageDigest.getInstance("SHA1").digest(cert);
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < sha1.length; i++) {
				String stmp = (java.lang.Integer.toHexString(sha1[i] & 0XFF)).toUpperCase(Locale.US);
				if (stmp.length() == 1)
					hexString.append("0");
				hexString.append(stmp);
				hexString.append(":");
			}
			sign = hexString.toString();
			sign = sign.substring(0, sign.length() - 1);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sign;
	}
	
	/**
	 * Clears mForDialog and picks one of two update endpoints based on the ToolUtils flag. Only
	 * onSuccess is overridden here: it stores the response data and runs onPostExecute.
	 */
	public void check() {
		Logger.debug(TAG, "---------check------------");
		mForDialog = false;
		UpdateHttpService service = HttpAdapter.instance.create(UpdateHttpService.class);
		if(ToolUtils.isThunderSurf()) {
			service.update_ts().enqueue(new BaseHttpCallback<BaseHttpResponse<UpdateInfo>>() {
				@Override
				public void onSuccess(Call<BaseHttpResponse<UpdateInfo>> call, Response<BaseHttpResponse<UpdateInfo>> response) {
					UpdateApp.this.mUpdateInfo = response.body().data;
					UpdateApp.this.onPostExecute();
				}
			});
		} else {
			service.update().enqueue(new BaseHttpCallback<BaseHttpResponse<UpdateInfo>>() {
				@Override
				public void onSuccess(Call<BaseHttpResponse<UpdateInfo>> call, Response<BaseHttpResponse<UpdateInfo>> response) {
					UpdateApp.this.mUpdateInfo = response.body().data;
					UpdateApp.this.onPostExecute();
				}
			});
		}
	}
	
	protected void onPostExecute() {
		// Starts at 6, which stays when the server code is non-zero, so the listener then receives
		// null info.
		mState = 6;
		
		if(mUpdateInfo.code == 0){
			String currentVersion = getVersionName();
			// An update is offered only when the server's current version is newer than the
			// installed one. The installed version is then compared with latest_compatible: for
			// example, installed 1.2 with latest compatible 1.3 forces the update, while installed
			// 1.4 makes it optional.
			if(null != mUpdateInfo.current && compareAppVersion(mUpdateInfo.current.number, currentVersion) > 0){
				//compare latest_compatible version
				int result = compareAppVersion(currentVersion, mUpdateInfo.latest_compatible.number);
				if(result < 0){ //force update
					mUpdateInfo.isForce = true;
					mState = 3;
				}else{
					mUpdateInfo.isForce = false;
					mState = 7;
				}
			}else{
				mState = 2;
			}
		}
		
		// builds not signed with the release certificate never offer an update
		String cert_slt = get_sha1_cert();
		// Overrides whatever was decided above, including the non-zero server code case, so state
		// 6 becomes 2 and the listener then receives the info object.
		if(null != cert_slt && !cert_slt.equals("8F:70:EF:B8:3C:21:A9:8D:10:83:F4:C3:37:FE:E4:60:37:38:95:13")){
			mUpdateInfo.isForce = false;
			mState = 2;
		}
		
		if (mUpdateListener != null){
			mUpdateListener.onUpdateReturned(mState, mState==6 ? null : mUpdateInfo);
		}
		
		// Only the forced and optional states open the dialog, passing the info as an extra keyed
		// by the class's simple name; NEW_TASK is needed because mContext is a plain Context.
		if(mState == 3 || mState == 7) {
			Intent intent = new Intent(mContext, UpdateDialogActivity.class);
			intent.putExtra(UpdateInfo.class.getSimpleName(), mUpdateInfo);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		Logger.debug(TAG, "UpdateStatus.status:" + mState);
	}

	/**
	 * Must run before any download message arrives, since MyHandle uses builder and
	 * mNotificationManager; on the O path a low-importance channel is registered first so the
	 * builder's channel id exists.
	 */
	private void initNotification() {
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if(MyNotificationCompat.isAndroid_O()) {
			notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		builder = new UpdateApp.MyNotificationCompat(mContext.getApplicationContext());
		builder.setSmallIcon(mContext.getApplicationInfo().icon);
		builder.setTicker("downloading new version:" + mUpdateInfo.current.number);
		builder.setContentTitle("UPDATE");
		builder.setContentText("downloading new version:" +  mUpdateInfo.current.number );
		builder.setNumber(0);
		builder.setAutoCancel(true);
		mNotificationManager.notify(Update_Notification_Id, builder.build());
	}

	private void sendEmptyHandle(int code){
		mHandle.sendEmptyMessage(code);
	}
	
	private void sendMessage(Message msg){
		mHandle.sendMessage(msg);
	}
	
	/**
	 * Runs on the handler's looper and turns download events into notification updates: 65537
	 * means completion, 65538 failure, and 65539 progress, with the percentage carried in arg1.
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandle extends Handler{

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 65537: { // download complete: launch the installer
					// The downloaded package must carry exactly the installed app's signature set;
					// otherwise the install is skipped and the notification shows the failure.
					if (!hasInstalledAppSignature(mFileStr)) {
						mState = 6;
						builder.setContentInfo("fail to download：Version"+mUpdateInfo.current.number);
						mNotificationManager.notify(Update_Notification_Id, builder.build());
						break;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// On Android N and later with a matching target SDK, a FileProvider content
					// URI with read and write grants lets the installer open the file; otherwise a
					// plain file URI is passed.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && AlwayshomeApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Uri apkUri = FileProvider.getUriForFile(mContext, "com.thundersurf.app.fileprovider", new File(mFileStr));
						intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						intent.setDataAndType(Uri.fromFile(new File(mFileStr)), "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					
					mNotificationManager.notify(Update_Notification_Id, builder.build());
					mContext.startActivity(intent);
					
					// Once the installer has started, the progress notification is removed, and on
					// the O path its channel is removed too.
					mNotificationManager.cancel(Update_Notification_Id);
					if (MyNotificationCompat.isAndroid_O()) {
						mNotificationManager.deleteNotificationChannel(channelID);
					}
				}
				break;

				case 65538: { // download failed
					builder.setContentInfo("fail to download：Version"+mUpdateInfo.current.number);
					mNotificationManager.notify(Update_Notification_Id, builder.build());
				}
				break;

				case 65539:{ // progress update
					int progress = msg.arg1;
					// The fixed maximum of 100 matches the percentage computed in
					// AppDownloadProListener.
					builder.setProgress(100, progress, false);
					builder.setContentInfo(progress + "%");
					mNotificationManager.notify(Update_Notification_Id, builder.build());
				}break;

				default:
					break;
			}
		}

	}
	
	public void setUpdateListener(UpdateListener updateListener){
		this.mUpdateListener = updateListener;
	}

	/**
	 * Returns true only when both the archive at apkPath and the installed package report
	 * signatures and the two sets are equal, ignoring order and duplicates; missing data or any
	 * exception gives false.
	 */
	@SuppressWarnings("deprecation")
	private boolean hasInstalledAppSignature(String apkPath) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| installedInfo.signatures == null || installedInfo.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Falls back to 0 when the package lookup fails.
	 */
	private int getVersionCode() {
    	int versionCode;
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(mContext.getApplicationInfo().packageName, 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = 0;
		}
		return versionCode;
	}

	/**
	 * Falls back to 1.0.0 when the package lookup fails.
	 */
	private String getVersionName() {
		String versionName = "1.0.0";
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(mContext.getApplicationInfo().packageName, 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Clearing the static instance makes the next getInstance build a fresh one with a new Handler
	 * and context.
	 */
	public void exit(){
		DownloadServiceUtil.unbindFromService(mDownloadServiceToken);
		mUpdateApp = null;
		Logger.debug(TAG, "exit.....");
	}
	
	/**
	 * The file name is the MD5 of the URL bytes, so the same URL always maps to the same path
	 * under APP_FOLDER; a null argument throws before any state changes.
	 */
	public void startDownload(UpdateInfo updateApkInfo) {
		if (updateApkInfo == null) { throw new RuntimeException(UpdateInfo.class.getName()+"不能为空");}
		mState = 4;
		initNotification();
		String filename = MD5Util.getMD5ofByte(updateApkInfo.current.url.getBytes());
		this.mFileStr = APP_FOLDER + filename;
		
		DownloadServiceUtil.download( updateApkInfo.current.url, mFileStr, new AppDownloadProListener());
		Logger.debug(TAG, "startDownload[开始下载：" + updateApkInfo.toString() + "]");
	}
	
	/**
	 * Stops the transfer by URL and sets state 5, leaving the notification untouched.
	 */
	public void cancelDownload(UpdateInfo updateApkInfo) {
		if (updateApkInfo == null) { throw new RuntimeException(UpdateInfo.class.getName()+"不能为空");}
		mState = 5;
		DownloadServiceUtil.stopDownload(updateApkInfo.current.url);
		Logger.debug(TAG, "cancelDownload[取消下载：" + updateApkInfo.toString() + "]");
	}

	private class AppDownloadProListener extends DefaultProgressListener {

		private long haveRead = 0;
		private long fileSize = 1;
		/**
		 * A progress value of 5 signals completion and 4 is ignored; any other value triggers a
		 * percentage computed as bytes read times 100 over file size, so 512000 of 2048000 bytes
		 * gives 25.
		 */
		@Override
		public void onProgressChanged(DownloadFile downloadFile, int progress) {
			super.onProgressChanged(downloadFile, progress);
			int cpro = 0;
			if(progress == 5){
				sendEmptyHandle(65537);//下载完成
				
			}else if(progress == 4){
				;
			}else {
				haveRead = downloadFile.getHaveRead();
				fileSize = downloadFile.getFileSize();
				cpro = (int) (haveRead*100/fileSize);
				Message msg = new Message();
				msg.arg1 = cpro;
				msg.what = 65539;
				sendMessage(msg);
			}

		}

		/**
		 * Sets state 6 and asks the handler to show the failure text on the notification.
		 */
		@Override
		public void onError(DownloadFile downloadFile, int errorCode) {
			super.onError(downloadFile, errorCode);
			mState = 6;
			sendEmptyHandle(65538);//下载失败
		}
		
	}
    
	public void setLogDebug(boolean logDebug){
		Logger.setDebug(logDebug);
	}
    
	/**
	 * MODE_UNCOVER leaves an existing folder untouched, so only a missing one is created.
	 */
	private void checkFolder(String dir){
		if (!isExist(dir)) {
			createFolder(dir, MODE_UNCOVER);
		}
	} 
	
	private boolean isExist(String path) {
		boolean isH = false;
		if(TextUtils.isEmpty(path)){
			return isH;
		}
		try {
			File file = new File(path);
			isH = file.exists();
		} catch (Exception e) {
		}  
		return isH;
	}
    
	/**
	 * With MODE_COVER an existing folder is deleted and recreated; otherwise only a missing one is
	 * created. Exceptions are printed and ignored.
	 */
	private void createFolder(String dirPath, int mode){
		try {
			File folder = new File(dirPath);
			if (folder.exists()) {
				if (mode == MODE_COVER) {
					folder.delete();
					folder.mkdirs();
				}
			} else {
				folder.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//方便处理Android8.0以上的消息通知
	private static class MyNotificationCompat{

		/**
		 * The constructor picks one of two builders once: a channel-bound Notification.Builder
		 * when isAndroid_O holds, or NotificationCompat.Builder otherwise; each setter forwards to
		 * whichever one exists.
		 */
		private boolean isAndroid_O;
		private NotificationCompat.Builder builder = null;
		private Notification.Builder builder_O = null;

		/**
		 * Requires both the device and the app's target SDK to be O or later; only then are the
		 * channel and the channel-bound builder used.
		 */
		public static boolean isAndroid_O(){
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AlwayshomeApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		}

		private MyNotificationCompat(Context context){
			if(isAndroid_O()) {
				isAndroid_O = true;
				builder_O = new Notification.Builder(context.getApplicationContext(), channelID);
				// Keeps the repeated progress posts from alerting the user each time.
				builder_O.setOnlyAlertOnce(true);
			} else {
				isAndroid_O = false;
				builder = new NotificationCompat.Builder(context.getApplicationContext());
			}
		}

		public MyNotificationCompat setSmallIcon(@DrawableRes int icon){
			if(isAndroid_O) builder_O.setSmallIcon(icon);
			else builder.setSmallIcon(icon);
			return this;
		}

		public MyNotificationCompat setTicker(CharSequence tickerText){
			if(isAndroid_O) builder_O.setTicker(tickerText);
			else builder.setTicker(tickerText);
			return this;
		}

		public MyNotificationCompat setContentTitle(CharSequence title){
			if(isAndroid_O) builder_O.setContentTitle(title);
			else builder.setContentTitle(title);
			return this;
		}

		public MyNotificationCompat setContentText(CharSequence text){
			if(isAndroid_O) builder_O.setContentText(text);
			else builder.setContentText(text);
			return this;
		}

		/**
		 * On the O path the info text goes to the subtext field instead.
		 */
		public MyNotificationCompat setContentInfo(CharSequence info){
			if(isAndroid_O) builder_O.setSubText(info);
			else builder.setContentInfo(info);
			return this;
		}

		public MyNotificationCompat setNumber(int number){
			if(isAndroid_O) builder_O.setNumber(number);
			else builder.setNumber(number);
			return this;
		}

		public MyNotificationCompat setAutoCancel(boolean autoCancel){
			if(isAndroid_O) builder_O.setAutoCancel(autoCancel);
			else builder.setAutoCancel(autoCancel);
			return this;
		}

		public MyNotificationCompat setProgress(int max, int progress, boolean indeterminate){
			if(isAndroid_O) builder_O.setProgress(max, progress, indeterminate);
			else builder.setProgress(max, progress, indeterminate);
			return this;
		}

		public Notification build(){
			if(isAndroid_O) return builder_O.build();
			else return builder.build();
		}
	}
}
