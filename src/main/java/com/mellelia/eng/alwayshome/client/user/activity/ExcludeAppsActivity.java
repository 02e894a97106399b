package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Split tunnelling: the user picks apps, which either alone use the VPN (the allow list) or stay
 * outside it (the disallow list). The VPN service reads app_is_allow and the two lists when it
 * next connects.
 */
public class ExcludeAppsActivity extends Activity {

    private final List<String> mPackages = new ArrayList<>();
    private ListView mList;
    private CheckBox mAllowMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exclude_apps);
        BaseCommonHead head = (BaseCommonHead) findViewById(R.id.common_head);
        head.init();
        head.setTitle("Exclude Apps");
        head.setTitleColor(Color.BLACK);
        head.setLeftBtnImage(R.drawable.ic_close_ts);

        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> labels = new ArrayList<>();
        // Only apps with a launcher entry are listed, so apps without an icon cannot be picked.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            // This app is left out and a package with several launcher activities is listed once,
            // so list positions match mPackages one to one.
            if (packageName.equals(getPackageName()) || mPackages.contains(packageName)) continue;
            mPackages.add(packageName);
            labels.add(info.loadLabel(pm) + "\n" + packageName);
        }

        mList = (ListView) findViewById(R.id.exclude_list);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tap saves the whole list at once, so leaving the screen loses nothing.
                save();
            }
        });

        mAllowMode = (CheckBox) findViewById(R.id.exclude_mode);
        // Unset means false, so the disallow list is used until the user switches.
        mAllowMode.setChecked(PreferencesUtils.getBoolean(this, R.string.app_is_allow));
        showChecked();
        mAllowMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesUtils.putBoolean(ExcludeAppsActivity.this, R.string.app_is_allow, isChecked);
                // Switching mode only reloads the checks from the other list; each list keeps its
                // own choices.
                showChecked();
            }
        });
    }

    private int listKey() {
        return mAllowMode.isChecked() ? R.string.app_allow_list : R.string.app_disallow_list;
    }

    private void showChecked() {
        String saved = PreferencesUtils.getString(this, listKey());
        // Stored as comma-separated package names, e.g. "a.b,c.d"; empty means none chosen.
        List<String> chosen = TextUtils.isEmpty(saved) ? Collections.<String>emptyList() : Arrays.asList(saved.split(","));
        for (int i = 0; i < mPackages.size(); i++) {
            mList.setItemChecked(i, chosen.contains(mPackages.get(i)));
        }
    }

    private void save() {
        List<String> chosen = new ArrayList<>();
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        for (int i = 0; i < mPackages.size(); i++) {
            // Positions never touched read as false.
            if (checked.get(i)) chosen.add(mPackages.get(i));
        }
        // Writes only the list of the current mode.
        PreferencesUtils.putString(this, listKey(), TextUtils.join(",", chosen));
    }
}
