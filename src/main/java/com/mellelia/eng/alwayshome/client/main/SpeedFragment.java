package com.mellelia.eng.alwayshome.client.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseFragment;

public class SpeedFragment extends BaseFragment implements View.OnClickListener{

    private WebView mWView;
    private View mView;

    public SpeedFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_speed, container, false);
            mWView = (WebView) mView.findViewById(R.id.speed_test);
            mWView.setWebViewClient(new WebViewClient());
            WebSettings settings = mWView.getSettings();

            // 启用js
            settings.setJavaScriptEnabled(true);
            // 设置本地缓存
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setLoadsImagesAutomatically(true);

            // 设置缓存模式
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // 开启Application Cache功能
            settings.setAppCacheEnabled(true);

            settings.setSavePassword(false);
            settings.setSupportZoom(true);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        return mView;
    }

    @Override
    public void onClick(View v) {

    }

    public void reloadWeb(){
        if(mWView == null){
            return;
        }

        mWView.loadUrl("https://fast.com");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
