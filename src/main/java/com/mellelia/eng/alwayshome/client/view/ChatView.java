/*
 * Creates a floating help button in its own application window, hidden at first, that the user can
 * drag around the screen or tap to open a chat. Touch handling tells a drag from a tap: moving
 * past a third of the button size turns the gesture into a drag, which repositions the window
 * through the shared layout params. On release after a drag, the button snaps to the nearer side
 * edge. A release without a drag opens chat for the current user and, on the plan page, records a
 * help-click event.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.facebook.appevents.AppEventsLogger;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.MelviniaUtils;

import io.branch.referral.Branch;

public class ChatView extends RelativeLayout {

    /**
     * Finger position inside the view at touch down, so a drag keeps the same grab point under the
     * finger.
     */
    private float mTouchStartX;
    private float mTouchStartY;

    /**
     * Set once a gesture moves far enough to count as a drag; reset on every release.
     */
    private boolean isScroll;

    private static final int RIGHT = 1;
    private static final int LEFT = 0;
    private static final int TOP = 3;
    private static final int BUTTOM = 4;

    private WindowManager wm;
    private int winSize;

    private int screenWidth;
    private int screenHeight;

    /**
     * Shared by the constructor, drag updates and edge snapping; each change is pushed to the
     * window with updateViewLayout.
     */
    private WindowManager.LayoutParams wmParams;
    private float x;
    private float y;

    public ChatView(Activity activity) {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.layout_view_chat, this);
        setBackgroundResource(R.drawable.help_logo);

        wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);

        winSize = windowSize(metric.densityDpi);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        wmParams = new WindowManager.LayoutParams();

        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wmParams.format = PixelFormat.RGBA_8888;
        // With left-top gravity, x and y are pixel offsets from the top-left corner of the screen.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.width = winSize;
        wmParams.height = winSize;
        // The button starts against the right edge, three quarters of the way down the free
        // height; for a 1080x1920 screen and a 140 px button, x is 940 and y is 1335.
        wmParams.y = (screenHeight - winSize) * 3 / 4;
        wmParams.x = screenWidth - winSize;

        wm.addView(this, wmParams);

        // The window is attached right away but stays hidden until show() is called.
        hide();
    }

    public void show(){
        if(isShown()) return;

        setVisibility(VISIBLE);
    }

    public void hide(){
        setVisibility(GONE);
    }

    public void destory(){
        hide();
        // After removal, show() only changes visibility and does not add the view back to the
        // window manager.
        wm.removeViewImmediate(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        x = event.getRawX();
        y = event.getRawY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTouchStartX = event.getX();
            mTouchStartY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Once a drag has started, every move follows the finger. Before that, the move must
            // exceed a third of winSize from the touch-down point on either axis, which is 46 px
            // for a 140 px button. Otherwise the break leaves isScroll false, so the release still
            // counts as a tap.
            if (isScroll)
                updateViewPosition();

            else if (Math.abs(mTouchStartX - event.getX()) > winSize / 3
                    || Math.abs(mTouchStartY - event.getY()) > winSize / 3) {

                updateViewPosition();
            }else {
                break;
            }

            isScroll = true;
            break;
        case MotionEvent.ACTION_UP:
            if (isScroll)
                autoView();
            else {
                // Chat opens without a username when the current username contains the trial user
                // email, compared case-insensitively, and with the username otherwise.
                DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(getContext());
                deviceInfo.getTrialUserEmail();
                if(UserManager.getUserData().user.username
                        .toLowerCase().contains(deviceInfo.getTrialUserEmail().toLowerCase())){
                    MelviniaUtils.openChat(getContext());
                }else{
                    MelviniaUtils.openChat(getContext(), UserManager.getUserData().user.username);
                }

                // Event logging is wrapped so that any exception is printed and does not interrupt
                // the tap.
                try{
                    if(MainActivity.getCurrentPage() == MainActivity.PAGE_PLAN) {
                        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                        logger.logEvent("subscribeHelpClick");

                        Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());
                        branch.userCompletedAction("subscribeHelpClick");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Reset on every release so the next gesture starts as a possible tap.
            isScroll = false;
            mTouchStartY = 0;
            mTouchStartX = 0;
            break;
        }
        // Every touch event is consumed, including those that end without any action.
        return true;
    }

    private void autoView() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Snaps to the left edge when the button's left side lies left of the position that would
        // center it, for example under 470 px on a 1080 px screen with a 140 px button; otherwise
        // it snaps to the right edge.
        if (location[0] < screenWidth / 2 - getWidth() / 2) {
            updateViewPosition(0);
        } else
            updateViewPosition(1);
    }

    /**
     * Only the coordinate for the given edge changes; the other keeps its current value.
     */
    private void updateViewPosition(int position) {
        switch (position) {
        case LEFT:
            wmParams.x = 0;
            break;
        case RIGHT:
            wmParams.x = screenWidth - winSize;
            break;
        case TOP:
            wmParams.y = 0;
            break;
        case BUTTOM:
            wmParams.y = screenHeight - winSize;
            break;
        }
        wm.updateViewLayout(this, wmParams);
    }

    private void updateViewPosition() {
        // Raw screen position minus the grab offset places the window's corner so the finger stays
        // on the same point. y is also lifted by a twenty-fifth of the screen height, which is 76
        // px on a 1920 px screen.
        wmParams.x = (int) (x - mTouchStartX);
        wmParams.y = (int) (y - mTouchStartY - screenHeight / 25);

        wm.updateViewLayout(this, wmParams);
    }

    /**
     * Maps display density in dpi to a button size in pixels: up to 120 gives 40, up to 160 gives
     * 60, up to 240 gives 80, up to 320 gives 110, and anything higher gives 140.
     */
    private int windowSize(int density) {
        if (density <= 120) {
            return 2 * 20;
        } else if (density <= 160) {
            return 3 * 20;
        } else if (density <= 240) {
            return 4 * 20;
        } else if (density <= 320) {
            return (int)(5.5 * 20);
        } else {
            return 7 * 20;
        }
    }
}
