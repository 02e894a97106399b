/*
 * Declares the account endpoints as a Retrofit interface; every method returns an unsent Call that
 * the caller queues or runs. Form endpoints send @Field values URL-encoded, and the register and
 * startup endpoints send a whole request object as the body. Paths without a leading slash resolve
 * against the base URL's path, while those starting with "/" resolve from the host root.
 */
package com.mellelia.eng.alwayshome.client.user.service;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.DayFreePlan;
import com.mellelia.eng.alwayshome.client.model.GuidPage;
import com.mellelia.eng.alwayshome.client.model.GuidRequest;
import com.mellelia.eng.alwayshome.client.model.HostList;
import com.mellelia.eng.alwayshome.client.model.user.ReferPageInfo;
import com.mellelia.eng.alwayshome.client.model.user.ReffernalInfo;
import com.mellelia.eng.alwayshome.client.model.user.RegistRequest;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface UserHttpRequestServices {

    /**
     * The map named header is merged into the form fields, not sent as HTTP headers.
     */
    @FormUrlEncoded
    @POST("login/")
    Call<UserDetail> login(@Field("device_type") String device_type, @FieldMap Map<String, String> header, @Field("username") String username, @Field("password") String password);

    /**
     * UserHttpManager.login sends empty account_type and access_token here; only login_ts passes
     * real values.
     */
    @FormUrlEncoded
    @POST("login-ts/")
    Call<UserDetail> login_ts(@Field("device_type") String device_type, @FieldMap Map<String, String> header, @Field("username") String username, @Field("password") String password,
                              @Field("account_type") String account_type, @Field("access_token") String access_token, @Field("trial_email") String trial_email);

    /**
     * The RegistRequest is serialized whole as the request body, so its field names become the
     * body's keys.
     */
    @POST("register/")
    Call<BaseHttpResponse> regist(@Body RegistRequest request);

    @POST("register-ts/")
    Call<BaseHttpResponse> regist_ts(@Body RegistRequest request);


    @POST("logout/")
    Call<BaseHttpResponse> logout();

    @POST("startup-guide/")
    Call<BaseHttpResponse<GuidPage>> startup(@Body GuidRequest request);

    /**
     * This GET overload takes no parameters; the POST overload below is chosen by argument count.
     */
    @GET("customer-detail/")
    Call<BaseHttpResponse<UserDetail>> getUserInfo();

    /**
     * UserHttpManager.getUserInfo calls this overload with "thundersurf" or an empty product_type.
     */
    @FormUrlEncoded
    @POST("customer-info/")
    Call<BaseHttpResponse<UserDetail>> getUserInfo(@Field("username") String username, @Field("device_type") String device_type, @Field("device_meta") String device_meta, 
    	                            @Field("product_type") String product_type, @Field("DeviceIdentifier") String DeviceIdentifier);

    @FormUrlEncoded
    @POST("change-password/")
    Call<BaseHttpResponse> changePsw(@Field("password") String password);

    @FormUrlEncoded
    @POST("customer-update/")
    Call<BaseHttpResponse> updateInfo(@Field("name") String name, @Field("remark") String remark);

    @FormUrlEncoded
    @POST("reset-password/")
    Call<BaseHttpResponse> resetPsw(@Field("username") String username);

    @FormUrlEncoded
    @POST("reset-password-ts/")
    Call<BaseHttpResponse> resetPsw_ts(@Field("username") String username);

    /**
     * The leading slash makes this path resolve from the host root, skipping any path in the base
     * URL.
     */
    @FormUrlEncoded
    @POST("/restful/get-app-message/")
    Call<BaseHttpResponse<String>> getAppMessage(@Field("username") String username);

    @FormUrlEncoded
    @POST("device-info/")
    Call<BaseHttpResponse<UserDetail>> getDeviceInfo(@Field("username") String username, @Field("device_type") String device_type, @Field("device_meta") String device_mata);

    @GET("/refprograms")
    Call<BaseHttpResponse<List<ReferPageInfo>>> getRefprograms();


    /**
     * Also rooted at the host. UserHttpManager.getHostList reads only data.ip from the reply.
     */
    @GET("/restful/host-list")
    Call<BaseHttpResponse<HostList>> getHostList();

    /**
     * The Java parameter details is sent under the form key log_entry; the returned String is
     * stored as the log_info flag.
     */
    @FormUrlEncoded
    @POST("/log-receiver/")
    Call<BaseHttpResponse<String>> log_receiver(@Field("username") String username, @Field("log_entry") String details);

    @GET("/share-url")
    Call<BaseHttpResponse<String>> getShareUrl();

    @GET("/referring/")
    Call<BaseHttpResponse<ReffernalInfo>> getReferrals();

    @GET("/myreferrals/")
    Call<BaseHttpResponse<String>> getMyreferrals();

    @FormUrlEncoded
    @POST("get_day_free_plan/")
    Call<BaseHttpResponse<DayFreePlan>> get_day_free_plan(@Field("username") String username, @Field("trial_email") String trial_email, 
    	                                                    @Field("product_type") String product_type);

    /**
     * Takes the plan_id, plus the same username, trial_email and product_type fields as
     * get_day_free_plan above.
     */
    @FormUrlEncoded
    @POST("use_day_free_plan/")
    Call<BaseHttpResponse> use_day_free_plan(@Field("plan_id") String plan_id, @Field("username") String username, @Field("trial_email") String trial_email, 
    	                                        @Field("product_type") String product_type);


    @FormUrlEncoded
    @POST("upload-fcm-key/")
    Call<BaseHttpResponse> upload_fcm_key(@Field("username") String username, @Field("device_type") String device_type, @Field("product_type") String product_type,
                                           @Field("device_id") String device_id, @Field("fcm_key") String fcm_key);


    /**
     * Every value is sent as a form string, including flow_r and flow_w, so the caller does any
     * number formatting.
     */
    @FormUrlEncoded
    @POST("use-vpn-event/")
    Call<BaseHttpResponse> use_vpn_event(@Field("event_type") String event_type, @Field("flow_r") String flow_r, @Field("flow_w") String flow_w, 
    	                                @Field("product_type") String product_type, @Field("email") String email, @Field("DeviceIdentifier") String DeviceIdentifier);
}
