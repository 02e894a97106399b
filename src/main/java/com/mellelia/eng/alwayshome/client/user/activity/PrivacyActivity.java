/*
 * Shows the privacy policy in a WebView under a common header whose left button shows a close
 * icon. The page address is fixed in a field, loaded on create, and loaded again on a swipe-down
 * refresh.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;

public class PrivacyActivity extends Activity {

    private WebView mWView;
    private View mView;

    private String mUrl="https://www.company.example/privacy-policy-ts/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        BaseCommonHead head= (BaseCommonHead) findViewById(R.id.common_head);
        head.init();
        head.setTitle("Privacy");
        head.setTitleColor(Color.BLACK);
        head.setLeftBtnImage(R.drawable.ic_close_ts);
        mWView = (WebView) findViewById(R.id.privacy_web);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = mWView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(true);
        // File access is allowed, but pages loaded from file URLs cannot read other files or other
        // origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if(!mUrl.equals("")){
            mWView.loadUrl(mUrl);
        }

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!mUrl.equals("")){
                    mWView.loadUrl(mUrl);
                }

                // The spinner is stopped at once rather than when the reload finishes, since
                // loadUrl returns before the page loads.
                refreshLayout.setRefreshing(false);
            }
        });
    }
}
