/*
 * Classifies the device's active connection into a small set of string labels and builds yes/no
 * checks on top of that label. getNetworkType does the core work. It reads the active network from
 * ConnectivityManager and reports Wi-Fi directly. Any other connection is sorted by its telephony
 * network type into 2G or 3G. isNetworkAvailable and isCmwap both call getNetworkType first and
 * then branch on the label it returns.
 */
package com.studio.autoupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtil {

	private NetWorkUtil(){
		
	}
	
	/**
	 * String labels compared by the checks below; getNetworkType only ever returns UNKNOWN, WIFI,
	 * NET_2G or NET_3G.
	 */
	public static class NetworkType{
		
		public static final String UNKNOWN = "unknown";
		
		public static final String WIFI = "wifi";
		
		public static final String NET_CMNET = "cmnet";
		
		public static final String NET_CMWAP = "cmwap";
		
		public static final String NET_2G = "2G";
		
		public static final String NET_3G = "3G";
		
	}
	
	public static boolean isNetworkAvailable(Context mContext) {
		String netType = getNetworkType(mContext);
		// Only the UNKNOWN label matches here, because every other value getNetworkType returns
		// differs from it, so any Wi-Fi or mobile connection counts as available.
		if (NetworkType.UNKNOWN.endsWith(netType)) {
			return false;
		} else {
			return true;
		}
	}
	
	public static String getNetworkType(Context mContext){
		String netType = NetworkType.UNKNOWN;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (null == networkInfo) {
			return netType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = NetworkType.WIFI;
		} else {
			// Any active network that is not Wi-Fi, mobile or otherwise, is sorted by the
			// telephony network type: the five older radio types map to 2G, and every other value,
			// including unknown or newer ones, maps to 3G.
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			int networkClass = telephonyManager.getNetworkType();
			switch (networkClass) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return NetworkType.NET_2G;
				default:
					return NetworkType.NET_3G;
			}
		}
		return netType;
	}
	
	public static boolean isCmwap(Context context){
		final String netType = NetWorkUtil.getNetworkType(context);
		// The lookup runs only for a 2G label; the mobile network's extra info must read cmwap,
		// ignoring case, and any exception yields false.
		if(NetworkType.NET_2G.equals(netType)){
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
				if(cm!=null){
					NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);    
					if(netInfo!=null&&netInfo.isConnected()){
						if(NetworkType.NET_CMWAP.equalsIgnoreCase(netInfo.getExtraInfo())){
							return true;
						}
					}
				}
			} catch (Exception e) {
			} 
		}
		return false;
	}
	
}
