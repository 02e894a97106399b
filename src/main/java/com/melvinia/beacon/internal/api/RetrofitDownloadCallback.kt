/*
 * Adapts Retrofit's asynchronous download callback to the data source's one, sending a successful
 * body to onBody and network failures, non-2xx statuses and missing bodies to onError.
 */
package com.melvinia.beacon.internal.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RetrofitDownloadCallback(val callback: BeaconRemoteDataSource.DownloadCallback) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Network and conversion failures are passed on with their original Throwable.
        callback.onError(t)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            // A successful response without a body reaches onError.
            response.body()?.let { callback.onBody(it) } ?: callback.onError(Throwable("Server sent no body"))
        } else {
            // The HTTP status is not passed on; onError receives only a generic Throwable.
            callback.onError(Throwable("Server contact failed"))
        }
    }
}
