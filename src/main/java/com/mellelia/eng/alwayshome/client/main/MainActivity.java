/*
 * Hosts the app's main screen: a drawer menu, a title header, and a ViewPager of bottom-tab
 * fragments kept in step with a RadioGroup bottom bar. onCreate picks the layout and, unless
 * isSharingHp() is true, runs the update check and init(), which builds the pages, wires the
 * listeners and requests the Firebase instance-id token; in sharing mode onResume hands off to
 * HpMainActivity instead. Tab clicks move the pager in onCheckedChanged, and page changes come
 * back through onPageSelected, which sets the title, rechecks the tab, logs analytics and records
 * the static currentPage. Page indexes come from getPageIndex when the class loads and differ by
 * device type, so some PAGE_* constants are -1.
 */
package com.mellelia.eng.alwayshome.client.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.BaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.activity.HpMainActivity;
import com.mellelia.eng.alwayshome.client.main.adapter.BasePagerAdapter;
import com.mellelia.eng.alwayshome.client.main.goods.fragment.GoodListFragment;
import com.mellelia.eng.alwayshome.client.main.home.fragment.HomeFragment;
import com.mellelia.eng.alwayshome.client.main.share.fragment.ShareFragment;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.usage.activity.UsageActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.AboutActivity;
import com.mellelia.eng.alwayshome.client.user.activity.ExcludeAppsActivity;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.activity.ReferralActivity;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.MelviniaUtils;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.ChatView;
import com.mellelia.eng.alwayshome.client.view.HintDialog;
import com.mellelia.eng.alwayshome.client.view.OKCancelDialog;
import com.studio.autoupdate.UpdateApp;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener{
	private static final String TAG = "MainActivity";
	/**
	 * Action that MainBroadcastReceiver listens for; the receiver is registered with this filter
	 * in onStart.
	 */
	public static final String BROADCAST_PURCHASED_SUCCESS = "com.thundersurf.appPurchasedSuccess";

	private DrawerLayout mDrawerLayout ;
	private BaseCommonHead mHead;


	private ViewPager mPager ;
	private RadioGroup mBottomBar ;

	/**
	 * Static, so it outlives the activity instance; PlanDialog replaces it and its button listener
	 * sets it back to null.
	 */
	private static HintDialog mPlanDialog;

	public static final int PAGE_HOME = 0;
	/**
	 * Resolved once when the class loads, from the device checks in getPageIndex. For example, on
	 * a television PAGE_PLAN is -1 and PAGE_SHARE is 1, while on a non-TV isThunderSurf build
	 * PAGE_SPEED is 2 and PAGE_SHARE is -1, so a comparison against an unused constant never
	 * matches a real pager position.
	 */
	public static final int PAGE_PLAN = getPageIndex( "PAGE_PLAN" );
	public static final int PAGE_SHARE = getPageIndex( "PAGE_SHARE" );
	public static final int PAGE_SPEED = getPageIndex( "PAGE_SPEED" );

	/**
	 * Index of the last page handled by onPageSelected; it is static, so it survives activity
	 * recreation, and it is read by getCurrentPage and by the dialogs that put the previous tab
	 * back.
	 */
	private static int currentPage = 0;
	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy; setFCMToken
	 * reaches homeFragment through it, and the OKCancelDialog constructors are given it.
	 */
	public static MainActivity instance = null;

	private MainBroadcastReceiver mMainBroadcastReceiver;
	/**
	 * Keeps onStart from registering the receiver twice and lets onDestroy unregister only what
	 * was actually registered.
	 */
	private boolean mReceiverHasRegister;

	private TextView mLoginBtn ;
	private View mReferralsBtn ;
	private View mSettingBtn ;
	private View mExcludeAppsBtn ;
	private View mNetworkSettingsBtn ;
	private View mAboutBtn;
	private View mHelpBtn;
	private View mUsageBtn ;

	private TextView mInUseDevicesNum ;

	private TextView mUserTv ;

	/**
	 * Web pages opened by the drawer entries and by sharing mode, each built from the app's
	 * protocol and host constants plus a path.
	 */
	private String referralUrl = AppConstant.protoType + AppConstant.host + "/myreferrals/";
	private String settingUrl = AppConstant.protoType + AppConstant.host + "/manage/" ;
	private String hpPageUrl = AppConstant.protoType + AppConstant.host + "/hpapp_page/" ;

	/**
	 * Pager pages in tab order; positions must match the PAGE_* indexes, because onPageSelected
	 * fetches the speed page with get(PAGE_SPEED).
	 */
	private List<Fragment> mBottomFragments = null;

	private UpdateApp mUpdateApp ; //版本更新

	private ChatView mChatView = null ;
	private HomeFragment homeFragment = null;

	/**
	 * Latest Firebase token, written by setFCMToken and read by getFCMToken, both only while
	 * holding mFCM_token_lock.
	 */
	private static String mFCM_token = null;
	private static Object mFCM_token_lock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this ;
		// The isThunderSurf build uses its own layout; both layouts must provide every view id
		// that init() looks up.
		if( ToolUtils.isThunderSurf() ){
			setContentView(R.layout.activity_main_ts);
		}
		else{
			setContentView(R.layout.activity_main);
		}

		// Phones and tablets are locked to portrait; TV and S905 boxes keep the default
		// orientation.
		if(!ToolUtils.isTelevision() && !ToolUtils.isS905() ){	//非TV盒子
			// activity 自定义方向
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// In sharing mode neither the update check nor init() runs, so the views and the receiver
		// stay null and onResume only launches HpMainActivity.
		if( !ToolUtils.isSharingHp() ){
			updateApp();
			init();
		}
	}

	@Override
	protected void onResume() {
		if( ToolUtils.isSharingHp() ){
			// Clears the stored host list and then opens the sharing page; this runs on every
			// resume, including the return from HpMainActivity.
			PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.host_list, "" );
			Intent intent  = new Intent(this , HpMainActivity.class);
			intent.putExtra("url" , hpPageUrl);
			startActivity(intent);
		}
		// mBottomBar is only assigned in init(), so this branch runs only when init() has run.
		else if( ToolUtils.isThunderSurf() ){
			// Resyncs currentPage with the checked tab on return to the screen, then lets the home
			// page refresh its button style.
			if(mBottomBar.getCheckedRadioButtonId() == R.id.home){
				currentPage = PAGE_HOME;
			}
			if(homeFragment!=null) {
				homeFragment.refreshThunderSurfBtnStyle();
			}
		}
		super.onResume();
	}
	public static int getCurrentPage(){
		return currentPage;
	}
	private void updateApp() {
		// Gets the update helper, applies the debug logging flag, and then starts its version
		// check.
		mUpdateApp = UpdateApp.getInstance(getBaseContext());
		mUpdateApp.init();
		mUpdateApp.setLogDebug(AlwayshomeApplication.isDebug);
		if ( null != mUpdateApp ){
			mUpdateApp.check();
		}

	}

	/**
	 * Public and static so a token can be delivered even when no activity exists; the value is
	 * always stored, and the home page is only told when an activity and its home page are alive.
	 */
	public static void setFCMToken(String token){
		synchronized (mFCM_token_lock) {
			mFCM_token = token;
		}
		Log.d(TAG, "setFCMToken: "+token);
		// Each new token is uploaded for the account.
		if (instance != null && instance.homeFragment != null) {
			instance.homeFragment.upload_fcm_key_event();
		}
	}
	/**
	 * Copies the token out under the same lock; the result is null until a token has been
	 * delivered.
	 */
	public static String getFCMToken(){
		String token = null;
		synchronized (mFCM_token_lock) {
			token = mFCM_token;
		}
		return token;
	}
	/**
	 * Builds the whole screen and must run before onResume and onStart rely on mBottomBar and
	 * mMainBroadcastReceiver. Order matters inside it: homeFragment exists before the
	 * isThunderSurf block calls setTimeLimitVisible on it, and mUserTv is found before
	 * refreshLoginStatus writes to it.
	 */
	public void init(){
		mDrawerLayout = (DrawerLayout)findViewById(R.id.root);
		mMainBroadcastReceiver = new MainBroadcastReceiver();
		mHead = (BaseCommonHead)findViewById(R.id.common_head);
		mHead.setTitle("AlwaysHome Mobile");
		// The header's left button opens the drawer; a failure, such as a layout with no left
		// drawer, is printed rather than thrown.
		mHead.init(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
				catch ( Exception e ){
					e.printStackTrace();
				}
			}
		},R.drawable.ic_menu);

		mPager = (ViewPager)findViewById(R.id.pager);
		mBottomFragments = new ArrayList<Fragment>();

		homeFragment = new HomeFragment();
		homeFragment.setMainActivity(this);
		mBottomFragments.add(homeFragment);
		// Home is always page 0; the goods page and then the share or speed page are added only on
		// non-TV, non-S905 devices, giving the 0, 1, 2 order that getPageIndex assumes.
		if( !ToolUtils.isTelevision() && !ToolUtils.isS905()){	//非TV盒子
			mBottomFragments.add(new GoodListFragment());
			if( ToolUtils.isThunderSurf() ){
				mBottomFragments.add(new SpeedFragment());
			}
			else{
				mBottomFragments.add(new ShareFragment());
			}
		}
		// A limit of 2 keeps all three pages alive, so switching tabs does not recreate fragments.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(new BasePagerAdapter(mBottomFragments , this.getSupportFragmentManager()));
		mPager.addOnPageChangeListener(this);

		mBottomBar = (RadioGroup) findViewById(R.id.bottom_bar);
		mBottomBar.setOnCheckedChangeListener(this);
		// TV boxes hide the bottom bar; onKeyDown maps the D-pad keys to the drawer instead.
		if( ToolUtils.isTelevision() || ToolUtils.isS905()){
			mBottomBar.setVisibility(View.GONE);
		}
		mLoginBtn = (TextView)findViewById(R.id.login);
		mLoginBtn.setOnClickListener(this);

		mUsageBtn = findViewById(R.id.usage);
		mUsageBtn.setOnClickListener(this);

		mReferralsBtn = findViewById(R.id.referrals);
		mReferralsBtn.setOnClickListener(this);

		mInUseDevicesNum = ( TextView )findViewById(R.id.online_dev_num);
		mInUseDevicesNum.setOnClickListener(this);

		// The isThunderSurf build hides referrals and usage, reuses the share tab as a speed-test
		// tab with its own icons and colours, and adds a header back button that starts hidden and
		// is shown on the plan and speed pages.
		if( ToolUtils.isThunderSurf() ){
			mReferralsBtn.setVisibility(View.GONE);
			mUsageBtn.setVisibility(View.GONE);

			RadioButton speedbtn = (RadioButton)findViewById(R.id.share);
			speedbtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null , getResources().getDrawable(R.drawable.selector_tab_speed_ts),null,null);
			RadioButton homebtn = (RadioButton)findViewById(R.id.home);
			homebtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.selector_tab_home_ts),null,null);
			RadioButton planbtn = (RadioButton)findViewById(R.id.plans);
			planbtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.selector_tab_plan_ts),null,null);

			speedbtn.setTextColor(ContextCompat.getColorStateList(this,R.color.selector_bottom_textview_color_ts));
			homebtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_bottom_textview_color_ts));
			planbtn.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_bottom_textview_color_ts));

			speedbtn.setText("Speed Test");

			mHead.setTitleColor(Color.BLACK);
			mHead.setTitle("ThunderSurf VPN");
			mHead.setLeftBtnImage(R.drawable.ic_menu_ts);
			ImageView backbtn = (ImageView)mHead.findViewById(R.id.back);
			backbtn.setOnClickListener(this);
			backbtn.setVisibility(View.INVISIBLE);

			View  sildeLeft = mDrawerLayout.findViewById(R.id.left_drawer);
			if( null != sildeLeft ) {
				sildeLeft.setBackgroundColor(getResources().getColor(R.color.common_blue_ts));
			}
			View loginBtn = mDrawerLayout.findViewById(R.id.login);
			if( null != loginBtn ) {
				loginBtn.setBackgroundColor(getResources().getColor(R.color.red));
			}
			mInUseDevicesNum.setVisibility(View.VISIBLE);
			homeFragment.setTimeLimitVisible(false);

			// The chat view is always created here but shown only once MelviniaUtils.getHasInit()
			// is true; onDestroy removes it.
			mChatView = new ChatView(this);
			if( MelviniaUtils.getHasInit() )
				mChatView.show();
		}
		// Requests the instance-id token asynchronously; on failure it only logs, so getFCMToken
		// stays null until some later setFCMToken call.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w(TAG, "getInstanceId failed", task.getException());
							return;
						}
						setFCMToken(task.getResult().getToken());
					}
				});
		mExcludeAppsBtn = findViewById(R.id.exclude_apps);
		mExcludeAppsBtn.setOnClickListener(this);
		// Excluding apps is hidden below Lollipop (API 21).
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
			mExcludeAppsBtn.setVisibility(View.GONE);
		}

		mNetworkSettingsBtn = findViewById(R.id.network_settings);
		mNetworkSettingsBtn.setOnClickListener(this);
		// The system network settings entry is shown only on S905 boxes.
		if( !ToolUtils.isS905() ){
			mNetworkSettingsBtn.setVisibility(View.GONE);
		}
		mAboutBtn = findViewById(R.id.about);
		mAboutBtn.setOnClickListener(this);
		mUserTv = (TextView)findViewById(R.id.user);
		refreshLoginStatus();
	}


	@Override
	public void onStart() {
		// Runs on every start, but the flag limits registration to once per activity instance.
		if( true != mReceiverHasRegister ){
			IntentFilter filter = new IntentFilter();
			filter.addAction(BROADCAST_PURCHASED_SUCCESS);
			// mMainBroadcastReceiver is created in init(), which is skipped while isSharingHp is
			// true. In that case nothing is registered, and onDestroy unregisters nothing.
			if( mMainBroadcastReceiver != null ){
				this.registerReceiver(mMainBroadcastReceiver, filter);
				mReceiverHasRegister = true;
			}
		}

		super.onStart();
	}
	@Override
	protected void onDestroy() {
		// mChatView exists only when init's isThunderSurf branch ran; it is detached from the
		// window manager immediately as the activity is destroyed.
		if( mChatView != null ){
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeViewImmediate(mChatView);
		}
		if( true == mReceiverHasRegister ) {
			this.unregisterReceiver(mMainBroadcastReceiver);
			mReceiverHasRegister = false;
		}
		super.onDestroy();
		// Cleared after super.onDestroy so setFCMToken no longer reaches this activity's
		// fragments.
		instance = null;
	}

	/**
	 * The persistable-bundle variant only delegates; the login flag is restored by the
	 * one-argument override further down.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState,
									   PersistableBundle persistentState){
		super.onRestoreInstanceState(savedInstanceState , persistentState);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The one-argument onRestoreInstanceState copies this back into UserManager.isLogin.
		outState.putBoolean("islogin" , UserManager.isLogin);
	}

	@Override
	public void onClick(View v) {
		// Dispatches drawer and header clicks by view id. Most drawer entries close the drawer
		// before leaving; login toggles between opening LoginActivity and logging out, depending
		// on UserManager.isLogin.
		Intent intent = null;
		switch ( v.getId() ){
			case R.id.login:
				if( !UserManager.isLogin ) {
					PageUtil.gotoActivity( this , LoginActivity.class , false);
				}
				else{
					/*
					handle loginout
					 */
					UserHttpManager.getInstance().logout( this );
				}
				break;
			case R.id.usage:
				mDrawerLayout.closeDrawer( Gravity.LEFT );
				PageUtil.gotoActivity( this , UsageActivity.class);
				break;
			case R.id.referrals:
				mDrawerLayout.closeDrawer( Gravity.LEFT );
				intent = new Intent(this, ReferralActivity.class);
				intent.putExtra("url" , referralUrl);
				startActivity(intent);
				break;
			case R.id.exclude_apps:
				mDrawerLayout.closeDrawer( Gravity.LEFT );
				intent = new Intent(this , ExcludeAppsActivity.class);
				intent.putExtra("url" , settingUrl);
				startActivity(intent);
				break;
			// The header back button leaves the plan or speed page by checking the home tab, which
			// moves the pager through onCheckedChanged.
			case R.id.back:
				if( ToolUtils.isThunderSurf() ){
					if( currentPage == PAGE_PLAN ||  currentPage == PAGE_SPEED ){
						((RadioButton)findViewById(R.id.home)).setChecked(true);
						((ImageView)mHead.findViewById(R.id.back)).setVisibility(View.INVISIBLE);
					}
				}
				break;
			case R.id.network_settings:
				// Opens the platform Settings app directly by its component name.
				Intent it = new Intent();
				it.setAction(Intent.ACTION_MAIN);
				it.setComponent(new ComponentName("com.android.settings" , "com.android.settings.Settings"));
				startActivity(it);
				break;
			case R.id.about:
				mDrawerLayout.closeDrawer( Gravity.LEFT );
				PageUtil.gotoActivity( this , AboutActivity.class );
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the drawer's user label and button text from UserManager.isLogin. In the isThunderSurf
	 * build, a logged-in account whose username contains the lowercased trial email is shown as
	 * "trial user" with a Sign in button.
	 */
	public void refreshLoginStatus(){

		if( ToolUtils.isThunderSurf() ){
			if (UserManager.isLogin ) {
				DeviceInfo devInfo = DeviceInfo.getDeviceInfo(this);
				if (UserManager.getUserData().user.username.contains(devInfo.getTrialUserEmail().toLowerCase())) {
					mUserTv.setText("trial user");
					mLoginBtn.setText("Sign in");
				} else {

					mUserTv.setText(UserManager.getUserData().user.username);
					mLoginBtn.setText("Sign out");
				}
			}
			else{
				mUserTv.setText("Sign in please.");
				mLoginBtn.setText("Sign in");
			}
		}
		else{
			if (UserManager.isLogin ) {
				mUserTv.setText(UserManager.getUserData().user.username);
				mLoginBtn.setText("Logout");
			}
			else{
				mUserTv.setText("Login please.");
				mLoginBtn.setText("Login");
			}
		}
	}

	public void refreshInUseDevices( int inUseDevs , int activeDevs ){
		// Caps the in-use count at the active count, so refreshInUseDevices(5, 3) shows "InUse
		// Devices(3/3)".
		inUseDevs = inUseDevs > activeDevs ? activeDevs : inUseDevs ;
		mInUseDevicesNum.setText("InUse Devices("+inUseDevs +"/"+ activeDevs +")");
	}

	// bottom bar check listener
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch( checkedId ){
			case R.id.home:
				mPager.setCurrentItem(0 , true );
				if( ToolUtils.isThunderSurf() ) {
					((ImageView)mHead.findViewById(R.id.back)).setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.plans: {
				// A trial user in the isThunderSurf build gets a subscribe prompt instead of the
				// plan page; OK sends them to login or logs them out.
				DeviceInfo devInfo = DeviceInfo.getDeviceInfo(this);
				if (ToolUtils.isThunderSurf() && (UserManager.getUserData().user.username.contains(devInfo.getTrialUserEmail().toLowerCase()))) {
					OKCancelDialog ocDialog = new OKCancelDialog(instance);
					ocDialog.setTitle("Tips");
					ocDialog.setContent("Please subscribe first.");
					ocDialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Button tmpBtn = ((Button) v);
							String btnValue = tmpBtn.getText().toString().toLowerCase();

							if (btnValue.equals("ok")) {
								if (!UserManager.isLogin) {
									PageUtil.gotoActivity(MainActivity.this, LoginActivity.class, false);
								} else {
									/*
									handle loginout
									 */
									UserHttpManager.getInstance().logout(MainActivity.this);
								}
							}
							ocDialog.dismiss();
						}
					});
					ocDialog.show();
					// Rechecking the previous tab fires onCheckedChanged again, which moves the
					// pager back; if currentPage is neither home nor speed, no tab is rechecked.
					if (currentPage == PAGE_HOME) {
						((RadioButton) findViewById(R.id.home)).setChecked(true);
					} else if (currentPage == PAGE_SPEED) {
						((RadioButton) findViewById(R.id.share)).setChecked(true);
					}
				} else {
					// On a TV the pager holds only the home page, so the plan tab does not move
					// it.
					if (!ToolUtils.isTelevision()) {
						mPager.setCurrentItem(PAGE_PLAN, true);
					}
					if (ToolUtils.isThunderSurf()) {
						((ImageView) mHead.findViewById(R.id.back)).setVisibility(View.VISIBLE);
					}
				}
				break;
				}
			case R.id.share:
				// Outside the isThunderSurf build the share tab goes straight to the share page.
				if( !ToolUtils.isThunderSurf() ) {
					mPager.setCurrentItem(PAGE_SHARE, true);
				}
				else{
					((ImageView)mHead.findViewById(R.id.back)).setVisibility(View.VISIBLE);
					// The speed page is entered only after the traffic warning is accepted, and
					// Cancel restores the tab that matches currentPage; already being on the speed
					// page skips the prompt.
					if( currentPage != PAGE_SPEED ) {
						OKCancelDialog ocDialog = new OKCancelDialog(instance);
						ocDialog.setTitle("Tips");
						ocDialog.setContent("Netflix's fast.com will be used for the speed test and it may consume a lot of traffic in a short time because of the high speed.");
						ocDialog.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Button tmpBtn = ((Button)v);
								String btnValue = tmpBtn.getText().toString().toLowerCase();

								if(btnValue.equals("ok")){
									mPager.setCurrentItem( PAGE_SPEED , true );
								}
								else{
									if( currentPage== PAGE_HOME  ) {
										((RadioButton)findViewById(R.id.home)).setChecked(true);
									}
									else if( currentPage == PAGE_PLAN ){
										((RadioButton)findViewById(R.id.plans)).setChecked(true);
									}
								}
								ocDialog.dismiss();
							}
						});
						ocDialog.show();
					}
				}
				break;
			default:
				break;
		}
	}

	/*
	恢复用户的登录状态
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// getBoolean yields false when the key is missing, so a bundle without it leaves the user
		// logged out.
		UserManager.isLogin = savedInstanceState.getBoolean("islogin");
	}

	@Override
	public void onPageSelected(int position) {
		// Handles both swipes and setCurrentItem calls made by the tab listener. Each branch sets
		// the title and checks the matching tab; analytics fire only when the position differs
		// from currentPage, which is updated at the end.
		if( position == PAGE_HOME ){
			if( ToolUtils.isThunderSurf() ) {
				mHead.setTitle("ThunderSurf VPN");
			}
			else {
				mHead.setTitle("AlwaysHome Mobile");
			}
			// check() re-enters onCheckedChanged with home, and its setCurrentItem(0) targets the
			// page already shown.
			mBottomBar.check(R.id.home);
			if(currentPage != position)
				BaseAnalytics.selectContent("MainPage","home");
		}
		else if( PAGE_PLAN == position ){
			// Entering the plan page is logged to the Facebook and Branch event SDKs; any
			// exception there is printed and does not stop navigation.
			try {
				AppEventsLogger logger = AppEventsLogger.newLogger(this);
				logger.logEvent("subscribeButtonClick");
				Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());
				branch.userCompletedAction("subscribeButtonClick");
			}
			catch (Exception e){
				e.printStackTrace();
			}
			// This catches swipes onto the plan page, which bypass the tab check in
			// onCheckedChanged. currentPage is first set to the plan index so the callback for the
			// return move sees a change; from home the pager goes back to 0, from speed back to
			// PAGE_SPEED, and the early return skips the title and tab updates below.
			DeviceInfo devInfo = DeviceInfo.getDeviceInfo(this);
			if ( ToolUtils.isThunderSurf() && UserManager.getUserData().user.username.contains( devInfo.getTrialUserEmail().toLowerCase() ) )
			{
				OKCancelDialog ocDialog = new OKCancelDialog(instance);
				ocDialog.setTitle("Tips");
				ocDialog.setContent("Please subscribe first.");
				ocDialog.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button tmpBtn = ((Button)v);
						String btnValue = tmpBtn.getText().toString().toLowerCase();

						if(btnValue.equals("ok")){
							if( !UserManager.isLogin ) {
								PageUtil.gotoActivity(MainActivity.this, LoginActivity.class, false);
							}
							else{
								/*
								handle loginout
							 	*/
								UserHttpManager.getInstance().logout( MainActivity.this );
							}
						}
						ocDialog.dismiss();
					}
				});
				ocDialog.show();
				if( currentPage== PAGE_HOME  ) {
					if( currentPage != position){
						currentPage = position;
					}
					mPager.setCurrentItem( 0 , true );
				}
				else if( currentPage == PAGE_SPEED ){
					if( currentPage != position){
						currentPage = position;
					}
					mPager.setCurrentItem( PAGE_SPEED , true );
				}
				return;
			}
			mHead.setTitle("Pay Service");
			mBottomBar.check(R.id.plans);
			if(currentPage != position)
				BaseAnalytics.selectContent("MainPage","plans");
		}
		else if(PAGE_SHARE == position){
			mHead.setTitle("Refer one Get two");
			if(currentPage != position)
				BaseAnalytics.selectContent("MainPage","share");
			mBottomBar.check(R.id.share);
		}
		else if( PAGE_SPEED == position && ToolUtils.isThunderSurf() ) {
			// The speed page shares the share tab's button, and its web content is reloaded on
			// each visit.
			mHead.setTitle("fast.com");
			if(currentPage != position)
				BaseAnalytics.selectContent("MainPage","speed");
			mBottomBar.check(R.id.share);
			Fragment frg = mBottomFragments.get(PAGE_SPEED);
			if( frg instanceof SpeedFragment){
				((SpeedFragment)frg).reloadWeb();
			}
			try {
				AppEventsLogger logger = AppEventsLogger.newLogger(this);
				logger.logEvent("speedTest");
				Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());
				branch.userCompletedAction("speedTest");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if( currentPage != position){
			currentPage = position;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}
	@Override
	public void onPageScrollStateChanged(int state) {

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// D-pad left and right open and close the drawer for remote controls; Back sends the task
		// to the background instead of finishing, so the activity and its static state stay alive.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				mDrawerLayout.openDrawer(Gravity.LEFT);
				break;
			case KeyEvent.KEYCODE_BACK:
				moveTaskToBack(true);
				return true;
		}
		// 如果返回false,系统会对key进行处理
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void PlanDialog(String title , String content){
		// Shows a hint that an outside touch cannot dismiss; its button checks the plans tab,
		// which moves the pager through onCheckedChanged except on TV, and then clears the static
		// reference.
		mPlanDialog = new HintDialog( this );
		mPlanDialog.setTitle( title );
		mPlanDialog.setContent( content );
		mPlanDialog.setCanceledOnTouchOutside(false);
		mPlanDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( !ToolUtils.isTelevision() ) {
					mBottomBar.check(R.id.plans);
				}
				mPlanDialog.dismiss();
				mPlanDialog = null;

			}
		});
		mPlanDialog.show();
	}

	/**
	 * On BROADCAST_PURCHASED_SUCCESS the isThunderSurf build leaves the plan or speed page for
	 * home and hides the back button. Any exception, including one from a null action, is printed
	 * and swallowed.
	 */
	private class MainBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equals(BROADCAST_PURCHASED_SUCCESS) ) {
					if( ToolUtils.isThunderSurf() ) {
						if( currentPage == PAGE_PLAN ||  currentPage == PAGE_SPEED ){
							((RadioButton)findViewById(R.id.home)).setChecked(true);
							((ImageView)mHead.findViewById(R.id.back)).setVisibility(View.INVISIBLE);
						}
					}

				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}


	/*
	0,  index for home page
	1,  index for plan page (share page on TV)
	2,  index for share or speed page
	 */
	static  private int getPageIndex(String flag){
		// Unknown flags map to -1, so each device type leaves the constants it has no page for at
		// -1; PAGE_HOME is a literal 0 and never passes through here.
		if( !ToolUtils.isTelevision() ){
			if( ToolUtils.isThunderSurf() ){
				switch (flag){
					case "PAGE_HOME":
						return 0;
					case "PAGE_PLAN":
						return 1;
					case "PAGE_SPEED":
						return 2;
					default:
						return -1;
				}
			}
			else{
				switch (flag){
					case "PAGE_HOME":
						return 0;
					case "PAGE_PLAN":
						return 1;
					case "PAGE_SHARE":
						return 2;
					default:
						return -1;
				}
			}
		}
		else{
			switch (flag){
				case "PAGE_HOME":
					return 0;
				case "PAGE_SHARE":
					return 1;
				default:
					return -1;
			}
		}
	}

}
