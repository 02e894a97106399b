/*
 * Builds a grid of app shortcuts and opens the matching app when an icon is tapped. Each list
 * entry is a map whose "image" value is a drawable resource id and whose "text" value is the
 * caption. getView shows both and attaches a click listener that maps the resource id to a package
 * name. launchApp then starts the installed app or sends the user to that app's store page, and
 * the click is recorded as a "Shortcut" selection.
 */
package com.mellelia.eng.alwayshome.client.main.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.view.StartappDialog;

import java.util.List;
import java.util.Map;

public class ViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Each map must hold non-null "image" and "text" entries. "image" must parse as an int,
     * otherwise getView throws NumberFormatException.
     */
    private List<Map<String, Object>> listgrid;
    /**
     * Used as the Context for inflating rows, looking up packages and starting activities.
     */
    private StartappDialog mContext;

    public ViewAdapter(StartappDialog context, List<Map<String, Object>> listgrid) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.listgrid = listgrid;
    }

    @Override
    public int getCount() {
        return listgrid.size();
    }

    @Override
    public Object getItem(int position) {
        return listgrid.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View v, ViewGroup parent) {
        // The convertView argument is not reused, so every call inflates a fresh
        // dialog_startapp_item row.
        v = mInflater.inflate(R.layout.dialog_startapp_item, null);

        ImageView iv = (ImageView) v.findViewById(R.id.getViewLinear);
        TextView tv = (TextView) v.findViewById(R.id.textView1);
        // The same resource id sets the icon and, in the listener below, picks the target app, so
        // the icon decides which app opens.
        iv.setBackgroundResource(Integer.parseInt(listgrid.get(pos).get("image")
                .toString()));
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The id is read again at click time from the same position. An id with no
                // matching case opens nothing and logs nothing.
                switch (Integer.parseInt(listgrid.get(pos).get("image")
                        .toString())) {
                    case R.drawable.google_play:
                    {
                        launchApp("com.android.vending");
                        BaseAnalytics.selectContent("Shortcut", "googleplay");
                    }
                    break;
                    case R.drawable.gmail:
                    {
                        launchApp("com.google.android.gm");
                        BaseAnalytics.selectContent("Shortcut", "gmail");
                    }
                    break;
                    case R.drawable.facebook:
                    {
                        launchApp("com.facebook.katana");
                        BaseAnalytics.selectContent("Shortcut", "facebook");
                    }
                    break;
                    case R.drawable.youtube:
                    {
                        launchApp("com.google.android.youtube");
                        BaseAnalytics.selectContent("Shortcut", "youtube");
                    }
                    break;
                    case R.drawable.chrome:
                    {
                        launchApp("com.android.chrome");
                        BaseAnalytics.selectContent("Shortcut", "chrome");
                    }
                    break;
                    case R.drawable.ssdk_oks_classic_googleplus:
                    {
                        launchApp("com.google.android.apps.plus");
                        BaseAnalytics.selectContent("Shortcut", "googleplus");
                    }
                    break;
                    case R.drawable.ssdk_oks_classic_twitter:
                    {
                        launchApp("com.twitter.android");
                        BaseAnalytics.selectContent("Shortcut", "twitter");
                    }
                    break;
                }
            }

        });
        tv.setText(listgrid.get(pos).get("text").toString());
        return v;
    }

    /**
     * First tries the package's launch intent. A null intent means the app isn't installed, so the
     * code opens the store listing instead: the market: URI is pinned to the store package, and a
     * web URL is used if that activity can't be found.
     */
    private void launchApp(String packageName) {

        PackageManager packageManager = mContext.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if(intent == null){

            Intent storeIntent;
            try{
                // Open Google Play if we have it installed
                storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                storeIntent.setPackage("com.android.vending");
                mContext.startActivity(storeIntent);
            } catch(ActivityNotFoundException e){
                // we couldn't open apps at Google Play, use plaintext url instead
                storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +  packageName));
                mContext.startActivity(storeIntent);
            }

        } else {
            // NEW_TASK lets the app start in its own task from this context. CLEAR_TOP together
            // with RESET_TASK_IF_NEEDED brings an already running instance to the front instead of
            // stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mContext.startActivity(intent);
        }
    }

}
