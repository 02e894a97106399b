/*
 * Builds the single Retrofit instance that HttpExcutor creates every service from, pointed at
 * AppConstant.baseURL. init must run after baseURL is set, and again whenever it changes, as
 * BaseHttpCallback does when it rotates hosts. Each call replaces both static fields. The OkHttp
 * client uses the platform's default trust store and hostname check, fixed timeouts, and an
 * interceptor that adds the cookie, CSRF, Referer and Host headers from AppConstant to every
 * request. Any exception during setup is printed and leaves the previous Retrofit instance in
 * place.
 */
package com.mellelia.eng.alwayshome.base.http;

import android.os.Handler;
import android.os.Looper;

import com.mellelia.eng.alwayshome.client.constant.AppConstant;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpAdapter {

    /**
     * Null until init succeeds; HttpExcutor calls create on it, so init must come first.
     */
    public static Retrofit instance; // This is create instance of Retrofit.
    private static OkHttpClient mOkHttpClient;

    public static void init() {

        try {
            // The platform's trust manager, which checks the server's certificate chain.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's installed CA certificates. The
            // first manager it returns is taken as the X509 one.
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            // Install the platform's trust manager
            SSLContext sslContext = null;

            try {
                // If this setup throws, sslContext stays null, the builder below throws, and the
                // outer catch prints the error.
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            } catch (Exception e) {
                e.printStackTrace();
            }

            mOkHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier(OkHostnameVerifier.INSTANCE)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(25, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // Read from AppConstant on each request, so cookie and token updates
                            // from BaseHttpCallback apply without rebuilding the client.
                            String host = AppConstant.host;
                            String origin = AppConstant.protoType + AppConstant.host;
                            // When AppConstant.host contains a colon, the Host and Referer headers
                            // use the fixed name instead of that value.
                            if (host.contains(":")) {
                                host = "www.backend.example";
                                origin = AppConstant.protoType + host;
                            }
                            Request request = chain.request()
                                .newBuilder()
                                .addHeader("Cookie", AppConstant.COOKIE)
                                .addHeader("X-CSRFTOKEN", AppConstant.CSRFTOKEN)
                                .addHeader("Referer", origin)
                                .addHeader("Host", host)
                                .build();
                            return chain.proceed(request);
                        }
                    })
                    .build();

            // Callbacks on the main thread, as Retrofit does by itself when it detects Android.
            final Handler mainThread = new Handler(Looper.getMainLooper());
            // Scalars is registered before Gson, so String and primitive bodies are converted as
            // plain text and other types fall through to Gson.
            instance = new Retrofit.Builder().baseUrl(AppConstant.baseURL)      //Setting the Root URL
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Callbacks run on the main looper, so BaseHttpCallback can show toasts,
                        // dismiss dialogs and start activities directly.
                        mainThread.post(command);
                    }
                })
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create()).build();           //Setting the GSONConverter
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
