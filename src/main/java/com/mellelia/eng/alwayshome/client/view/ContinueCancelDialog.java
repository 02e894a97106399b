/*
 * Builds a styled dialog from the continue/cancel layout. It has a title, a content text and two
 * buttons that report to one shared click listener, and callers set the texts and the listener
 * before showing it.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

public class ContinueCancelDialog extends Dialog {

	private final TextView mTitle;
	private final TextView mContent;
	private Button mCancel;
	private Button mContinue;

	public ContinueCancelDialog(@NonNull Context context) {
		super(context, R.style.menudialogStyle);
		setContentView(R.layout.dialog_continue_cancel);
		mTitle = (TextView) findViewById(R.id.title);
		mContent = (TextView) findViewById(R.id.content);
		mCancel = (Button) findViewById(R.id.common_dialog_btn_cancel);
		mContinue = (Button) findViewById(R.id.common_dialog_btn_continue);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setContent(String content) {
		mContent.setText(content);
	}

	/**
	 * Both buttons get the same listener, so it must tell them apart by view id; any earlier
	 * listener on either button is replaced.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		mContinue.setOnClickListener(l);
		mCancel.setOnClickListener(l);
	}
}
