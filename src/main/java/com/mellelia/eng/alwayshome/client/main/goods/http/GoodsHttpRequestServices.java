/*
 * Declares the Retrofit endpoints for plans, packages, bookings, payment orders and order
 * histories, with paths relative to the client's base URL. Each method returns an unexecuted Call
 * that the caller enqueues, as GoodListFragment does with getPlanList and getPackageList. Three
 * endpoints come in pairs whose second member has a "_ts" suffix and a "-ts" path but identical
 * parameters; GoodListFragment chooses within the plan-list pair using ToolUtils.isThunderSurf().
 */
package com.mellelia.eng.alwayshome.client.main.goods.http;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.goods.PackageDetail;
import com.mellelia.eng.alwayshome.client.model.goods.PackageInfo;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.model.goods.PlanInfo;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface GoodsHttpRequestServices {

    @GET("plans/")
    Call<BaseHttpResponse<List<PlanDetail>>> getPlanList();

    @GET("plans-ts/")
    Call<BaseHttpResponse<List<PlanDetail>>> getPlanList_ts();

    /**
     * The int argument replaces {plan-id} in the path; for example, 42 gives plan-detail/42/.
     */
    @GET("plan-detail/{plan-id}/")
    Call<PlanInfo> getPlanInfo(@Path("plan-id") int orderId);

    /**
     * Sent as a form-encoded body; each entry of the map becomes its own form field alongside
     * device_type, plan, pid and ptype.
     */
    @FormUrlEncoded
    @POST("book/")
    Call<BaseHttpResponse> bookPlan(@Field("device_type") String check_backImg,
                                    @FieldMap Map<String, String> imgs,
                                    @Field("plan") int plan_id,
                                    @Field("pid") String pid,
                                    @Field("ptype") String ptype);

    @FormUrlEncoded
    @POST("book-ts/")
    Call<BaseHttpResponse> bookPlan_ts(@Field("device_type") String check_backImg,
                                         @FieldMap Map<String, String> imgs,
                                         @Field("plan") int plan_id,
                                         @Field("pid") String pid,
                                         @Field("ptype") String ptype);

    /**
     * Both amounts go into the form body as doubles, and the response data is a single string.
     */
    @FormUrlEncoded
    @POST("ali-order/")
    Call<BaseHttpResponse<String>> getAliOrder(@Field("subject") String subject,
                                               @Field("total_fee") double total_fee,
                                               @Field("currency") String currency,
                                               @Field("rmb_fee") double rmb_fee,
                                               @Field("body") String body,
                                               @Field("plan_id") int plan_id);

    @FormUrlEncoded
    @POST("ali-order-ts/")
    Call<BaseHttpResponse<String>> getAliOrder_ts(@Field("subject") String subject,
                                               @Field("total_fee") double total_fee,
                                               @Field("currency") String currency,
                                               @Field("rmb_fee") double rmb_fee,
                                               @Field("body") String body,
                                               @Field("plan_id") int plan_id);

    @GET("packages/")
    Call<BaseHttpResponse<List<PackageDetail>>> getPackageList();

    /**
     * The package id fills {package-id}; the reply is parsed straight into PackageInfo without the
     * BaseHttpResponse wrapper.
     */
    @GET("package-detail/{package-id}/")
    Call<PackageInfo> getPackageInfo(@Path("package-id") int packageId);

    /**
     * The form body carries only the package id, under the field name "package".
     */
    @FormUrlEncoded
    @POST("recharge/")
    Call<BaseHttpResponse> recharge(@Field("package") int packageId);

    /**
     * Order histories reuse the list item models: recharge orders come back as PackageDetail and
     * booking orders as PlanDetail.
     */
    @GET("recharge-order-list/")
    Call<BaseHttpResponse<List<PackageDetail>>> getRechargeOrderList();

    @GET("book-order-list/")
    Call<BaseHttpResponse<List<PlanDetail>>> getBookOrderList();
}
