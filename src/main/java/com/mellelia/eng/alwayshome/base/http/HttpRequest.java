/*
 * Schedules a Retrofit call on the UI handler with retries. The constructor posts task after
 * dwTime ms, and task asks the subclass for a new call through creatCall and enqueues it. A
 * transport failure reposts task after per ms until maxCount attempts have been made, then reports
 * onHttpFailure; each such failure also rotates the proxy host. A passing response reaches
 * onHttpSuccess, while one that fails isPass goes to the inherited empty onFail, so no retry
 * follows it.
 */
package com.mellelia.eng.alwayshome.base.http;

import android.util.Log;

import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;

import java.net.ConnectException;

import retrofit2.Call;
import retrofit2.Response;

public abstract class HttpRequest<T extends BaseHttpResponse> {

    private int maxCount;
    private int count = 0;
    private int delay;
    private Runnable task = new Runnable() {
        // Self-reference so that the inner callback can remove or repost this same runnable.
        Runnable my = this;
        BaseHttpCallback<T> http = new BaseHttpCallback<T>() {
            @Override
            public void onSuccess(Call<T> call, Response<T> response) {

                ThreadUtil.getUiHandler().removeCallbacks(my);
                onHttpSuccess(call, response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                super.dismissDialog();
                ThreadUtil.getUiHandler().removeCallbacks(my);
                // Example: with maxCount 3, the third failed attempt leaves count at 3, so
                // onHttpFailure runs instead of another post.
                if (count < maxCount)
                    ThreadUtil.getUiHandler().postDelayed(my, delay);
                else
                    HttpRequest.this.onHttpFailure(call, t);

                changeHostIp(call.request().url().host());
            }
        };

        @Override
        public void run() {
            Call<T> call = creatCall();

            // A null, canceled or already-run call ends the attempt without counting it or
            // retrying.
            if (call == null || call.isCanceled() || call.isExecuted()) {

                return;
            }

            call.enqueue(http);
            count++;
        }
    };

    /**
     * dwTime is the first delay and per is the delay between retries, both in milliseconds.
     */
    public HttpRequest(int dwTime, int per, int maxCount) {
        this.delay = per;
        this.maxCount = maxCount;

        ThreadUtil.getUiHandler().postDelayed(task, dwTime);
    }

    public int getCount() {
        return count;
    }

    public abstract Call<T> creatCall();

    public abstract void onHttpSuccess(Call<T> call, Response<T> response);

    public abstract void onHttpFailure(Call<T> call, Throwable t);

    public void showException(Throwable t) {
        if (t instanceof ConnectException)
            Log.d("HttpRequest", t.toString());
    }

}
