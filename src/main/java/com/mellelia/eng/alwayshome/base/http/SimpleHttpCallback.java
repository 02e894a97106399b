/*
 * Callback for callers that ignore the result: onSuccess reads the body and does nothing with it.
 */
package com.mellelia.eng.alwayshome.base.http;

import retrofit2.Call;
import retrofit2.Response;

public class SimpleHttpCallback<T extends BaseHttpResponse> extends BaseHttpCallback<T> {

    @Override
    public void onSuccess(Call<T> call, Response<T> response) {

        BaseHttpResponse baseResponse = response.body();
    }
}
