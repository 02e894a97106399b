/*
 * Runs an Activity styled as a dialog that pages a fixed set of seven app shortcuts in a ViewPager
 * of grids, with a row of dots marking the current page. onCreate builds the pager, pages and dots
 * through initView, and the close button logs an analytics event before finishing. getView fills
 * listView, getGridView cuts it into GridView pages and creates the adapter, and initCirclePoint
 * makes one dot per page. These must run in that order before the adapter is set. Touches outside
 * the window don't close it.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.adapter.StartAppPageAdapter;
import com.mellelia.eng.alwayshome.client.main.adapter.ViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StartappDialog extends Activity {
	private  View cancelBtn;
	private ViewPager adViewPager;
	private List<Map<String, Object>> listView = new ArrayList<Map<String, Object>>();
	private LinearLayout mLinViewPager;
	private LinearLayout mLinViewGroup;
	private ImageView[] imageViews;
	private ImageView imageView;
	private StartAppPageAdapter adapter;
	private int next = 0;
	private AtomicInteger atomicInteger = new AtomicInteger(0);
	private List<View> gridViewlist = new ArrayList<View>();
	public boolean isMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_startapp);
		isMore = false;
		initView();
		cancelBtn = findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseAnalytics.selectContent("Shortcut","close");
				StartappDialog.this.finish();
			}
		});
		setFinishOnTouchOutside(false);
	}

	/**
	 * The pager is created in code rather than inflated, and is added to the view_pager_content
	 * container.
	 */
	public void initView(){
		mLinViewPager = (LinearLayout) findViewById(R.id.view_pager_content);
		mLinViewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		adViewPager = new ViewPager(this);
		mLinViewPager.addView(adViewPager);
		getView();
		initCirclePoint();
		adViewPager.setAdapter(adapter);
		adViewPager.setOnPageChangeListener(new AdPageChangeListener());
	}

	private void initCirclePoint() {
		// 根据ViewPager的item的个数来给点点数组设置长度
		imageViews = new ImageView[gridViewlist.size()];
		for (int i = 0; i < gridViewlist.size(); i++) {
			imageView = new ImageView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(10, 0, 10, 0);
			imageView.setLayoutParams(layoutParams);
			imageViews[i] = imageView;
			if (i == 0) {
				// 默认选中的是第一张图片，此时第一个小点是选中状态
				imageViews[i]
						.setBackgroundResource(R.drawable.shape_dot_display);
			} else {
				// 其他图片都是未选中状态
				imageViews[i]
						.setBackgroundResource(R.drawable.shape_dot_default);
			}
			//添加ImageView
			mLinViewGroup.addView(imageViews[i]);
		}
	}

	public void getView() {
		// The icon and label arrays are parallel, and index i of each forms one item, so adding an
		// icon without a label throws ArrayIndexOutOfBoundsException.
		int[] iconarry = {R.drawable.facebook,R.drawable.ssdk_oks_classic_twitter,R.drawable.chrome,R.drawable.youtube,R.drawable.gmail,R.drawable.google_play,R.drawable.ssdk_oks_classic_googleplus};
		String[] text = { "Facebook","Twitter","Chrome","YouTube","Gmail","Play store","GooglePlus"};

		for (int i = 0; i < iconarry.length; i++) {
			// Each item is a map holding the drawable id under "image" and the label under "text",
			// the form passed on to ViewAdapter.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", iconarry[i]);
			map.put("text", text[i]);
			listView.add(map);
		}

		getGridView();
	}

	// Splits the items into pages of six, each shown as a three-column grid
	private void getGridView(){
		gridViewlist.clear();
		boolean isRun = true;
		while (isRun){
			// With seven items: next=0 gives 6<7, so items 0–5 form a full page and next becomes
			// 6. Then 12<7 fails, and since 12-7=5 is at most 6, the remaining item 6 forms a
			// second page and the loop stops. With exactly six items the first test (6<6) already
			// fails, so they all land in one page through the else branch.
			if((next + 6) < listView.size() && listView.size() != 0){
			GridView view = new GridView(this);
			view.setNumColumns(3);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = next; i < (next + 6); i++) {
				list.add(listView.get(i));
			}
			ViewAdapter viewAdapter = new ViewAdapter(this, list);
			view.setAdapter(viewAdapter);
			next = next + 6;
			gridViewlist.add(view);
		}else{
			if(((next+6)-listView.size()) <= 6){
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for(int i = next;i < listView.size();i++){
					list.add(listView.get(i));
				}
				GridView view = new GridView(this);
				view.setNumColumns(3);
				ViewAdapter viewAdapter = new ViewAdapter(this, list);
				view.setAdapter(viewAdapter);
				next = listView.size()-1;
				gridViewlist.add(view);
			}
			isRun=false;
		}
	}
		// The page adapter is built from the finished list, so initCirclePoint and setAdapter in
		// initView see the final page count.
		adapter = new StartAppPageAdapter(gridViewlist);
	}

	private final class AdPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			System.out.println("onPageSelected");
			// atomicInteger only records the selected page; the loop then lights the selected dot
			// and resets every other one.
			atomicInteger.getAndSet(position);
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[position]
						.setBackgroundResource(R.drawable.shape_dot_display);
				if (position != i) {
					imageViews[i]
							.setBackgroundResource(R.drawable.shape_dot_default);
				}
			}
		}
	}

}
