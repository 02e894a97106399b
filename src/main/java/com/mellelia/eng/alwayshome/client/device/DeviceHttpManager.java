/*
 * Lazily created singleton that builds device-status Retrofit calls through HttpExcutor's device
 * service, always passing AppConstant.DEVICD_ID as the device identifier. The returned Call is not
 * run here; the caller enqueues or executes it.
 */
package com.mellelia.eng.alwayshome.client.device;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;

import retrofit2.Call;

public class DeviceHttpManager {

	private static DeviceHttpManager instance;

	public static DeviceHttpManager getInstance() {
		if (instance == null) {
			// The lock is a string literal, which Java interns, so every caller synchronizes on
			// the same object.
			synchronized ("lock") {
				if (instance == null) {
					instance = new DeviceHttpManager();
				}
			}
		}
		return instance;
	}

	private DeviceHttpManager() {
	}

	/**
	 * 设备在线
     */
	public Call<BaseHttpResponse> online(String name) {
		return HttpExcutor.getInstance().getDeviceServices().online(name,AppConstant.DEVICD_ID);
	}

	/**
	 * 设备离线
     */
	public Call<BaseHttpResponse> offline(String name) {
		return HttpExcutor.getInstance().getDeviceServices().offline(name,AppConstant.DEVICD_ID);
	}

	/**
	 * 设备使用率变更
	 */
	public Call<BaseHttpResponse> usage(int usage) {
		return HttpExcutor.getInstance().getDeviceServices().usage(usage, AppConstant.DEVICD_ID);
	}
}
