/*
 * Asks the user to confirm buying a plan and, on confirm, books it through the goods service. Back
 * and outside touches can't cancel the dialog, and the only dismiss call here is in the success
 * path. A loading dialog is shown while the request runs and is handed to the callback.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.PayUtils;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import retrofit2.Call;
import retrofit2.Response;

public class PaymentConfirmDialog extends Dialog {

	private final PlanDetail detail;

	public PaymentConfirmDialog(Context context, PlanDetail detail) {
		super(context, R.style.menudialogStyle);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		this.detail = detail;
		init(context);
	}

	private void init(final Context context) {
		setContentView(R.layout.dialog_payment_confirm);
		((TextView)findViewById(R.id.payment)).setText("name:"+detail.name+"     price:"+detail.price+"$");
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context is cast to Activity here, so this dialog must be created with an
				// Activity context or the click fails with a ClassCastException.
				Dialog loadingDialog = DialogUtil.getLoadingDialog((Activity) context);
				loadingDialog.show();
				BaseHttpCallback<BaseHttpResponse> callback = new BaseHttpCallback<BaseHttpResponse>() {
					@Override
					public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
						// On success the saved last payment is cleared, a purchase broadcast is
						// sent, and the dialog closes.
						PayUtils.afterPayMent();
						PreferencesUtils.putString(PaymentConfirmDialog.this.getContext(), R.string.last_payment, "");
						Intent intent = new Intent("com.thundersurf.appPurchasedSuccess");
						context.sendBroadcast(intent);
						PaymentConfirmDialog.this.dismiss();
						// The main screen stays: the purchase broadcast takes it back to its home page.
						if (context instanceof Activity && !(context instanceof MainActivity)) {
							((Activity) context).finish();
						}
					}
				};
				// The loading dialog goes to the callback, because this click handler never
				// dismisses it itself.
				callback.setLoadingDialog(loadingDialog);
				// Both branches send the same arguments (platform, device id, plan id, pid and
				// PayPal as the method) and differ only in the endpoint chosen by the ToolUtils
				// check.
				if (ToolUtils.isThunderSurf()) {
					HttpExcutor.getInstance().getGoodsServices().bookPlan_ts(
							"Android",
							AppConstant.deviceId,
							detail.id,
							detail.pid,
							"PayPal").enqueue(callback);
				} else {
					HttpExcutor.getInstance().getGoodsServices().bookPlan(
							"Android",
							AppConstant.deviceId,
							detail.id,
							detail.pid,
							"PayPal").enqueue(callback);
				}
			}
		});
	}
}
