/*
 * Drives the sign-in screen: it restores saved credentials into the form, checks the typed email
 * and password, and hands them to UserHttpManager along with a loading dialog and a listener. On
 * success it opens MainActivity, updates the trial-ended flag in DeviceInfo, fetches a share URL
 * into preferences and finishes. On failure it shows a HintDialog. A separate branch picks an
 * alternate layout and colors and shows a trial button, which logs in with the device's trial
 * email. Register, alternate login, terms and privacy screens are started for a result that can
 * refill the form.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.user.view.ResetPswDialog;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.HintDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends Activity implements OnClickListener{

    private EditText mNameEtv;
    private EditText mPswEtv;
    private CheckBox mRemember;

    private ResetPswDialog mResetPswDialog;

    /**
     * Static, so one error dialog reference is shared by every instance; each dialog's button
     * dismisses it and clears the field.
     */
    private static HintDialog mErrDialog;
    /**
     * Set once the password field first gains focus, so the clear-on-focus in initView happens at
     * most once per activity instance.
     */
    private boolean isEditTextFocus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be chosen before initView, since initView looks up views by id in
        // whichever layout was set.
        if (ToolUtils.isThunderSurf()) {
            setContentView(R.layout.activity_login_ts);
        } else {
            setContentView(R.layout.activity_login);
        }
        initView();
    }

    private void initView() {
        mNameEtv = (EditText) findViewById(R.id.username);
        // Fields are prefilled from preferences; the password is wiped on first focus, so the
        // saved value is sent only if the user logs in without touching that field.
        String name = PreferencesUtils.getString(this, R.string.saved_user_name);
        mNameEtv.setText(name);

        mPswEtv = (EditText) findViewById(R.id.password);
        String psw = PreferencesUtils.getString(this, R.string.last_user_psw);
        mPswEtv.setText(psw);

        mRemember = (CheckBox) findViewById(R.id.remember);
        // In the alternate branch the remember box always starts checked; otherwise it takes its
        // last saved state.
        if (ToolUtils.isThunderSurf()) {
            mRemember.setChecked(true);
        } else {
            Boolean b = PreferencesUtils.getBoolean(this, R.string.last_remember_psw);
            mRemember.setChecked(b);
        }

        TextView resetPsw = (TextView) findViewById(R.id.reset_psw);
        resetPsw.setOnClickListener(this);

        TextView register = (TextView) findViewById(R.id.register);
        register.setOnClickListener(this);

        TextView login = (TextView) findViewById(R.id.login_btn);
        login.setOnClickListener(this);

        TextView loginOther = (TextView) findViewById(R.id.login_other_btn);
        loginOther.setOnClickListener(this);

        mPswEtv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !isEditTextFocus) {
                    // 第一次获取焦点时，将edittext的值清空
                    mPswEtv.setText("");
                    isEditTextFocus = true;
                }
            }
        });

        // Only this branch wires the trial, terms and privacy views, so those click cases are
        // reached only with the alternate layout; the trial button is shown unless DeviceInfo says
        // the trial has ended.
        if (ToolUtils.isThunderSurf()) {
            ImageView logo = (ImageView) findViewById(R.id.login_logo);
            int blueColor = getResources().getColor(R.color.common_blue_ts);
            mRemember.setTextColor(blueColor);
            resetPsw.setTextColor(blueColor);
            register.setTextColor(blueColor);
            login.setBackgroundColor(blueColor);
            loginOther.setVisibility(View.GONE);
            loginOther.setTextColor(blueColor);
            TextView loginTrial = (TextView) findViewById(R.id.login_trial);
            loginTrial.setOnClickListener(this);
            loginTrial.setVisibility(View.VISIBLE);
            loginTrial.setTextColor(blueColor);
            if (DeviceInfo.getTrialIsEnded(this)) {
                TextView hide = (TextView) findViewById(R.id.login_trial);
                hide.setVisibility(View.GONE);
            }


            TextView term = (TextView) findViewById(R.id.term);
            term.setOnClickListener(this);
            TextView privacy = (TextView) findViewById(R.id.privacy);
            privacy.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated here because the trial-ended flag can be set while this screen is in the
        // background, for example by a later login, so the button is hidden again when the user
        // returns.
        if (DeviceInfo.getTrialIsEnded(this)) {
            TextView hide = (TextView) findViewById(R.id.login_trial);
            hide.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // Pattern.matches needs the whole trimmed string to match the email pattern, not
                // just a part of it.
                final String name = mNameEtv.getText().toString().trim();
                if (!Pattern.matches(AppConstant.EMAIL_PATTERN,  name)){
                    Toast.makeText(this, R.string.email_not_march, Toast.LENGTH_SHORT).show();
                    break;
                }

                String psw = mPswEtv.getText().toString().trim();
                if (TextUtils.isEmpty(psw)) {
                    Toast.makeText(this, R.string.no_psw, Toast.LENGTH_SHORT).show();
                    break;
                }

                // The loading dialog is shown before the request and passed to login together with
                // the listener.
                Dialog dialog = DialogUtil.getLoadingDialog(this);
                dialog.show();
                DeviceInfo info = DeviceInfo.getDeviceInfo(this);
                String trialEmail = info.getTrialUserEmail();
                UserHttpManager.getInstance().login(AppConstant.deviceId, name, psw, true, mRemember.isChecked(), trialEmail, new UserHttpManager.OnLoginSuccessListener() {
                    @Override
                    public void onLoginSuccess(UserDetail user) {
                        // A success callback without stored user data is treated as a server
                        // error: the error dialog is shown and the user stays on this screen.
                        if (UserManager.getUserData() == null || UserManager.getUserData().user == null) {
                            mErrDialog = new HintDialog(LoginActivity.this);
                            mErrDialog.setTitle("Error");
                            mErrDialog.setContent("Server error, can't get user info.");
                            mErrDialog.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mErrDialog.dismiss();
                                    mErrDialog = null;
                                }
                            });
                            mErrDialog.show();
                            return;
                        }

                        PageUtil.gotoActivity(LoginActivity.this, MainActivity.class);

                        DeviceInfo info = DeviceInfo.getDeviceInfo(LoginActivity.this);
                        String trialEmail = info.getTrialUserEmail();
                        // The typed name, which is not lower-cased, is compared with the
                        // lower-cased trial email, so a mixed-case entry counts as a non-trial
                        // account; any non-trial login marks the trial as ended.
                        if (name.equals(trialEmail.toLowerCase())) {
                            String endTime = user.expire_time;
                            try {
                                if (!endTime.isEmpty()) {
                                    // The server's expiry stamp is reshaped to fit the pattern
                                    // below: a trailing Z or z is dropped and T becomes a space,
                                    // so an ISO-style UTC value reads as date, space, time.
                                    if (endTime.charAt(endTime.length() - 1) == 'Z' ||
                                            endTime.charAt(endTime.length() - 1) == 'z') {
                                        endTime = endTime.substring(0, endTime.length() - 1);
                                    }
                                    endTime = endTime.replace('T', ' ');
                                    long currentTimes = System.currentTimeMillis();
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    // The current time is formatted to a UTC string and parsed
                                    // back, so it is cut to whole seconds and read on the same UTC
                                    // footing as the expiry; both values go through the same
                                    // Calendar.
                                    String targetTimes = simpleDateFormat.format(currentTimes);
                                    Calendar c1 = Calendar.getInstance();
                                    c1.setTime(simpleDateFormat.parse(targetTimes));
                                    long time1 = c1.getTimeInMillis();
                                    c1.setTime(simpleDateFormat.parse(endTime));
                                    long time2 = c1.getTimeInMillis();
                                    // An expiry at or before now marks the trial as ended, even
                                    // when both fall in the same second (difference 0). A parse
                                    // failure leaves the flag unchanged.
                                    if (time2 - time1 <= 0) {
                                        DeviceInfo.setTrialIsEnded(LoginActivity.this, true);
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            DeviceInfo.setTrialIsEnded(LoginActivity.this, true);
                        }
                        // to get the share url
                        HttpExcutor.getInstance().getUserSerivces().getShareUrl().enqueue(new BaseHttpCallback<BaseHttpResponse<String>>() {
                            @Override
                            public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                                String url = response.body().data;
                                PreferencesUtils.putString(LoginActivity.this, R.string.share_url, url);
                            }
                        });
                        finish();
                    }

                    @Override
                    public void onLoginFail() {
                        mErrDialog = new HintDialog(LoginActivity.this);
                        mErrDialog.setTitle("Error");
                        mErrDialog.setContent(getResources().getString(R.string.timeout_msg));
                        mErrDialog.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mErrDialog.dismiss();
                                mErrDialog = null;
                            }
                        });
                        mErrDialog.show();

                    }
                },dialog);

                break;
            case R.id.reset_psw:
                if(mResetPswDialog==null){
                    mResetPswDialog=new ResetPswDialog(this);
                }
                mResetPswDialog.show();
                break;
            // dialog, info and trialEmail were declared in the login_btn case and are in scope
            // here through the shared switch block, but they must be assigned again since that
            // case did not run.
            case R.id.login_trial:
                 dialog = DialogUtil.getLoadingDialog(this);
                dialog.show();
                info = DeviceInfo.getDeviceInfo(this);
                trialEmail = info.getTrialUserEmail();
                // Logs in with the trial email as both name and trial email, a fixed password and
                // the "trial" marker. Unlike the normal path, this success does not check user
                // data or touch the trial-ended flag.
                UserHttpManager.getInstance().login_ts(AppConstant.deviceId, trialEmail, "123456", "trial", "", trialEmail, new UserHttpManager.OnLoginSuccessListener() {
                    @Override
                    public void onLoginSuccess(UserDetail user) {
                        PageUtil.gotoActivity(LoginActivity.this, MainActivity.class);
                        // to get the share url
                        HttpExcutor.getInstance().getUserSerivces().getShareUrl().enqueue(new BaseHttpCallback<BaseHttpResponse<String>>() {
                            @Override
                            public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                                String url = response.body().data;
                                PreferencesUtils.putString(LoginActivity.this, R.string.share_url, url);
                            }
                        });
                        finish();
                    }

                    @Override
                    public void onLoginFail() {
                        mErrDialog = new HintDialog(LoginActivity.this);
                        mErrDialog.setTitle("Error");
                        mErrDialog.setContent(getResources().getString(R.string.timeout_msg));
                        mErrDialog.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mErrDialog.dismiss();
                                mErrDialog = null;
                            }
                        });
                        // Only here is show wrapped, so an exception while showing the dialog is
                        // logged instead of thrown.
                        try {
                            mErrDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, dialog);
                break;
            case R.id.register:
                // Every child screen uses request code 0; onActivityResult does not look at the
                // code.
                startActivityForResult(new Intent(this, RegisterActivity.class), 0);
                break;
            case R.id.login_other_btn:
                startActivityForResult(new Intent(this, AnotherLoginActivity.class), 0);
                break;
            case R.id.term:
                startActivityForResult(new Intent(this, TermActivity.class), 0);
                break;
            case R.id.privacy:
                startActivityForResult(new Intent(this, PrivacyActivity.class), 0);
                break;
            default:
                break;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child that returns RESULT_OK must supply username and psw extras, which replace the
        // form contents.
        if (resultCode == RESULT_OK) {
            mNameEtv.setText(data.getStringExtra("username"));
            mPswEtv.setText(data.getStringExtra("psw"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While no user is logged in, Back sends the whole task to the background instead of
        // closing this screen, and the key is reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && !UserManager.isLogin) {
            moveTaskToBack(true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
