/*
 * Shows the terms page in an embedded WebView under a common header with a close icon, and reloads
 * the page on pull-to-refresh.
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

public class TermActivity extends Activity {
    /**
     * Loaded on creation and on each refresh; an empty value would skip both loads.
     */
    private String mUrl = "https://www.company.example/term-services-ts/";
    private View mView;
    private WebView mWView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        BaseCommonHead head = (BaseCommonHead) findViewById(R.id.common_head);
        head.init();
        head.setTitle("Term & Conditions");
        head.setTitleColor(Color.BLACK);
        head.setLeftBtnImage(R.drawable.ic_close_ts);
        mWView = (WebView) findViewById(R.id.privacy_web);
        // A plain WebViewClient keeps link navigation inside this WebView.
        mWView.setWebViewClient(new WebViewClient());//打开网页时不调用系统浏览器，而是在WebView中显示
        WebSettings webSettings = mWView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 告诉WebView启用JavaScript执行。默认的是false。
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(true);
        // Ordinary file access is allowed, but file URLs may not read other files or other
        // origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if (!mUrl.equals("")) {
            mWView.loadUrl(mUrl);//加载网页
        }
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mUrl.equals("")) {
                    mWView.loadUrl(mUrl);//加载网页
                }
                // The spinner is cleared right after loadUrl is called, so it does not wait for
                // the page to finish loading.
                refreshLayout.setRefreshing(false);
            }
        });
    }
}
