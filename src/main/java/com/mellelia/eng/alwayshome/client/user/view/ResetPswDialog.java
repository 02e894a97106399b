/*
 * Collects an email address, checks it against AppConstant.EMAIL_PATTERN and asks the user service
 * to send a password-reset link. The ThunderSurf endpoint is used when ToolUtils.isThunderSurf()
 * is true. A shared loading dialog is shown and attached to the callback before the request is
 * queued. Success shows a confirmation toast and closes this dialog. A failure closes it only when
 * the server returns code 3.
 */
package com.mellelia.eng.alwayshome.client.user.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class ResetPswDialog extends Dialog {

    /**
     * The field is read inside the click handler, so the address is taken when submit is pressed,
     * not when the dialog is built.
     */
    private final EditText mEmailEtv;


    public ResetPswDialog(final Activity activity) {
        super(activity, R.style.menudialogStyle);
        setContentView(R.layout.dialog_reset);
        mEmailEtv = (EditText)findViewById(R.id.email);
        TextView submit = (TextView)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmailEtv.getText().toString().trim();
                // Pattern.matches needs the whole string to match. On a mismatch only a toast
                // appears and no request is sent.
                if(!Pattern.matches(AppConstant.EMAIL_PATTERN,email)) {
                    Toast.makeText(activity, R.string.email_not_march, Toast.LENGTH_SHORT).show();
                    return;
                }
                BaseHttpCallback<BaseHttpResponse> callback = new BaseHttpCallback<BaseHttpResponse>(){
                    @Override
                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                        Toast.makeText(activity, "We have sent you an email with the link to reset password." +
                                "Please check your mailbox.", Toast.LENGTH_SHORT).show();
                        ResetPswDialog.this.dismiss();
                    }

                    @Override
                    public void onFail(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                        // A failure with no parsed body (or no response) is dropped without a
                        // message, and the dialog stays open.
                        BaseHttpResponse body = response == null ? null : response.body();
                        if(body == null){
                            return;
                        }
                        // Only code 3 shows the server's error text and closes the dialog; any
                        // other code leaves it open with no message.
                        if(body.code == 3){
                            Toast.makeText(activity,body.error,Toast.LENGTH_SHORT).show();
                            ResetPswDialog.this.dismiss();
                        }
                    }
                };
                // The loading dialog is attached to the callback before enqueue, so it is already
                // in place when a response arrives on a later callback.
                Dialog loadingDialog = DialogUtil.getLoadingDialog(activity);
                loadingDialog.show();
                callback.setLoadingDialog(loadingDialog);
                // The two calls differ only in the service method; both take the same trimmed
                // email and callback.
                if(ToolUtils.isThunderSurf())
                    HttpExcutor.getInstance().getUserSerivces().resetPsw_ts(email).enqueue(callback);
                else
                    HttpExcutor.getInstance().getUserSerivces().resetPsw(email).enqueue(callback);
            }
        });

        // Only colours and the button label change here; the submit behaviour set above is the
        // same for both products.
        if (ToolUtils.isThunderSurf()){
            TextView reset_title = (TextView) findViewById(R.id.reset_title);
            int common_blue_ts = activity.getResources().getColor(R.color.common_blue_ts);
            reset_title.setTextColor(common_blue_ts);
            submit.setTextColor(common_blue_ts);
            submit.setText("Send link");
        }
    }


    @Override
    public void show() {
        super.show();
    }
}
