/*
 * Runs the sign-up screen: it checks the email and password fields as focus leaves them, sends a
 * registration request on submit, and then either logs the new user straight in or shows an
 * email-confirmation dialog. The focus listeners in initView fill the shared fields email, psw and
 * flag, and onClick reads them to decide whether a request may be sent. The layout, the referral
 * field, the trial button and the success path all change when ToolUtils.isThunderSurf() is true.
 * A successful registration either opens MainActivity or returns the username and password to the
 * calling activity through setResult.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.user.view.EmailConfirmDialog;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.OKCancelDialog;

import io.branch.referral.Branch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends Activity implements View.OnClickListener{
    private EditText mNameEtv, mPswEtv, mConfirmEtv, mReferralCodeEtv;
    private TextView mSubmitBtn;
    private ImageView mErrorIv;
    /**
     * Holds the result of whichever field last lost focus, the email or the password, so it
     * reflects only the most recent check; submit does nothing while it is false.
     */
    private boolean flag = false;
    /**
     * Filled by the focus listeners: psw is trimmed, email is kept exactly as typed, and both stay
     * null until their field first loses focus.
     */
    private String psw, email;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses between two layouts; initView looks up the same view ids in either one, so both
        // layouts must provide them.
        if(ToolUtils.isThunderSurf()){
            setContentView(R.layout.activity_regist_ts);
        }else{
            setContentView(R.layout.activity_regist);
        }
        initView();
    }

    private void initView(){
        View loginView = findViewById(R.id.login);
        loginView.setOnClickListener(this);
        mNameEtv = (EditText)findViewById(R.id.username);
        mPswEtv = (EditText)findViewById(R.id.password);
        mReferralCodeEtv = (EditText)findViewById(R.id.referral_code);
        mConfirmEtv = (EditText)findViewById(R.id.confirm);
        mErrorIv = (ImageView) findViewById(R.id.error_icon);
        mNameEtv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The email is checked only when the field loses focus, so typing alone never
                    // sets flag.
                    email = mNameEtv.getText().toString();
                    if (!(Pattern.matches(AppConstant.EMAIL_PATTERN, email))||email.contains(" ")) {
                        mNameEtv.setError(Html.fromHtml("<font color='black'>Incorrect email address, please double check.</font>"));
                        flag=false;
                    }else{
                        flag=true;
                    }
                }
            }
        });
        mPswEtv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Trimmed before the length test, so "  abc  " counts as 3 characters and is
                    // rejected.
                    psw = mPswEtv.getText().toString().trim();
                    if (TextUtils.isEmpty(psw) || psw.length() < 6) {
                        mPswEtv.setError(Html.fromHtml("<font color='black'>Password must be at least 6 characters long.</font>"));
                            flag = false;
                    }else{
                        flag=true;
                    }
                }
            }
        }) ;
        mConfirmEtv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke in the confirmation field and compares it against the
                // current password text.
                String password =mPswEtv.getText().toString().trim();
                String confirmation =mConfirmEtv.getText().toString().trim();

                // The password is matched literally, so characters such as "(" or "[" count as
                // themselves.
                Pattern p = Pattern.compile(Pattern.quote(password));
                Matcher m = p.matcher(confirmation);
                // No error appears while the confirmation is still a prefix of the password. With
                // password "secret1", "sec" fails matches() but hitEnd() is true, so nothing is
                // shown. "sez" stops before the end of the input, and "secret12" ends with a
                // character left over, so both set the error.
                if (!TextUtils.isEmpty(password)&&!m.matches()&&!m.hitEnd()) {
                    mConfirmEtv.setError(Html.fromHtml("<font color='black'>Please input the same password.</font>"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSubmitBtn = (TextView)findViewById(R.id.submit);
        mSubmitBtn.setOnClickListener(this);
        // In this mode the referral field is hidden, the blue colour is applied, and the
        // trial-login button is wired to onClick unless the trial has already ended.
        if(ToolUtils.isThunderSurf()){
            mReferralCodeEtv.setVisibility(View.GONE);
            int blue = getResources().getColor(R.color.common_blue_ts);
            mSubmitBtn.setBackgroundColor(blue);
            ((TextView)loginView).setTextColor(blue);
            View trialView = findViewById(R.id.login_trial);
            trialView.setOnClickListener(this);
            if(DeviceInfo.getTrialIsEnded(this)){
                trialView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks the trial state again on each resume, so the trial button disappears once the
        // trial ends, for example after a login made elsewhere.
        if(ToolUtils.isThunderSurf()){
            if(DeviceInfo.getTrialIsEnded(this)){
                findViewById(R.id.login_trial).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login:
                PageUtil.gotoActivity(RegisterActivity.this, LoginActivity.class, false);
                // Before opening the login screen, finishes the existing MainActivity if it is
                // still alive, so that it does not remain behind LoginActivity.
                if (!(MainActivity.instance == null||MainActivity.instance.isDestroyed())) {
                    MainActivity.instance.finish();
                }
                finish();
                break;
            case R.id.submit:
                // A request is sent only if flag is set, psw is at least 6 characters and the
                // confirmation equals psw. If psw is still null, nothing happens.
                if(!flag){
                    break;
                }else if (psw != null && psw.length() < 6) {
                    // The shared flag may have been set by the email field after a short password.
                    mPswEtv.setError(Html.fromHtml("<font color='black'>Password must be at least 6 characters long.</font>"));
                }else if (psw != null && psw.equals(mConfirmEtv.getText().toString().trim())) {
                    String referral_code = mReferralCodeEtv.getText().toString().trim();
                    Call<BaseHttpResponse> call = null;
                    // An empty referral code is allowed and a code of 5 or more characters is
                    // sent. Lengths 1 to 4, such as "AB12", show a toast and stop.
                    if(referral_code.length()<5 && referral_code.length()>0){
                        Toast.makeText(this, R.string.wrong_refer, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The email may have been edited without the field losing focus, so the
                    // current text is compared with the last checked value and checked again if it
                    // differs.
                    if(!mNameEtv.getText().toString().equals(email)) {
                        email = mNameEtv.getText().toString();
                        if (!Pattern.matches(AppConstant.EMAIL_PATTERN,email)||email.contains(" ")) {
                            mNameEtv.setError(Html.fromHtml("<font color='black'>Incorrect email address, please double check.</font>"));
                            break;
                        }
                    }
                    if (!(Pattern.matches(AppConstant.EMAIL_PATTERN, email))||email.contains(" ")) {
                        mNameEtv.setError(Html.fromHtml("<font color='black'>Incorrect email address, please double check.</font>"));
                        break;
                    }
                    // In this mode the trial account's email is sent along with the request. The
                    // "n/a" argument is passed in both branches.
                    if(ToolUtils.isThunderSurf()){
                        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(this);
                        String trialEmail = deviceInfo.getTrialUserEmail();
                        call = UserHttpManager.getInstance().regist_ts(email, psw,"n/a", referral_code, trialEmail);
                    }else{
                        call = UserHttpManager.getInstance().regist(email, psw,"n/a", referral_code);
                    }
                    if (call != null){
                        BaseHttpCallback<BaseHttpResponse> callback =
                                new BaseHttpCallback<BaseHttpResponse>() {
                                    @Override
                                    public void onFail(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                                        // A failure with no response or no body does nothing here.
                                        if(response==null ||
                                                response.body() == null)
                                            return;
                                        // Only a body with code 6 and an error containing "already
                                        // exists" (in any letter case) opens a dialog in this
                                        // callback.
                                        if(response.body().code==6 && response.body().error!=null &&
                                                response.body().error.toLowerCase().contains("already exists")){
                                            final OKCancelDialog ocDialog = new OKCancelDialog(RegisterActivity.this, true);
                                            ocDialog.setTitle("Tips");
                                            ocDialog.setContent("Account already exists!");
                                            ocDialog.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ocDialog.dismiss();
                                                }
                                            });
                                            ocDialog.show();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                                        Toast.makeText(RegisterActivity.this, "Register succeed.", Toast.LENGTH_SHORT).show();
                                        // In this mode the user is logged in automatically after
                                        // dismissing the welcome dialog, instead of being asked to
                                        // confirm the email first.
                                        if(ToolUtils.isThunderSurf()){
                                            final OKCancelDialog ocDialog = new OKCancelDialog(RegisterActivity.this, true);
                                            ocDialog.setTitle("Tips");
                                            ocDialog.setContent("Welcome to ThunderSurf!");
                                            ocDialog.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ocDialog.dismiss();
                                                    Dialog loadingDialog = DialogUtil.getLoadingDialog(RegisterActivity.this);
                                                    loadingDialog.show();
                                                    DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(RegisterActivity.this);
                                                    String trialEmail = deviceInfo.getTrialUserEmail();
                                                    // Logs in with the email and password just
                                                    // registered, showing a new loading dialog that is
                                                    // passed to the login call.
                                                    UserHttpManager.getInstance().login(AppConstant.deviceId,email, psw, true, true, trialEmail, new UserHttpManager.OnLoginSuccessListener() {
                                                        @Override
                                                        public void onLoginSuccess(UserDetail userDetail) {
                                                            PageUtil.gotoActivity(RegisterActivity.this, MainActivity.class);
                                                            // Marks the trial as ended only after the real
                                                            // account has logged in.
                                                            DeviceInfo.setTrialIsEnded(RegisterActivity.this, true);
                                                            finish();
                                                        }

                                                        @Override
                                                        public void onLoginFail() {
                                                            // If the automatic login fails, the credentials go
                                                            // back to the calling activity as "username" and
                                                            // "psw" extras with RESULT_OK.
                                                            Intent resultIntent = new Intent();
                                                            resultIntent.putExtra("username", email);
                                                            resultIntent.putExtra("psw", psw);
                                                            RegisterActivity.this.setResult(RESULT_OK, resultIntent);
                                                            finish();
                                                        }
                                                    }, loadingDialog);
                                                }
                                            });
                                            ocDialog.show();
                                        }else{
                                            // Otherwise the user must confirm the email. The login
                                            // button returns the credentials to the caller, and
                                            // the resend button clicks submit again.
                                            final EmailConfirmDialog emailConfirmDialog = new EmailConfirmDialog(RegisterActivity.this);
                                            emailConfirmDialog.setOnLoginListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    emailConfirmDialog.dismiss();
                                                    Intent resultIntent = new Intent();
                                                    resultIntent.putExtra("username", email);
                                                    resultIntent.putExtra("psw", psw);
                                                    RegisterActivity.this.setResult(RESULT_OK, resultIntent);
                                                    finish();
                                                }
                                            });
                                            emailConfirmDialog.setOnReSendListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Sends the whole registration again, using the
                                                    // current field values and the same checks.
                                                    mSubmitBtn.performClick();
                                                }
                                            });
                                            emailConfirmDialog.show();
                                            // The stored referral info is parsed as JSON, the new
                                            // email is added, and the result is reported to
                                            // Branch. If any step throws, the rest of the block is
                                            // skipped, including the Facebook "regist" event, and
                                            // the error is only printed.
                                            try{
                                                Branch branch = Branch.getInstance(getApplicationContext());
                                                String referInfoStr = PreferencesUtils.getString(RegisterActivity.this, R.string.refer_info);
                                                JSONObject referInfoJson = new JSONObject(referInfoStr);
                                                referInfoJson.put("new_user_email", email);
                                                branch.userCompletedAction("refer_regist", referInfoJson);
                                                AppEventsLogger logger = AppEventsLogger.newLogger(RegisterActivity.this);
                                                logger.logEvent("regist");
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                };
                        // The loading dialog is shown before the request is queued and is handed
                        // to the callback.
                        Dialog loadingDialog = DialogUtil.getLoadingDialog(this);
                        loadingDialog.show();
                        callback.setLoadingDialog(loadingDialog);
                        call.enqueue(callback);
                    }
                }
                break;
            case R.id.login_trial:
                DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(RegisterActivity.this);
                // This local email hides the field of the same name, so the trial login uses the
                // stored trial email, not the typed one.
                String email = deviceInfo.getTrialUserEmail();
                Dialog loadingDialog = DialogUtil.getLoadingDialog(RegisterActivity.this);
                loadingDialog.show();
                // Logs in with the trial email and a fixed password. On success MainActivity
                // opens; on failure only a timeout toast is shown.
                UserHttpManager.getInstance().login_ts(AppConstant.deviceId,email, "123456", "trial","",email, new UserHttpManager.OnLoginSuccessListener() {
                    @Override
                    public void onLoginSuccess(UserDetail userDetail) {
                        PageUtil.gotoActivity(RegisterActivity.this, MainActivity.class);
                        finish();
                    }

                    @Override
                    public void onLoginFail() {
                        Toast.makeText(RegisterActivity.this, R.string.timeout_msg, Toast.LENGTH_SHORT).show();
                    }
                }, loadingDialog);
                // The screen stays until the login result, which finishes it or reports the failure.
                break;
            default:
                break;
        }
    }
}
