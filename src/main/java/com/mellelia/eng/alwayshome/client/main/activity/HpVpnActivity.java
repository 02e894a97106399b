package com.mellelia.eng.alwayshome.client.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;

public class HpVpnActivity extends Activity {
    // Set while init's VPN start is under way: the screen then stays for the consent's result.
    private boolean mIsStartingVpn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        if (ToolUtils.isSharingHp() && PreferencesUtils.getBoolean(AlwayshomeApplication.getInstance(), R.string.is_register)) {
            init();
        }
        Log.d("debug0001", "HpVpnActivity onCreate");
    }

    public void init() {
        mIsStartingVpn = true;

        HomingSdk.init(AlwayshomeApplication.getInstance());
        HomingSdk.setVPNListenerCall(new HomingSdk.OnVPNListenerCall() {
            @Override
            public void onStartVpnPrepareComplete() {
                Log.d("debug0001", "onStartVpnPrepareComplete");
            }

            @Override
            public void onStartVpn() {
                Log.d("debug0001", "onStartVpn");
                finish();
            }

            @Override
            public void onStartVpnSuccess() {
                Log.d("debug0001", "onStartVpnSuccess");
            }

            @Override
            public void onStartVpnFail(int code, String msg) {
                Log.d("debug0001", "onStartVpnFail: " + code + " : " + msg);
                finish();
            }

            @Override
            public void onVpnClose() {
                Log.d("debug0001", "onVpnClose");
            }

            @Override
            public void onStartActivityForResult(Intent intent, int requestCode) {
                startActivityForResult(intent, requestCode);
            }
        });
        HomingSdk.startVPN();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        HomingSdk.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mIsStartingVpn) {
            finish();
        }
        Log.d("debug0001", "is_allow_vpn: " + PreferencesUtils.getBoolean(AlwayshomeApplication.getInstance(), R.string.is_allow_vpn));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	public static  String  getVpnRunningTime() {
		return HomingSdk.getVpnRunningTime();
	}

}
