/*
 * Retrofit interface for device and configuration endpoints, resolved against the client's base
 * URL. The methods marked @FormUrlEncoded send each @Field as a name=value pair in the POST body.
 * getSharingHpRegisterStatus instead serializes the UserInfo object as the whole request body
 * through the client's converter.
 */
package com.mellelia.eng.alwayshome.client.device;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.RegisterStatus;
import com.mellelia.eng.alwayshome.client.model.UserConfigurationInfo;
import com.mellelia.eng.alwayshome.client.model.user.UserInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface DeviceHttpServices {

	/**
	 * 设备在线
	 */
	@FormUrlEncoded
	@POST("online/")
	Call<BaseHttpResponse> online(@Field("name") String name, @Field("alias") String alias);

	/**
	 * 设备离线
	 */
	@FormUrlEncoded
	@POST("offline/")
	Call<BaseHttpResponse> offline(@Field("name") String name, @Field("alias") String alias);

	/**
	 * 设备使用率变更
	 */
	@FormUrlEncoded
	@POST("usage/")
	Call<BaseHttpResponse> usage(@Field("usage") int usage, @Field("device_name") String alias);

	/**
	 * Sends the credentials as form fields username and password, and the reply's data is read as
	 * UserConfigurationInfo.
	 */
	@FormUrlEncoded
	@POST("network_manage/get_configuration/")
	Call<BaseHttpResponse<UserConfigurationInfo>> getConfiguration(@Field("username") String usn, @Field("password") String psw);

	@POST("get_sharing_hp_register_status/")
	Call<BaseHttpResponse<RegisterStatus>> getSharingHpRegisterStatus(@Body UserInfo userInfo);
}
