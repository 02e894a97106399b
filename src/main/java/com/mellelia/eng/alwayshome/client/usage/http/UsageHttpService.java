/*
 * Retrofit interface that posts a form-encoded request to "usage/" with a device name, a start, an
 * end and a resolution. The reply is parsed as UsageData wrapped in BaseHttpResponse.
 */
package com.mellelia.eng.alwayshome.client.usage.http;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.usage.UsageData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UsageHttpService {
    /**
     * Values for the "resolution" form field.
     */
    int HOUR = 2;
    int DAY = 3;

    @FormUrlEncoded
    @POST("usage/")
    public Call<BaseHttpResponse<UsageData>> getUsageData(@Field("device_name") String device_name, @Field("start") String start, @Field("end") String end, @Field("resolution") int resolution);
}
