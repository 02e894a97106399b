package com.melvinia.beacon.internal.core.extensions

import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

private const val TIMEOUT_SECONDS = 30L
private const val DEBUG_TIMEOUT_SECONDS = 120L

/**
 * Connect, read and write timeouts; the debug ones leave time to step through a request.
 */
internal fun OkHttpClient.Builder.defaultTimeouts(debugTimeouts: Boolean): OkHttpClient.Builder {
    // The same value applies to all three timeouts: 30 seconds each, or 120 in debug.
    val seconds = if (debugTimeouts) DEBUG_TIMEOUT_SECONDS else TIMEOUT_SECONDS
    return connectTimeout(seconds, TimeUnit.SECONDS)
        .readTimeout(seconds, TimeUnit.SECONDS)
        .writeTimeout(seconds, TimeUnit.SECONDS)
}

/**
 * Turns TLS 1.2 on for sockets of devices that support it but leave it off by default.
 */
internal fun OkHttpClient.Builder.enableSupportForNewerTLS(): OkHttpClient.Builder {
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the platform's default trusted certificates.
    trustManagerFactory.init(null as KeyStore?)
    // Throws NoSuchElementException if the platform offers no X509TrustManager.
    val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    val sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName())
    sslContext.init(null, arrayOf(trustManager), null)
    // OkHttp takes the trust manager alongside the wrapped factory so both check certificates the
    // same way.
    return sslSocketFactory(Tls12SocketFactory(sslContext.socketFactory), trustManager)
}

/**
 * Logs each request and response, headers and bodies, through Timber.
 */
internal fun OkHttpClient.Builder.addLoggingInterceptors(): OkHttpClient.Builder {
    val logging = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message -> Timber.d(message) })
    // BODY logs full headers and bodies of every request and response.
    logging.level = HttpLoggingInterceptor.Level.BODY
    return addInterceptor(logging)
}

private class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTls12(delegate.createSocket(s, host, port, autoClose))
    override fun createSocket(host: String, port: Int): Socket = enableTls12(delegate.createSocket(host, port))
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(host, port, localHost, localPort))
    override fun createSocket(host: InetAddress, port: Int): Socket = enableTls12(delegate.createSocket(host, port))
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTls12(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTls12(socket: Socket): Socket {
        // Adds TLS 1.2 to whatever the socket already enables. Sockets that are not SSLSocket come
        // back unchanged.
        if (socket is SSLSocket) socket.enabledProtocols = socket.enabledProtocols + TlsVersion.TLS_1_2.javaName()
        return socket
    }
}
