/*
 * Assembles an OkHttpClient from options set through chained with* calls and applied in build.
 * Timeouts come first, then TLS support on old Android versions, logging, the optional cache and
 * the optional user-agent, device-id and cookie interceptors. A last interceptor can redirect
 * every request to a host named by a system property. Options are plain fields, so settings
 * changed after build only affect later clients.
 */
package com.melvinia.beacon.internal.core.api

import android.content.Context
import android.os.Build
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.extensions.addLoggingInterceptors
import com.melvinia.beacon.internal.core.extensions.defaultTimeouts
import com.melvinia.beacon.internal.core.extensions.enableSupportForNewerTLS
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

internal class BeaconOkHttpClientBuilder {

    private val cacheSize = 10L * 1024 * 1024 // 10 MB

    private var logsEnabled: Boolean = false
    private var debugTimeouts: Boolean = false
    private var cache: Cache? = null
    private var userAgentInterceptor: UserAgentInterceptor? = null
    private var deviceIdInterceptor: DeviceIdInterceptor? = null
    private var cookieInterceptor: DocsCookieInterceptor? = null

    fun withCache(cache: Cache?) = apply {
        this.cache = cache
    }

    fun withCookieInterceptor(cookieInterceptor: DocsCookieInterceptor) = apply {
        this.cookieInterceptor = cookieInterceptor
    }

    fun withUserAgentInterceptor(userAgentInterceptor: UserAgentInterceptor) = apply {
        this.userAgentInterceptor = userAgentInterceptor
    }

    fun withDeviceIdInterceptor(interceptor: DeviceIdInterceptor) = apply {
        this.deviceIdInterceptor = interceptor
    }

    fun withLogsEnabled(logsEnabled: Boolean) = apply {
        this.logsEnabled = logsEnabled
    }

    /**
     * Only use this for debugging purposes.
     */
    fun withDebugTimeouts(debugTimeouts: Boolean) = apply {
        this.debugTimeouts = debugTimeouts
    }

    /**
     * Each call makes a fresh client from the current options, so one builder can produce several
     * clients.
     */
    fun build(): OkHttpClient {
        return createOkHttpClient()
    }

    private fun createCache(context: Context) =
        Cache(context.cacheDir, cacheSize)

    /**
     * Interceptors added with addInterceptor run in the order added: user agent, device id,
     * cookie, then the host rewrite, which therefore sees the headers set before it.
     */
    private fun createOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .defaultTimeouts(debugTimeouts)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Enable newer TLS versions on pre-Lollipop devices.
            builder.enableSupportForNewerTLS()
        }

        if (logsEnabled) {
            builder.addLoggingInterceptors()
        }

        // With no cache given, the client makes no HTTP caching.
        cache?.let {
            builder.cache(it)
        }

        userAgentInterceptor?.let {
            builder.addInterceptor(it)
        }

        deviceIdInterceptor?.let {
            builder.addInterceptor(it)
        }
        cookieInterceptor?.let {
            builder.addInterceptor(it)
        }

        // The setting HOST_SETTING (a system property such as "http://127.0.0.1:8080") points
        // every request at that host; without it the code's hosts stay.
        builder.addInterceptor { chain ->
            val request = chain.request()
            // The property is read on every request, so setting or clearing it takes effect on the
            // next call; a value HttpUrl.parse cannot read gives null and leaves the request
            // unchanged.
            val host = System.getProperty(HOST_SETTING)?.let { HttpUrl.parse(it) }
            chain.proceed(if (host == null) request else request.newBuilder().url(
                request.url().newBuilder().scheme(host.scheme()).host(host.host()).port(host.port()).build()
            ).build())
        }

        return builder.build()
    }

    companion object {
        const val HOST_SETTING = "com.melvinia.beacon.host"
    }
}
