/*
 * Adds the stored cookie to outgoing OkHttp requests once the datastore reports it is initialized,
 * and otherwise passes requests through untouched.
 */
package com.melvinia.beacon.internal.core.api.cookies

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class DocsCookieInterceptor(
    private val cookieDatastore: CookieDatastore
) : Interceptor {

    private val cookieKey = "Cookie"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain == null) throw RuntimeException("Interceptor.chain is null")

        val request = chain.request()

        // The datastore is read on every request, so a later change to it applies to the next
        // call.
        return if (cookieDatastore.initialized) {
            // header() replaces any Cookie header the request already carried.
            chain.proceed(request.newBuilder().header(cookieKey, cookieDatastore.cookie).build())!!
        } else {
            chain.proceed(request)
        }
    }
}
