package com.mellelia.eng.alwayshome.client.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of fixed fragments.
 */
public class BasePagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public BasePagerAdapter(List<Fragment> fragments, FragmentManager fragmentManager) {
        super(fragmentManager);
        // The list is kept as given and read on every call, so it must not be null.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for a page with no fragment yet; position runs from
        // 0 to getCount minus 1.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
