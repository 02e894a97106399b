package com.mellelia.eng.alwayshome.client.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.PayResult;
import com.mellelia.eng.alwayshome.client.model.PayType;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.utils.AlipayUtil;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.JsonUtil;
import com.mellelia.eng.alwayshome.client.utils.PayUtils;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Pays for the plan in the "detail" extra: the server makes the order (ali-order-ts/), Alipay
 * takes the payment, and a paid order is booked (book-ts/). The plan is kept as the last payment
 * while a payment is open, so a payment still being confirmed can be booked later.
 */
public class PaySelectionActivity extends Activity implements AlipayUtil.OnPayListener {

    private PlanDetail mDetail;
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_selection);
        // The launching intent must carry a PlanDetail under "detail"; mDetail is read unchecked
        // below.
        mDetail = (PlanDetail) getIntent().getSerializableExtra("detail");
        ((TextView) findViewById(R.id.pay_plan)).setText(mDetail.name + "     price:" + mDetail.price + "$");
        findViewById(R.id.pay_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithAlipay();
            }
        });
    }

    private void payWithAlipay() {
        mLoadingDialog = DialogUtil.getLoadingDialog(this);
        mLoadingDialog.show();
        // Stored before the order is requested, so a payment left open when the app stops can
        // still be booked from last_payment.
        PreferencesUtils.putString(this, R.string.last_payment, JsonUtil.getGson().toJson(mDetail));
        BaseHttpCallback<BaseHttpResponse<String>> callback = new BaseHttpCallback<BaseHttpResponse<String>>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                // The server's data is the order string given to Alipay; AlipayUtil answers
                // through the OnPayListener methods below.
                new AlipayUtil(PaySelectionActivity.this, PaySelectionActivity.this).pay(response.body().data);
            }
        };
        callback.setLoadingDialog(mLoadingDialog);
        // The same price fills both price arguments and the currency is always USD.
        HttpExcutor.getInstance().getGoodsServices().getAliOrder_ts(mDetail.name, mDetail.price, "USD",
                mDetail.price, mDetail.remark, mDetail.id).enqueue(callback);
    }

    @Override
    public void onPaySuccess(PayResult payResult) {
        mLoadingDialog = DialogUtil.getLoadingDialog(this);
        mLoadingDialog.show();
        BaseHttpCallback<BaseHttpResponse> callback = new BaseHttpCallback<BaseHttpResponse>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                // last_payment is cleared only after booking succeeds; if booking fails it stays,
                // so the payment can be booked again.
                PayUtils.afterPayMent();
                PreferencesUtils.putString(PaySelectionActivity.this, R.string.last_payment, "");
                // Lets other screens know the plan was bought.
                sendBroadcast(new Intent("com.thundersurf.appPurchasedSuccess"));
                finish();
            }
        };
        callback.setLoadingDialog(mLoadingDialog);
        HttpExcutor.getInstance().getGoodsServices().bookPlan_ts("Android", AppConstant.deviceId, mDetail.id,
                payResult.getResult(), PayType.Alipay).enqueue(callback);
    }

    @Override
    public void onPayFail(PayResult payResult) {
        // A failed payment has nothing to book, so the stored plan is dropped.
        PreferencesUtils.putString(this, R.string.last_payment, "");
        Toast.makeText(this, "The payment was not completed.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPayConfirmation(PayResult payResult) {
        // last_payment is kept here, so the pending payment can be booked once confirmed.
        Toast.makeText(this, "The payment is being confirmed.", Toast.LENGTH_SHORT).show();
        finish();
    }
}
