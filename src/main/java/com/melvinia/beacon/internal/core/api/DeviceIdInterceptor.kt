/*
 * Stamps each outgoing request with the datastore's install id in the device-id header before
 * passing it down the OkHttp chain.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class DeviceIdInterceptor(private val datastore: BeaconDatastore) : Interceptor {

    private val headerKey = "Beacon-Device-ID"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain != null) {
            val request = chain.request()
                .newBuilder()
                .header(headerKey, datastore.installId)
                .build()

            return chain.proceed(request)
        } else {
            // A null chain cannot be proceeded, so it fails instead of returning a response.
            throw RuntimeException("Interceptor.chain is null")
        }
    }
}
