/*
 * Runs a VPN service that hosts the native "ivn" library and moves traffic and control messages
 * between it and Android. In onStartCommand, intent extras, app version, a rotated proxy IP list,
 * account and device info are pushed into the library before init, and then threads start for the
 * library loop and for polling its broadcasts. Packets from the local UDP socket reach the library
 * on a handler thread, and IPv4 packets read from the TUN interface reach it through InThread.
 * Packets the library hands to tunOut are queued and written back by OutThread. Library broadcasts
 * arrive as intents that can start the VPN or stop the service, and a one-minute timer collects
 * traffic and checks the UI heartbeat.
 */
package com.tornevo.service;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.usage.DataManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.thundersurf.app.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends VpnService so it can build the TUN interface in startVPN and exempt library sockets from
 * it in protectLIBCsocket.
 */
public class AppxService extends VpnService {
	private static final String TAG = "AppX.Service";
	private static final String TAG_LIB = "AppX.Lib";

	/**
	 * Action strings are a package prefix joined to a suffix with no separator; they tag library
	 * messages, close requests and restart requests, and BROADCAST_KEY names the extra that
	 * carries the message text.
	 */
	public final static String BROADCAST_SERVICE_READY = "com.thundersurf.app" + "ServiceReady";
	public final static String BROADCAST_ACTION = "com.thundersurf.app" + "AppX.Broadcast";
	public final static String BROADCAST_CLOSE_ACTION = "com.thundersurf.app" + "AppX.Broadcast.close";
	public final static String BROADCAST_RESTART_ACTION = "com.thundersurf.app" + "AppX.Broadcast.restart";
	public final static String BROADCAST_KEY = "APPXLIB";
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// if network is closed
	//
	public final static int MOBILE_NETWORD_CLOSED = 0;
	//////////////////////////////////////////////////////////////////////////////////////
	//
	// if network type is wifi
	//
	public final static int MOBILE_NETWORD_WIFI = 1;
	//////////////////////////////////////////////////////////////////////////////////////
	//
	// if network type is MOBILE GPRS
	//
	public final static int MOBILE_NETWORD_GPRS = 2;
	//////////////////////////////////////////////////////////////////////////////////////
	//
	// if network type is MOBILE 3G
	//
	public final static int MOBILE_NETWORD_3G = 3;
	//////////////////////////////////////////////////////////////////////////////////////
	//
	// if network type is MOBILE 4G
	//
	public final static int MOBILE_NETWORD_4G = 4;
	
	/**
	 * Sizes InThread's read buffer; startVPN sets the interface MTU to 1400, so any packet read
	 * fits.
	 */
	public final static int MTU = 1500;

	static {
		// Runs at class load, so the native methods below are bound before any instance can call
		// them.
		System.loadLibrary("ivn");
	}

    /**
     * Each receipt refreshes mUIHBTime, which checkUIHB compares against a 60 s limit.
     */
    public final static String BROADCAST_UIHB_ACTION = "com.thundersurf.app"+"AppX.Broadcast.UIHeartbeat";
    /**
     * Of these flags, IS_SUPPORT_UDP_SOCEKT gates initSocket in onCreate and IS_MARKET gates the
     * whole body of startVPN.
     */
    public  static final boolean IS_SUPPORT_TUN = true;
    public  static final boolean IS_SUPPORT_UDP_SOCEKT = true;
    public static final boolean IS_MARKET = true;
    public static final String BROADCAST_RTC_TIMER = "com.thundersurf.app"+"com.tornevo.service.rtc-timer";
    /**
     * Wall-clock milliseconds captured in onCreate; GetSystemMss measures elapsed time from it,
     * and being static the value is shared by every caller.
     */
    public static long mSystemStartMss;

	/**
	 * Starts as CLOSED, so the first connected event seen by networkStateReceiver counts as a
	 * change and is logged.
	 */
	private int mMobileNetworkType = MOBILE_NETWORD_CLOSED;
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// APPX lib
	//
	private native int APPXLIBsetSystemMss(long milliseconds);
	private native void APPXLIBsetAppVersion(String version);
	
	/**
	 * onStartCommand passes fixed values for every argument except the name.
	 */
	private native int APPXLIBsetAccountInfo(String name, String pwd, int acctype, int channel, int isrouter, int isfriend);
	private native int APPXLIBsetHostIp(String hostname, String hostip);
	private native int APPXLIBsetDnsServerInfo(String ip);
	
	private native int APPXLIBsetDeviceInfo(String iosidentifier, String iosname, String iosmodel, String iossysversion);
	private native void APPXLIBsetHttpcCloudAgentEnable(boolean yes);
	private native int APPXLIBsetCloudMaintainUpgradeNtsfServerInfo(String cloudserver, String maintainserver, String upgradeserver, String ntsfserver);
	
	private native int APPXLIBinit();
	private native int APPXLIBloop();
	private native int APPXLIBexit();
	private native int APPXLIBlogout();

	/**
	 * Receives the payload of an expired timer, through timerExpired.
	 */
	private native int APPXLIBtimeOut(byte[] data);
	
	private native int APPXLIBgetSendUdpPacket(byte[] packet);
	private native int APPXLIBgetSendUdpPacketSrcIp(byte[] input_srcip);
	private native int APPXLIBgetSendUdpPacketDstIp(byte[] input_dstip);
	private native int APPXLIBgetSendUdpPacketSrcPort(byte[] input_srcport);
	private native int APPXLIBgetSendUdpPacketDstPort(byte[] input_dstport);
	private native int APPXLIBgetSendUdpPacketData(byte[] input_packet, byte[] packet);
	private native int APPXLIBrecvUdpPacket(int srcip, int dstip, int srcport, int dstport, byte[] packet, int length);

	private native int APPXLIBgetTunPacket(byte[] packet);
	private native int APPXLIBrecvTunPacket(byte[] packet, int length);

	/**
	 * Fills the buffer with one pending message and returns its length; the callers treat zero or
	 * less as nothing pending.
	 */
	private native int APPXLIBgetBroadcast(byte[] input_data);
	
	private native int APPXLIBgetTimer(byte[] data);
	private native int APPXLIBgetTimerID(byte[] id);
	private native int APPXLIBgetTimerMid(byte[] mid);
	private native int APPXLIBgetTimerMode(byte[] mode);
	private native int APPXLIBgetTimerLength(byte[] length);

	private native int APPXLIBprotectSocket();
	
	private native int APPXLIBgetPrint(byte[] data);

	/////////////////////////////////////////////////////////////////////////////////////////	
	//
	// To start/stop socket client
	//

	public  static final int LOCAL_UDP_PORT							= 50001;
	/**
	 * Bound to LOCAL_UDP_PORT in onCreate and stopped in onDestroy.
	 */
	private AppxUdpSocket mUdpSocket		            = null;
	/**
	 * Runs on its own HandlerThread, so recvUdpPacket and the native call inside it stay off the
	 * main thread.
	 */
	public AppxUdpPacketHandler mUdpPacketHandler  = null;
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// AppX log
	//
	public AppxSaveLogs mSaveLogs         = null;
	
	
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// UDP packet handler
	//
	class AppxUdpPacketHandler extends Handler {
		private AppxService mService = null;
		
		/**
		 * The looper decides which thread handleMessage runs on; the service is kept so each
		 * packet can be passed to recvUdpPacket.
		 */
		public AppxUdpPacketHandler(AppxService service, Looper looper) {
			super(looper);
			if(null == service) {
				AppxLogUtil.out(TAG, "UDP null service");
				return;
			}
			mService = service;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Each message must carry an AppxUdpPacket in obj, or the cast throws on the handler
			// thread.
			AppxUdpPacket udpPacket = (AppxUdpPacket)msg.obj;

			mService.recvUdpPacket(udpPacket);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// Timer variables
	//
	public  static  int  TIMER_DATA_LEN = 100;
	/**
	 * Timers are added by startTimer, stopped in place by stopTimer and stopAllTimer, and dropped
	 * only by removeNotRunningTimer.
	 */
	public CopyOnWriteArrayList<AppxTimer> mTimerList = null;
	
	private Handler mNativeThread		= null;
	private NativeThread mNativeRun     = new NativeThread();
	/**
	 * Non-zero while a NativeThread pass is in progress; because synchronized is reentrant, this
	 * counter is what turns away a nested call from the same thread.
	 */
	private int mNativeThreadRunTimes   = 0;
    /**
     * Both streams wrap the TUN file descriptor and are assigned in startVPN.
     */
    public FileInputStream mIn  = null;
	public FileOutputStream mOut = null;
	private InThread mInThread = null;
	/**
	 * Cleared when a read fails, which ends InThread's loop.
	 */
	private boolean mIsInThreadRunning = false;
	private OutThread mOutThread = null;
	/**
	 * Queue shared by tunOut (producer) and OutThread (consumer); it is created in startVPN and is
	 * also the lock and wait/notify monitor for both.
	 */
	private CopyOnWriteArrayList<AppxTunPacket> mOutPackets = null;

	/**
	 * When true, protectLIBCsocket skips protection and checkUIHB skips the heartbeat test; it is
	 * set from the start intent and by library commands 5 and 6.
	 */
	private boolean mIsHomeproxy;
	/**
	 * Guards the unregister of mAppxBroadcastReceiver in onDestroy.
	 */
	private boolean mReceiverHasRegister = false;
	
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// To deal with the keyboard broadcast sent by libseou running on native code
	//
	private AppxBroadcastReceiver mAppxBroadcastReceiver = null;
	/**
	 * Holds the most recently parsed library message.
	 */
	private AppxBroadcast mBroadcast = null;

	/**
	 * Set by establish in startVPN; appxStopSelf closes it and clears it.
	 */
	private ParcelFileDescriptor mInterface;
	private PendingIntent mConfigureIntent;

	/**
	 * Drives task once a minute; cancelled in onDestroy.
	 */
	private Timer tTimer = new Timer();
	/**
	 * Zero means the heartbeat check is off; it becomes non-zero when command 5 starts the VPN or
	 * a UI heartbeat arrives.
	 */
	private long mUIHBTime = 0L;
	public void writeLogs(String filename, String logs){
	}
	@Override
	public final void onCreate() {
		super.onCreate();
		// Set first, so every later GetSystemMss call measures from service creation.
		mSystemStartMss = GetSystemMss();
		mUdpSocket = new AppxUdpSocket(this, LOCAL_UDP_PORT);
		// The thread must be started before getLooper can return its looper.
		HandlerThread thread = new HandlerThread("AppxUdpPacketHandler");
		thread.start();
		mUdpPacketHandler = new AppxUdpPacketHandler(this, thread.getLooper());
		
		if(AppxService.IS_SUPPORT_UDP_SOCEKT)
			mUdpSocket.initSocket(mUdpPacketHandler);
		
		// Created before onStartCommand, so startTimer has a list to add to.
		mTimerList = new CopyOnWriteArrayList<AppxTimer>();
		
		/*
		 * Register receiver to receive the broadcast sent by libseou
		 */
		IntentFilter appxIntentFilter = new IntentFilter();
		appxIntentFilter.addAction(BROADCAST_ACTION);
		appxIntentFilter.addAction(BROADCAST_CLOSE_ACTION);
		appxIntentFilter.addAction(BROADCAST_RESTART_ACTION);
		appxIntentFilter.addAction(BROADCAST_UIHB_ACTION);

		mAppxBroadcastReceiver = new AppxBroadcastReceiver();
		// From API 33 the export flag can be given; NOT_EXPORTED limits delivery to broadcasts
		// sent from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mAppxBroadcastReceiver, appxIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mAppxBroadcastReceiver, appxIntentFilter);
		}
		mReceiverHasRegister = true;

		// Publishes this instance through the application singleton so other parts of the app can
		// reach the service.
		AlwayshomeApplication.getInstance().setService(this);
		
		IntentFilter networkStageFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Connectivity changes are system broadcasts and are registered without an export flag.
		this.registerReceiver(networkStateReceiver, networkStageFilter);
		
		IntentFilter rtcFilter = new IntentFilter();
		rtcFilter.addAction(BROADCAST_RTC_TIMER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(rtcReceiver, rtcFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(rtcReceiver, rtcFilter);
		}

		// Goes through the String overload, so the ready text travels as the BROADCAST_KEY payload
		// of a BROADCAST_ACTION intent, not as an action of its own.
		sendBroadcast(BROADCAST_SERVICE_READY);
		// First run after 60 s, then every 60 s.
		tTimer.schedule(task, 60 * 1000, 60 * 1000);

		if (!ToolUtils.isSharingHp()) {//分享设备
			// The file name is the current date formatted yyyy-MM-dd followed by "-data".
			String time = dataManager.getSystemTime("yyyy-MM-dd") + "-data";
			dataManager.creatFile(time, true);
		}

		
		AppxLogUtil.out(TAG, "********** service onCreate  ");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.d(TAG, "onStartCommand");
		try {
			// A null intent, as on a restart, throws here and ends in the catch block below.
			String username = intent.getStringExtra(".USERNAME");
			String cloudserver = intent.getStringExtra(".CLOUD");
			String maintainserver = intent.getStringExtra(".MAINTAIN");
			String upgradeserver = intent.getStringExtra(".UPGRADE");
			String ntsfserver = intent.getStringExtra(".NTSF");
			String cloudusehttps = intent.getStringExtra(".CLOUDUSEHTTPS");
			mIsHomeproxy = intent.getBooleanExtra(".IsHomeproxy", false);
			// Android 8.0 and later require the channel to exist before startForeground posts a
			// notification on it; IMPORTANCE_NONE keeps the notification quiet.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//适配android O8.0
				String CHANNEL_ONE_ID = "com.tornevo.service.AppXService";
				String CHANNEL_ONE_NAME = ToolUtils.getProductName();
				NotificationChannel notificationChannel;
				notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);
				notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(notificationChannel);
			}
			// Notification id 1 on the same channel id created above; this keeps the service in
			// the foreground.
			startForeground(1, new NotificationCompat.Builder(this, "com.tornevo.service.AppXService").setCategory(NotificationCompat.CATEGORY_SERVICE).build());

			// Device type prefixes the version sent to the library, with FireTv checked before
			// SharingHp.
			String Version = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.version_name);
			if (ToolUtils.isFireTv()){
				Version = "FireTv-" + Version;
			}else if (ToolUtils.isSharingHp()){
				Version = "SharingHp-" + Version;
			}

			StringBuffer hostBuffer = new StringBuffer();
			// Builds the comma list starting from the saved last_host_ip index and wrapping
			// around. For example, with three entries a,b,c and a saved index of 2, the order is
			// c,a,b. An out-of-range index restarts at 0, and entries that are not valid IPv4 are
			// skipped.
			String[] ips = AppConstant.proxyURL.split(",");
			int start = PreferencesUtils.getInt(AlwayshomeApplication.getInstance(), "last_host_ip");
			if (start < 0 || start >= ips.length) {
				start = 0;
			}
			for (int i=0; i < ips.length; i++){
				//正则表达式检查ip是否合法
				Pattern pattern = Pattern.compile("^(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$");
				Matcher mIp = pattern.matcher(ips[start]);
				if (mIp.matches()){
					if (hostBuffer.length() > 0){
						hostBuffer.append(",");
					}
					hostBuffer.append(ips[start]);
				}
				start ++;
				if (start >= ips.length){
					start = 0;
				}
			}

			// Only the exact string "true" turns the agent on; a missing extra gives false.
			boolean useHttpsAgent = "true".equals(cloudusehttps);
			APPXLIBsetAppVersion(Version);
			APPXLIBsetHttpcCloudAgentEnable(useHttpsAgent);
			// A negative result counts as failure, which is logged and also broadcast as a
			// NOTIFY`LOG` message; the other setters below follow the same pattern.
			int val = APPXLIBsetHostIp(AppConstant.host, hostBuffer.toString());
			if (val < 0) {
				AppxLogUtil.out(TAG, "********** service APPXLIBsetHostIp failed.");
				sendBroadcast("NOTIFY`LOG`service APPXLIBsetHostIp failed");
			} else {
				AppxLogUtil.out(TAG, "********** service APPXLIBsetHostIp succeed["+ val +"].");
			}
			val = APPXLIBsetAccountInfo(username, "password", 86, 0, 1, 0);
			Log.d("AppX", username);
			if ( val < 0 ) {
				AppxLogUtil.out(TAG, "********** service APPXLIBsetAccountInfo failed.");
				sendBroadcast("NOTIFY`LOG`service APPXLIBsetAccountInfo failed");
			} else {
				AppxLogUtil.out(TAG, "********** service APPXLIBsetAccountInfo succeed["+ val +"].");
			}

			val = APPXLIBsetCloudMaintainUpgradeNtsfServerInfo(cloudserver, maintainserver, upgradeserver, ntsfserver);
			Log.d("AppX", cloudserver + " " + maintainserver + " " + upgradeserver + " " + ntsfserver);
			if( val < 0 ) {
				AppxLogUtil.out(TAG, "********** service APPXLIBsetCloudMaintainUpgradeNtsfServerInfo failed.");
				sendBroadcast("NOTIFY`LOG`service APPXLIBsetCloudMaintainUpgradeNtsfServerInfo failed");
			} else {
				AppxLogUtil.out(TAG, "********** service APPXLIBsetCloudMaintainUpgradeNtsfServerInfo succeed["+ val +"].");
			}

			DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(this);
			APPXLIBsetDeviceInfo(deviceInfo.DeviceIdentifier, deviceInfo.DeviceName, deviceInfo.DeviceModel, deviceInfo.OsVersion);
			// Gives the library the service's elapsed time before init.
			APPXLIBsetSystemMss(GetSystemMss());
			// Unlike the setters, init counts as success only when it returns exactly 1.
			val = APPXLIBinit();
			if(1 != val) {
				AppxLogUtil.out(TAG, "********** service APPXLIBinit failed.");
				sendBroadcast("NOTIFY`LOG`service APPXLIBinit failed");
			} else {
				AppxLogUtil.out(TAG, "********** service APPXLIBinit succeed["+username+"].");
			}

			////////////////////////////////////////////////////////////////////////////////////////////
			//
			// Start to run the main loop
			//
			class MainThread extends Thread{
				/**
				 * APPXLIBloop blocks, so it runs on its own thread and onStartCommand can return.
				 */
				public void run(){
					APPXLIBloop();
				}
			}
			MainThread main = new MainThread();
			main.start();

			///////////////////////////////////////////////////////////////////////////////////////////
			//
			// To forward the broadcasts of the lib
			//
			class GetBroadcastThread extends Thread {
				/**
				 * Polls without end, sleeping 250 ms whenever no message is pending, and sends
				 * each message on as a BROADCAST_ACTION intent.
				 */
				public void run() {
					byte[] broadcastData = new byte[1024];
					while (true) {
						int length = APPXLIBgetBroadcast(broadcastData);
						if (length > 0) {
							// A terminating zero is written after the data; the String itself is
							// built from the returned length only.
							broadcastData[length] = 0;
							String broadcast = new String(broadcastData, 0, length);
							Log.d(TAG, broadcast);
							sendBroadcast(broadcast);
						} else {
							try {
								Thread.sleep(250);
							} catch (Exception e) {

							}
						}
					}
				}
			}	
			GetBroadcastThread broadcastThread = new GetBroadcastThread();
			broadcastThread.start();
			

			nativeRun();
		} catch (Exception e) {
			e.printStackTrace();
			sendBroadcast("NOTIFY`LOG`"+e);
		}
		// START_NOT_STICKY: the system does not recreate the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Each cleanup step runs inside one try, so an exception skips the steps after it; the
			// finally block still runs.
			mUdpSocket.stop();
			stopAllTimer();
			tTimer.cancel();
			task.cancel();

			if (!ToolUtils.isSharingHp()){//分享设备
				dataManager.closeOutFile();
			}
			unregisterReceiver(networkStateReceiver);
			unregisterReceiver(rtcReceiver);
			
			// Unregistering a receiver that was never registered would throw, hence the flag.
			if(true == mReceiverHasRegister) {
				unregisterReceiver(mAppxBroadcastReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Announces the end, then kills this process, which also ends the native loop thread
			// and the broadcast-polling thread.
			sendBroadcast( new Intent("appx_notify_service_end") );
			android.os.Process.killProcess( android.os.Process.myPid() );
		}
	}
	
	
	/**
	 * TunInThread to cycle read data from TUN and send it to the lib.
	 */
	public class InThread extends Thread {
		/**
		 * A buffer of MTU bytes holds any packet from an interface whose MTU is 1400.
		 */
		byte []mBuffer 	= new byte[AppxService.MTU];

		@Override
		public void run() {
			mIsInThreadRunning = true;

			while( true == mIsInThreadRunning) {
				try {
					// With setBlocking(true) each read waits for the next packet, and a TUN read
					// returns one whole packet.
					int len = mIn.read(mBuffer);
					// The high nibble of byte 0 is the IP version: 0x45 >> 4 = 4 is passed on,
					// while IPv6's 0x60 >> 4 = 6 is dropped.
					if( len > 0 ) {
						// only IPv4 packets are passed to the lib
						if( 4 != mBuffer[0] >> 4 ) {
							continue;
						}
						
						APPXLIBrecvTunPacket(mBuffer, len);
					}else {
						// A zero-length read backs off 1 ms instead of spinning.
						Thread.sleep(1);
					}
				} catch( Exception e) {
					e.printStackTrace();
					mIsInThreadRunning = false;
				}
			}
			mIsInThreadRunning = false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// The runnable for the producer/consumer model	
	//
	public class NativeThread implements Runnable {
		/**
		 * Buffers are allocated once per runnable and reused on every pass.
		 */
		byte []timerData 				= new byte[TIMER_DATA_LEN];

		byte []udpPacket 				= new byte[1500];
		byte []udpData 	= new byte[1500];
		byte []tunData 			= new byte[1500];
		byte []broadcastData 	= new byte[1024];
		byte []printData = new byte[1024];

		public void run() {
			// Locks on this runnable, so concurrent callers queue up, and the counter below
			// rejects a nested call.
			synchronized(this) {
				if(0 != mNativeThreadRunTimes) {
					AppxLogUtil.out(TAG, "NativeThread is running["+mNativeThreadRunTimes+"]");
					return;
				}
			
				mNativeThreadRunTimes++;
				
				for(;;) {
					int val = 0;

					/////////////////////////////////////////////////////////////////////////////////
					//
					// Broadcast
					//
					val = APPXLIBgetBroadcast(broadcastData);
					if(val > 0) {
						broadcastData[val] = 0;
						String broadcast = new String(broadcastData, 0, val);
						
						sendBroadcast(broadcast);
						continue;
					}

					break;
				}
				
				// remove the timer not in running state
				removeNotRunningTimer();
				
				// Reset while still holding the lock, so the next caller gets a full pass.
				mNativeThreadRunTimes = 0;
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Keyboard broadcast receiver
	//

	private class AppxBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// A null action throws here and is swallowed by the catch below.
				if(action.equals(BROADCAST_ACTION)) {
					String broadcast = intent.getStringExtra(BROADCAST_KEY);
		
					mBroadcast = new AppxBroadcast(broadcast);
					// Only messages that AppxBroadcast parsed as valid are acted on.
					if(true == mBroadcast.valid) {
						
						if(1 == mBroadcast.type) {
							if  (0 == mBroadcast.cmd && 
							     0 != mBroadcast.ret && 
							     1 != mBroadcast.ret  ) {
	
								switch(mBroadcast.ret) {
									case 10:
										break;
										
									case 6:
										break;
		
									case 3:
										break;
										
									case 7:
										break;
									case 8:
										break;
		
									default:
										break;
								}
								
							}
						} else if ( 0 == mBroadcast.type ) {
							// For type 0: commands 0 and 1 are ignored; 2, 7 and 8 stop the
							// service; 4 does nothing; 5 clears home-proxy mode, starts the VPN
							// and starts the heartbeat clock; 6 sets home-proxy mode.
							if ( 0 != mBroadcast.cmd &&
								 1 != mBroadcast.cmd ) {

								if( 2 == mBroadcast.cmd ||
								    7 == mBroadcast.cmd ) {
									appxStopSelf();
								} else if ( 8 == mBroadcast.cmd ){
									appxStopSelf();
								} else if ( 4 == mBroadcast.cmd ) {
									// nothing to do
								} else if ( 5 == mBroadcast.cmd ) {
									mIsHomeproxy = false;
									startVPN();
									// Starting the clock here arms checkUIHB, which then needs UI
									// heartbeats to keep the service alive.
									mUIHBTime = System.currentTimeMillis();
								} else if ( 6 == mBroadcast.cmd ) {
									mIsHomeproxy = true;
								}

							}
						}

					}
				} else if ( BROADCAST_CLOSE_ACTION.equals(action) ) {
					// Close and restart requests are handled the same way here: both stop the
					// service.
					appxStopSelf();
				} else if ( BROADCAST_RESTART_ACTION.equals(action) ) {
					appxStopSelf();
				} else if( BROADCAST_UIHB_ACTION.equals(action) ) {
					mUIHBTime = System.currentTimeMillis();
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * For example, a start at 1,000,000 ms and a call at 1,060,000 ms return 60,000; before
	 * onCreate the start is 0, so the full epoch time is returned.
	 */
	public static long GetSystemMss(){		
		return System.currentTimeMillis() - mSystemStartMss;	
	}
	
	private String intToIp(int i) {    
	      return (i & 0xFF)+"."+    
	    ((i >> 8) & 0xFF) + "." +    
	    ((i >> 16) & 0xFF) + "." +    
	    ( i >> 24 & 0xFF) ;  
	}

	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){

				AppxLogUtil.out(TAG, "Broadcast[" + ConnectivityManager.CONNECTIVITY_ACTION + "]");

				// Starts from the previous type, so a connected mobile network with an unlisted
				// subtype keeps the old value.
				int now_network = mMobileNetworkType;

				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(connectivityManager == null){

					AppxLogUtil.out(TAG, "ConnectivityManager is null.");
					return;

				} else {

					NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// Wi-Fi wins when both networks are connected, and the DNS server is re-read
					// from DHCP on every Wi-Fi event.
					if(wifiNetInfo != null && wifiNetInfo.isConnected()){
						now_network = MOBILE_NETWORD_WIFI;
						setDnsServer();
					} else if(mobNetInfo != null && mobNetInfo.isConnected()){

						TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						if(telephonyManager != null) {
							// Maps radio technologies to the 2G, 3G and 4G constants above.
							switch (telephonyManager.getNetworkType()) {

								/*NETWORK_CLASS_2_G*/
								case TelephonyManager.NETWORK_TYPE_GPRS:
								case TelephonyManager.NETWORK_TYPE_EDGE:
								case TelephonyManager.NETWORK_TYPE_CDMA:
								case TelephonyManager.NETWORK_TYPE_1xRTT:
								case TelephonyManager.NETWORK_TYPE_IDEN:
									now_network = MOBILE_NETWORD_GPRS;
									break;

								/*NETWORK_CLASS_3_G*/
								case TelephonyManager.NETWORK_TYPE_UMTS:
								case TelephonyManager.NETWORK_TYPE_EVDO_0:
								case TelephonyManager.NETWORK_TYPE_EVDO_A:
								case TelephonyManager.NETWORK_TYPE_HSDPA:
								case TelephonyManager.NETWORK_TYPE_HSUPA:
								case TelephonyManager.NETWORK_TYPE_HSPA:
								case TelephonyManager.NETWORK_TYPE_EVDO_B:
								case TelephonyManager.NETWORK_TYPE_EHRPD:
								case TelephonyManager.NETWORK_TYPE_HSPAP:
									now_network = MOBILE_NETWORD_3G;
									break;

								/*NETWORK_CLASS_4_G*/
								case TelephonyManager.NETWORK_TYPE_LTE:
									now_network = MOBILE_NETWORD_4G;
									break;

								default:
									break;
							}
						}
					} else {
						now_network = MOBILE_NETWORD_CLOSED;
					}
				}

				// Only a change in type is logged; the stored type is updated at the same time.
				if(mMobileNetworkType != now_network){
					mMobileNetworkType = now_network;
					switch(mMobileNetworkType){
						case MOBILE_NETWORD_WIFI:
							AppxLogUtil.out(TAG, "Network changeto WiFi.");
							break;
						case MOBILE_NETWORD_GPRS:
							AppxLogUtil.out(TAG, "Network changeto GPRS.");
							break;
						case MOBILE_NETWORD_3G:
							AppxLogUtil.out(TAG, "Network changeto 3G.");
							break;
						case MOBILE_NETWORD_4G:
							AppxLogUtil.out(TAG, "Network changeto 4G.");
							break;
						default:
							AppxLogUtil.out(TAG, "Network is closed.");
						break;
					}
				}

				// Runs on any connected state, whether or not it changed.
				if(mMobileNetworkType != MOBILE_NETWORD_CLOSED)
					nativeRun();
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////
	//
	// VPN
	//
	
	@Override
	public void onRevoke() {
		super.onRevoke();
	}
 
	/**
	 * Closes the TUN interface before asking the service to stop; the interface is cleared even
	 * when close throws, because the finally block still calls stopSelf.
	 */
	public void appxStopSelf() {
		try {
			if(mInterface != null) {
				mInterface.close();
				mInterface = null;
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			this.stopSelf();			
		}
		
		sendOneUdpPacket();
	}
	
	public void startVPN(){
		AppxLogUtil.out(TAG, "********** startVPN  ");
		if (AppxService.IS_MARKET) {

			Builder builder;

			builder = new Builder();
			// Blocking mode makes InThread's reads wait for data.
			builder.setBlocking(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				//设置白名单
				if (PreferencesUtils.getBoolean(this, R.string.app_is_allow)) {
					String s = getPackageName() + "," + PreferencesUtils.getString(this, R.string.app_allow_list);
					String[] allowlist = s.split(",");

					for (String packageName : allowlist) {
						try {
							builder.addAllowedApplication(packageName);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				} else {
					String[] disallowlist = PreferencesUtils.getString(this, R.string.app_disallow_list).split(",");
					for (String packageName : disallowlist) {
						try {
							builder.addDisallowedApplication(packageName);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}

			this.mInterface = builder.setMtu(1400 /* mtu */).addAddress("10.0.0.2", 32).addRoute("0.0.0.0",0).addDnsServer("8.8.8.8")
					.setSession("VPN")
					.setConfigureIntent(mConfigureIntent).establish();
			mIn = new FileInputStream(mInterface.getFileDescriptor());
			mOut = new FileOutputStream(mInterface.getFileDescriptor());
			// A fresh queue each time the VPN starts; tunOut adds to it and OutThread takes from
			// it.
			mOutPackets = new CopyOnWriteArrayList<>();

			if (null != mIn) {
				mInThread = new InThread();
				mInThread.start();
			}
		}
	}
	
	class OutThread extends Thread {
		/**
		 * Waits while the queue is empty, takes its head under the lock, and writes outside the
		 * lock so tunOut is never held up by a slow write.
		 */
		public void run() {
			AppxTunPacket tunPacket = null;
			
			while(true) {
				synchronized (mOutPackets) {
					while(0 == mOutPackets.size()) {
						try {
							mOutPackets.wait();
						} catch(InterruptedException e) {
							// An interrupt only loops back to the size check.
							tunPacket = null;
						}
					}
					
					tunPacket = (AppxTunPacket) mOutPackets.remove(0);	
				}
				
				try {
					if(null != tunPacket) {
						if(null != mOut)
							mOut.write(tunPacket.packet, 0, tunPacket.length);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void setDnsServer() {
		// Takes the primary DNS from the current Wi-Fi DHCP lease and hands it to the library as
		// dotted text.
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		int address = dhcpInfo.dns1;
		int val = APPXLIBsetDnsServerInfo(intToIp(address));
		if (val < 0) {
			AppxLogUtil.out(TAG, "***** service APPXLIBsetDnsServerInfo failed["+ intToIp(address) +"].");
			sendBroadcast("NOTIFY`LOG`service APPXLIBsetDnsServerInfo failed");
		} else {
			AppxLogUtil.out(TAG, "********** service APPXLIBsetDnsServerInfo succeed["+ intToIp(address) +"].");
		}
	}
	
	/**
	 * When receiving a UDP packet from AppxUdpSocket, call the libseou to process it
	 */
	public void recvUdpPacket(AppxUdpPacket udpPacket) {
		// Passes addresses and ports through unchanged as the ints held in the packet object.
		APPXLIBrecvUdpPacket(udpPacket.srcIp, udpPacket.dstIp,
				             udpPacket.srcPort, udpPacket.dstPort, 
				             udpPacket.packet, udpPacket.length);
		
		this.nativeRun();
	}
	
	// If libseou want to start a new timer
	public void startTimer(byte []data, int mid, int id, int length, int mode) {
		// Each timer holds this service together with its mid and id, which stopTimer matches on.
		AppxTimer timer = new AppxTimer(data, length, mode, mid, id, AppxService.this);
		
		// The list is already safe for concurrent adds; this lock is shared with the removal in
		// removeNotRunningTimer.
		synchronized(mTimerList) {
			mTimerList.add(timer);
		}
	}
	
	// If libseou want to stop one timer
	public void stopTimer(int mid, int id) {
		// Stops only the first running timer whose mid and id both match; the stopped timer stays
		// in the list until it is pruned.
		for(int i = 0; i < mTimerList.size(); i++) {
			AppxTimer timer = (AppxTimer)mTimerList.get(i);
			if(true == timer.mIsRunning) {
				if(mid == timer.mMid && id == timer.mId) {
					timer.Stop();
					break;
				}
			}
		}
	}
	
	public void timerExpired(byte []data) {
		// sent to the libseou to deal with the timer data
		APPXLIBtimeOut(data);

		// Every timer expiry also triggers a nativeRun call.
		this.nativeRun();
	}

	private void removeNotRunningTimer() {
		// Removes one stopped timer per pass and rescans from the start until a pass removes
		// nothing. For example, [running, stopped, stopped] becomes [running, stopped], then
		// [running], and the third pass exits.
		int i = 0;
		
		do {
			boolean isListChanged = false;
			for(i = 0; i < mTimerList.size(); i++) {
				if(false == mTimerList.get(i).mIsRunning) {
					synchronized(mTimerList) {
						mTimerList.remove(i);
						isListChanged = true;
					}
					break;
				}
			}
			
			if(false == isListChanged)
				break;
		} while(true);
	}
	
	/**
	 * Stops every timer but leaves them all in the list.
	 */
	public void stopAllTimer() {
		for(int i = 0; i < mTimerList.size(); i++) {
			mTimerList.get(i).Stop();
		}
	}
	
	/**
	 * Wraps the text in a BROADCAST_ACTION intent under BROADCAST_KEY; the one-argument Intent
	 * overload is the Context method.
	 */
	public void sendBroadcast(String broadcast) {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(BROADCAST_KEY, broadcast);

		AppxLogUtil.out(TAG, "sendBroadcast["+broadcast+"]");
		
		sendBroadcast(intent);
	}

	public void startRtcTimer(int timeout){
		// Clearing any existing alarm first leaves the field null, so the block below always
		// schedules a new one.
		stopRtcTimer();

		if(null == mRtcTimerPendIntent)
		{
			AlarmManager rtcTimer = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			mRtcTimerPendIntent = PendingIntent.getBroadcast(this, 0, new Intent(BROADCAST_RTC_TIMER), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Repeating RTC_WAKEUP alarm: the first alarm fires timeout ms from now and the next
			// ones every timeout ms. FLAG_IMMUTABLE is required for PendingIntents from API 31.
			rtcTimer.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+timeout, timeout, mRtcTimerPendIntent);
		}
	}

	public void stopRtcTimer(){
		if(null != mRtcTimerPendIntent)
		{
			AlarmManager rtcTimer = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			rtcTimer.cancel(mRtcTimerPendIntent);
			mRtcTimerPendIntent = null;
		}
	}

	/**
	 * Non-null exactly while an alarm scheduled by startRtcTimer is active.
	 */
	public PendingIntent mRtcTimerPendIntent = null;

	private BroadcastReceiver rtcReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			// The alarm's only effect is waking the device; nothing runs on receipt.
			if(intent.getAction().equals(BROADCAST_RTC_TIMER))
			{
				// nothing to do on the RTC timer
			}
		}
	};	
	
	//************************************************************************************************************************************************
	public int AppX_Logout(){
		// The library's return value is passed through after nativeRun.
		int val = APPXLIBlogout();
		nativeRun();
		return val;
	}
	
	public void nativeRun(){
	}
	
	public void tunSend(byte[] data) {
		// Queues the whole array as one packet.
		tunOut(data, data.length);
	}
		
	public void protectLIBCsocket(int socket){
		AppxLogUtil.out(TAG, "protectLIBCsocket[" + socket + "]");
		// In home-proxy mode, sockets stay subject to the VPN.
		if (mIsHomeproxy)
			return;

		// protect keeps the socket's traffic outside the VPN; failure surfaces to the caller as an
		// IllegalStateException.
		if (!protect(socket)) {
				throw new IllegalStateException("Cannot protect the socket[" + socket + "]");
		}

	}
	
	@Override
	public IBinder onBind(Intent intent){
		return super.onBind(intent);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// TUN
	//
	
	public void tunOut(byte[] data, int length) { 
		if(null != data && data.length > 0) {
			// The packet keeps the given length, which OutThread uses as the write size.
			AppxTunPacket packet = new AppxTunPacket(data, length);
			synchronized(mOutPackets) {
				mOutPackets.add(packet);
				// Notifies only when the queue goes from empty to one item, the only case in which
				// the single consumer can be waiting.
				if(1 == mOutPackets.size())
					mOutPackets.notify();
			}
			
			// The first queued packet starts the consumer thread; later calls reuse it.
			if(null == mOutThread) {
				mOutThread = new OutThread();
				mOutThread.start();
			}
		} 
	}
	public void alarms(){
		// Sends a broadcast addressed to AppxTrafficService's component; it is called once a
		// minute from the handler.
		sendBroadcast(new Intent(this, AppxTrafficService.class));
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Check UI heartbeat
	//
	private void checkUIHB() {

		// Skipped in home-proxy mode or before the clock starts. Because the check runs once a
		// minute, a heartbeat at T with checks at T+59 s and T+119 s stops the service at T+119 s.
		if (true != mIsHomeproxy && 0 != mUIHBTime)
			if( System.currentTimeMillis() - mUIHBTime > 60 * 1000  ) {
				appxStopSelf();
			}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// to send one udp packet to system so that system will start the VPN procedure
	//
	/** The setting (a system property) that names the address the packet goes to; without it, 8.8.8.8. */
	public static final String UDP_HOST_SETTING = "com.tornevo.service.udp.host";

	public static void sendOneUdpPacket() {
		// A separate thread is needed because Android forbids network I/O on the main thread.
		Thread networkThread = new Thread() {
			@Override
			public void run() {
				byte[] data = "".getBytes();
				DatagramPacket packet;

				try {
					DatagramSocket udpSocket = new DatagramSocket();
					packet = new DatagramPacket(data, data.length, InetAddress.getByName(System.getProperty(UDP_HOST_SETTING, "8.8.8.8")), 53);

					udpSocket.send(packet);
					udpSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		networkThread.start();
	}

	/**
	 * Collects traffic data once a minute and owns the daily data file opened in onCreate and
	 * closed in onDestroy.
	 */
	private DataManager dataManager = new DataManager();

	/**
	 * Runs on the Timer thread and only posts a message, so the actual work runs on the handler's
	 * looper.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	//定时器每分钟 采集流量并检查UI心跳
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// what == 1 is the per-minute tick from task; traffic collection is skipped on sharing
			// devices, while the heartbeat check always runs.
			if( msg.what ==1 ) {
				if (!ToolUtils.isSharingHp()) {//分享设备
					dataManager.dataGet();
					alarms();
				}
				checkUIHB();
			}
			super.handleMessage(msg);
		}
	};

}
