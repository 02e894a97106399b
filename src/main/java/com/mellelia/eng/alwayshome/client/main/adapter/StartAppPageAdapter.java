/*
 * Serves a fixed list of caller-built pages to a ViewPager. instantiateItem adds the list's view
 * at the given position and returns that same view, which isViewFromObject matches by identity,
 * and destroyItem removes it again.
 */
package com.mellelia.eng.alwayshome.client.main.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class StartAppPageAdapter extends PagerAdapter {
    /**
     * Owned by the caller. Pages are reused, never inflated here, so each view is added to the
     * pager at most once at a time.
     */
    private List<View> views=null;

    public StartAppPageAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        return views.get(position);
    }

}
