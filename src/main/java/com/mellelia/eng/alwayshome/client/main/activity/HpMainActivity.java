package com.mellelia.eng.alwayshome.client.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.RegisterStatus;
import com.mellelia.eng.alwayshome.client.model.user.UserInfo;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;

import retrofit2.Call;
import retrofit2.Response;

public class HpMainActivity extends Activity {
	private boolean isResume;

	private String url;
	private WebView view;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hpapp_page);
		url = getIntent().getStringExtra("url");
        view = (WebView) findViewById(R.id.web);
		init();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		isResume = true;
		if (!PreferencesUtils.getBoolean(AlwayshomeApplication.getInstance(), R.string.is_register)) {
			getRegisterStatus();
		}
		
		getUrl();
	}

	@Override
	public void onPause() {
		super.onPause();
		isResume = false;
	}

	public void init() {
		String username = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.last_user_name);
        if("".equals(username)) {
            String time = String.valueOf(System.currentTimeMillis());
            //generate device identification
            String bootMac = HSMiscUtils.shellExec("getprop ro.boot.mac").toUpperCase();
            if(bootMac.matches("([A-F0-9]{2}:){5}[A-F0-9]{2}")){
                username = bootMac.replace(":","") + "-" + time;
            }else{
                //bootMac is not ready then
                String androidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                String serialID = "";
                try {
                    serialID = Build.class.getField("SERIAL").get(null).toString();
                } catch (Exception e) {

                }
                if (androidID != null && !"".equals(androidID) && serialID != null && !"".equals(serialID)){
                    username = serialID.toUpperCase() + "-" + androidID.toUpperCase() + "-" + time;
                }else{
                    return;
                }
            }
            PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_name,username);
        }
		String version = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		url += "?version=" + version + "&username=" + username + "&device_type=SharingHp";
		if (PreferencesUtils.getBoolean(AlwayshomeApplication.getInstance(), R.string.is_register)) {
			Intent intent = new Intent(HpMainActivity.this, HpVpnActivity.class);
			startActivity(intent);
		}
		BaseAnalytics.open(username);
		BaseAnalytics.selectContent("SharingHp", "Open");
	}

	public void getRegisterStatus() {
		UserInfo userInfo = new UserInfo();
		userInfo.username = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.last_user_name);
        final Runnable checkRegisterRunnable = new Runnable() {
            Runnable self = this;
            BaseHttpCallback<BaseHttpResponse<RegisterStatus>> baseHttpCallbackGetRegisterStatus = new BaseHttpCallback<BaseHttpResponse<RegisterStatus>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<RegisterStatus>> call, Response<BaseHttpResponse<RegisterStatus>> response) {
                    ThreadUtil.getUiHandler().removeCallbacks(self);
                    BaseHttpResponse statusRsp = (BaseHttpResponse) response.body();
                    if (statusRsp != null && statusRsp.code == 0) {
                        RegisterStatus rs = (RegisterStatus) statusRsp.data;
                        if (rs.is_register) {
                            PreferencesUtils.putBoolean(AlwayshomeApplication.getInstance(), R.string.is_register, true);
                            Intent intent = new Intent(HpMainActivity.this.mContext, HpVpnActivity.class);
                            HpMainActivity.this.startActivity(intent);
                            BaseAnalytics.selectContent("SharingHp", "Register");
                            HpMainActivity.this.view.reload();
                        }else{
                            ThreadUtil.getUiHandler().removeCallbacks(self);
                            ThreadUtil.getUiHandler().postDelayed(self, 5000);
                        }
                    }else{
                        ThreadUtil.getUiHandler().removeCallbacks(self);
                        ThreadUtil.getUiHandler().postDelayed(self, 30000);
                    }
                }

                @Override
                public void onFail(Call<BaseHttpResponse<RegisterStatus>> call, @Nullable Response<BaseHttpResponse<RegisterStatus>> response) {
                    super.onFail(call, response);
                    ThreadUtil.getUiHandler().removeCallbacks(self);
                    ThreadUtil.getUiHandler().postDelayed(self, 30000);
                }
            };
            @Override
            public void run() {
                if (HpMainActivity.this.isResume) {
                    HttpExcutor.getInstance().getDeviceServices().getSharingHpRegisterStatus(userInfo).enqueue(baseHttpCallbackGetRegisterStatus);
                }
            }
        };
		ThreadUtil.getUiHandler().postDelayed(checkRegisterRunnable, 1000);
	}

	/**
	 * 同步cookies
	 */
	public void synCookies(String url) {
		try {
			String[] arr = AppConstant.COOKIE.split("; ");
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			//移除旧的
			cookieManager.removeSessionCookie();
			cookieManager.setCookie(url, arr[0]);
			cookieManager.setCookie(url, arr[1]);
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getUrl() {
		// 设置编码
		view.getSettings().setDefaultTextEncodingName("utf-8");
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		view.getSettings().setAllowFileAccess(true);
		view.getSettings().setAppCacheEnabled(true);
		view.getSettings().setDomStorageEnabled(true);
		//设置本地缓存
		view.getSettings().setDatabaseEnabled(true);
		//设置背景色
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setVisibility(View.VISIBLE);// 显示子View

		//设置JavaScript交互的接口对象,该接口获取VPN运行时间
		view.addJavascriptInterface(HpMainActivity.this, "android");

		view.loadUrl(url);

		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 设置在当前Wb中打开
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				// 加载错误的时候回调
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
										   SslError e) {
				handler.cancel();
				super.onReceivedSslError(view, handler, e);
			}
		});
	}

	//VPN运行时间
	@JavascriptInterface
	public String startClient(String params) {
		String serverAddress = "";
		if (!"".equals(params)) {
			serverAddress = params;
		} else {
			String runtime = HpVpnActivity.getVpnRunningTime();
			serverAddress = runtime;
		}
		return serverAddress;
	}

	// VPN运行时间
	@JavascriptInterface
	public  String getVpnRunningtime(String params){
		String interOptime = "";
		if (!"".equals(params)) {
			interOptime = params;
		} else {
			String runtime = HpVpnActivity.getVpnRunningTime();
			interOptime = runtime;
		}
		return interOptime;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
