/*
 * Builds a styled two-button dialog from one layout, with three constructors: default button
 * texts, custom OK and cancel texts, or an OK-only form that hides cancel. Setters fill the title
 * and content, and both buttons share one listener.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

public class OKCancelDialog extends Dialog {

	private final TextView mTitle;
	private final TextView mContent;
	private Button mCancel;
	private Button mOK;

	public OKCancelDialog(@NonNull Context context) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_ok_cancel);
		mTitle = (TextView) findViewById(R.id.title);
		mContent = (TextView) findViewById(R.id.content);
		mCancel = (Button) findViewById(R.id.common_dialog_btn_cancel);
		mOK = (Button) findViewById(R.id.common_dialog_btn_ok);
	}

	public OKCancelDialog(@NonNull Context context, String okStr, String cancelStr) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_ok_cancel);
		mTitle = (TextView) findViewById(R.id.title);
		mContent = (TextView) findViewById(R.id.content);
		mCancel = (Button) findViewById(R.id.common_dialog_btn_cancel);
		mOK = (Button) findViewById(R.id.common_dialog_btn_ok);
		mOK.setText(okStr);
		mCancel.setText(cancelStr);
	}

	public OKCancelDialog(@NonNull Context context, boolean okOnly) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_ok_cancel);
		mTitle = (TextView) findViewById(R.id.title);
		mContent = (TextView) findViewById(R.id.content);
		mCancel = (Button) findViewById(R.id.common_dialog_btn_cancel);
		mOK = (Button) findViewById(R.id.common_dialog_btn_ok);
		// GONE removes the cancel button from the layout so the OK button stands alone; with false
		// both buttons stay.
		if(okOnly) {
			mCancel.setVisibility(View.GONE);
		}
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * Works like setTitle(String) but also hides the title view when show is false, leaving the
	 * content on its own.
	 */
	public void setTitle(String title, boolean show) {
		mTitle.setText(title);
        mTitle.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	public void setContent(String content) {
		mContent.setText(content);
	}

	/**
	 * One listener serves both buttons, so it must branch on the clicked view's id.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		mOK.setOnClickListener(l);
		mCancel.setOnClickListener(l);
	}
}
