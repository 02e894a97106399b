/*
 * Shows the usage charts as three swipeable pages (daily, weekly, monthly) in a ViewPager, with a
 * RadioGroup tab bar and an indicator view that slides under the tabs. Swiping a page moves the
 * indicator and checks the matching tab. Checking a tab makes that tab bold and moves the pager to
 * its page. The two listeners feed each other: onPageSelected checks a tab, which fires
 * onCheckedChanged, which then asks the pager for the page that is already selected. Page
 * positions 0, 1 and 2 must match both the order of the fragments and the tab ids.
 */
package com.mellelia.eng.alwayshome.client.usage.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.adapter.BasePagerAdapter;
import com.mellelia.eng.alwayshome.client.usage.fragment.ChartFragment;

import java.util.ArrayList;

public class UsageActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener{

    private ViewPager mPager;
    /**
     * Bar under the tab bar whose left margin follows the scroll position, so it sits under the
     * current tab.
     */
    private View mIndecator;
    private RadioGroup mTabBar;
    private RadioButton mDailyBtn;
    private RadioButton mWeeklyBtn;
    private RadioButton mMonthlyBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage);
        init();
    }

    private void init() {
        BaseCommonHead mTitle = (BaseCommonHead) findViewById(R.id.common_head);
        mTitle.init();
        mTitle.setTitle("Check Usage");

        mPager = (ViewPager) findViewById(R.id.pager);

        ArrayList<Fragment> fragments = new ArrayList<>();
        // The order in which the fragments are added fixes page positions 0, 1 and 2, which
        // onPageSelected and onCheckedChanged rely on.
        fragments.add(ChartFragment.getInstance(ChartFragment.DAILY));
        fragments.add(ChartFragment.getInstance(ChartFragment.WEEKLY));
        fragments.add(ChartFragment.getInstance(ChartFragment.MONTHLY));

        mPager.setAdapter(new BasePagerAdapter(fragments, getSupportFragmentManager()));

        mPager.addOnPageChangeListener(this);

        mIndecator = findViewById(R.id.indecator);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mIndecator.getLayoutParams();
        // There are three tabs, so the indicator is one third of the screen wide, and zero margins
        // start it under the first tab.
        param.width = AppConstant.SCREEN_WIDTH / 3;
        param.setMargins(0, 0, 0, 0);
        mIndecator.setLayoutParams(param);

        mTabBar = (RadioGroup) findViewById(R.id.tab_bar);
        mTabBar.setOnCheckedChangeListener(this);

        mDailyBtn = (RadioButton) findViewById(R.id.daily);
        mWeeklyBtn = (RadioButton) findViewById(R.id.weekly);
        mMonthlyBtn = (RadioButton) findViewById(R.id.monthly);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The indicator moves one third of the screen per page. For example, with a 1080-pixel
        // screen at position 1 and offset 0.5, the margin is 360 × 1.5 = 540, so the indicator is
        // halfway between the second and third tabs.
        int offset = (int) (AppConstant.SCREEN_WIDTH / 3 * (positionOffset + position));
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mIndecator.getLayoutParams();
        param.setMargins(offset, 0, 0, 0);
        mIndecator.setLayoutParams(param);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions outside 0 to 2 leave the tab bar unchanged.
        switch (position) {
            case 0:
                mTabBar.check(R.id.daily);
                break;
            case 1:
                mTabBar.check(R.id.weekly);
                break;
            case 2:
                mTabBar.check(R.id.monthly);
                break;
        }
    }

    /**
     * The newly checked button is set bold and the others plain.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Clearing all three first means that a button that was bold before does not stay bold.
        mDailyBtn.setTypeface(Typeface.DEFAULT);
        mWeeklyBtn.setTypeface(Typeface.DEFAULT);
        mMonthlyBtn.setTypeface(Typeface.DEFAULT);
        switch (checkedId) {
            case R.id.daily:
                mDailyBtn.setTypeface(Typeface.DEFAULT_BOLD);
                // Passing true makes the pager scroll smoothly, so tapping a tab also animates the
                // indicator through onPageScrolled.
                mPager.setCurrentItem(0, true);
                break;
            case R.id.weekly:
                mWeeklyBtn.setTypeface(Typeface.DEFAULT_BOLD);
                mPager.setCurrentItem(1, true);
                break;
            case R.id.monthly:
                mMonthlyBtn.setTypeface(Typeface.DEFAULT_BOLD);
                mPager.setCurrentItem(2, true);
                break;
        }
    }
}
