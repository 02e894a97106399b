/*
 * Custom title bar that finds its children by id (left_btn, right_btn, title) in its own inflated
 * hierarchy, so its methods are called after the layout is inflated. A caller picks one init
 * overload. The first makes the left button close the hosting Activity, the second gives it a
 * caller's listener and icon, and the third wires both left and right buttons and shows the right
 * one. setTitle and setTitleColor share the cached title view. The button lookups are not cached.
 */
package com.mellelia.eng.alwayshome.base.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

/**
 * 通用头部
 */
public class BaseCommonHead extends RelativeLayout {

    /**
     * Title view cache, null until setTitle or setTitleColor first looks it up; both then reuse
     * it.
     */
    private TextView mTitleTv;

    public BaseCommonHead(Context context) {
        super(context);
    }

    public BaseCommonHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCommonHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 初始化时，只设置左按钮点击事件为结束当前Activity
    public void init() {
        // The click closes the screen only when the view's context is an Activity; in any other
        // context the click does nothing.
        findViewById(R.id.left_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    // 初始化时，只设置左按钮点击事件及显示图标
    public void init(OnClickListener listener, int resId) {
        // The cast needs left_btn to be an ImageView in the layout; any other view type throws
        // ClassCastException here.
        ImageView iv = (ImageView) findViewById(R.id.left_btn);
        iv.setOnClickListener(listener);
        iv.setImageResource(resId);
    }

    // 初始化时，同时设置左右按钮点击事件
    public void init(OnClickListener leftListener, OnClickListener rightListener) {
        // 左按钮点击事件由外部传入
        findViewById(R.id.left_btn).setOnClickListener(leftListener);

        // 右按钮点击事件由外部传入，显示右按钮
        View rightBtn = findViewById(R.id.right_btn);
        // Only this overload makes the right button visible; the other overloads leave its
        // visibility as the layout defines it.
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(rightListener);
    }

    public void setTitle(String title) {
        if (mTitleTv == null) {
            mTitleTv = (TextView) findViewById(R.id.title);
        }
        mTitleTv.setText(title);
    }

    public void setTitleColor(int color) {
        if (mTitleTv == null) {
            mTitleTv = (TextView) findViewById(R.id.title);
        }
        mTitleTv.setTextColor(color);
    }

    /**
     * Looked up on every call rather than cached like the title view.
     */
    public void setLeftBtnImage(int resId) {
        ImageView iv = (ImageView) findViewById(R.id.left_btn);
        iv.setImageResource(resId);
    }
}
