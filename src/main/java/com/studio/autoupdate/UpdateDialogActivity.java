package com.studio.autoupdate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.model.UpdateInfo;

/**
 * Offers the update that UpdateApp found: Update starts the download; Later is there only when the
 * update is not forced, and a forced one can't be dismissed.
 */
public class UpdateDialogActivity extends Activity {

	private UpdateInfo mUpdateInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_ok_cancel);
		setFinishOnTouchOutside(false);
		mUpdateInfo = (UpdateInfo) getIntent().getSerializableExtra(UpdateInfo.class.getSimpleName());

		final TextView content = (TextView) findViewById(R.id.content);
		final Button update = (Button) findViewById(R.id.common_dialog_btn_ok);
		Button later = (Button) findViewById(R.id.common_dialog_btn_cancel);
		((TextView) findViewById(R.id.title)).setText(mUpdateInfo.isForce ? "Update required" : "Update available");
		content.setText("Version " + mUpdateInfo.current.number + " is available.");
		update.setText("Update");
		later.setText("Later");
		later.setVisibility(mUpdateInfo.isForce ? View.GONE : View.VISIBLE);

		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateApp.getInstance(UpdateDialogActivity.this).startDownload(mUpdateInfo);
				if (mUpdateInfo.isForce) {
					update.setEnabled(false);
					content.setText("Downloading version " + mUpdateInfo.current.number + "…");
				} else {
					finish();
				}
			}
		});
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (!mUpdateInfo.isForce) super.onBackPressed();
	}
}
