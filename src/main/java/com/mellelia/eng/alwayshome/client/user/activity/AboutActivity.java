package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

/**
 * The product's name and installed version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        BaseCommonHead head = (BaseCommonHead) findViewById(R.id.common_head);
        head.init();
        head.setTitle("About");
        head.setTitleColor(Color.BLACK);
        head.setLeftBtnImage(R.drawable.ic_close_ts);

        String version;
        try {
            // Flags 0 suffice, as versionName needs no extra package data.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The line then reads "Version " with nothing after it.
            version = "";
        }
        ((TextView) findViewById(R.id.about_version)).setText(ToolUtils.getProductName() + "\nVersion " + version);
    }
}
