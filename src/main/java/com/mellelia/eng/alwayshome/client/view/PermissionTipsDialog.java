package com.mellelia.eng.alwayshome.client.view;

import android.app.Activity;
import android.view.View;

import com.mellelia.eng.alwayshome.R;

/**
 * Explains why the app asks for a permission, with a button to go on and one to refuse.
 */
public class PermissionTipsDialog extends OKCancelDialog {

	public PermissionTipsDialog(Activity activity) {
		super(activity);
	}

	public void setContentString(String content) {
		setContent(content);
	}

	public void setPositiveButtonClickListener(View.OnClickListener l) {
		// A view holds one click listener, so this replaces any set earlier on the same button.
		findViewById(R.id.common_dialog_btn_ok).setOnClickListener(l);
	}

	public void setNegativeButtonClickListener(View.OnClickListener l) {
		findViewById(R.id.common_dialog_btn_cancel).setOnClickListener(l);
	}
}
