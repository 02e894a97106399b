package com.mellelia.eng.alwayshome.client.splash;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The start-up guide: the pages of AppConstant.imageUrls, swiped through; Start leaves for the
 * main screen when logged in, else for the login screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        final List<String> pages = new ArrayList<>();
        // Null and empty URLs are dropped so every page has an image to load; with none left the
        // pager shows no pages.
        if (AppConstant.imageUrls != null) {
            for (String url : AppConstant.imageUrls) {
                if (url != null && !url.isEmpty()) pages.add(url);
            }
        }
        ViewPager pager = (ViewPager) findViewById(R.id.splash_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page's view itself as its key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(SplashActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Glide loads in the background; the page stays blank until the image arrives.
                Glide.with(SplashActivity.this).load(pages.get(position)).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager lets go are removed, so it holds only the ones it keeps.
                container.removeView((View) object);
            }
        });

        findViewById(R.id.splash_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish takes the guide off the back stack; the next screen still starts, since
                // finish only marks the activity as finishing.
                finish();
                PageUtil.gotoActivity(SplashActivity.this, UserManager.isLogin ? MainActivity.class : LoginActivity.class);
            }
        });
    }
}
