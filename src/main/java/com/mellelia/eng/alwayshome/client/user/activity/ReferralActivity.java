/*
 * Opens the page address given in the "url" intent extra in a WebView with no title bar, after
 * copying cookie pairs from AppConstant.COOKIE into the platform cookie store for that address.
 * onCreate reads the extra and sets the header. getUrl then configures the view, syncs cookies and
 * loads the page; cookies are set before loading so the first request carries them.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;

public class ReferralActivity extends Activity {

    private WebView view;
    private String Url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reffernal);
        Url = getIntent().getStringExtra("url");
        view = (WebView) findViewById(R.id.web);
        init();
        getUrl();
    }

    public void init() {
        BaseCommonHead head= (BaseCommonHead) findViewById(R.id.common_head);
        head.init();
        head.setTitle("");
    }

    public void synCookies(String url){
        try {
            // The stored cookie string is split on "; " and only the first two pieces are set.
            // With a single piece the first is still set, and the index error on the second is
            // caught and logged.
            String[] cookies = AppConstant.COOKIE.split("; ");
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();//移除
            cookieManager.setCookie(url,cookies[0]);//挨个添加
            cookieManager.setCookie(url,cookies[1]);
            CookieSyncManager.getInstance().sync();// to sync
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void getUrl() {

        view.getSettings().setDefaultTextEncodingName("utf-8");
        view.getSettings().setJavaScriptEnabled(true);
        // Uses a cached copy when one exists, even if stale, and goes to the network only
        // otherwise.
        view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setAppCacheEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setDatabaseEnabled(true);
        // 0 is a fully transparent color, so the layout behind the page shows through.
        view.setBackgroundColor(0);
        view.setVisibility(View.VISIBLE);
        synCookies(Url);
        view.loadUrl(Url);
        view.setWebViewClient(new WebViewClient() {
             @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 view.loadUrl(url);
                 return true;
             }

             @Override
             public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                 super.onReceivedError(view, errorCode, description, failingUrl);
             }
         });
    }
}
