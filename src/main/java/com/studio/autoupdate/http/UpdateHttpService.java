package com.studio.autoupdate.http;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.UpdateInfo;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The app's backend: the released versions, for the update check.
 */
public interface UpdateHttpService {

    @GET("update/")
    Call<BaseHttpResponse<UpdateInfo>> update();

    @GET("update-ts/")
    Call<BaseHttpResponse<UpdateInfo>> update_ts();
}
