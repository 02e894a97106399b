/*
 * Stamps each request passing through this OkHttp interceptor with one fixed User-Agent header,
 * replacing any value it already had, then sends the rewritten request on down the chain.
 */
package com.melvinia.beacon.internal.core.api

import android.app.Application
import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class UserAgentInterceptor(app: Application) : Interceptor {

    private val userAgentKey = "User-Agent"
    /**
     * Built once per instance from the app label and device info, e.g. "Beacon Android/1.0.1
     * (BrandX; ModelY; Android 13)".
     */
    private val userAgentName: String =
        "${app.applicationInfo.loadLabel(app.packageManager)} Android/1.0.1 " +
            "(${Build.BRAND}; ${Build.MODEL}; " +
            "Android ${Build.VERSION.RELEASE})"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain == null) throw RuntimeException("Interceptor.chain is null")
        return chain.proceed(
            chain.request().newBuilder().header(userAgentKey, userAgentName).build()
        )!!
    }
}
