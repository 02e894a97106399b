/*
 * Shows the referral page: it fetches per-platform referral texts from the server, fills the
 * title, description and notes from the entry whose device_type is "android", and shares that
 * entry's default message with the share link and the user's referral code filled in.
 * onActivityCreated runs init before initView, so the views are looked up and the login-change
 * receiver is registered before the request starts. onDestroy unregisters that receiver. Tapping
 * share reads the share URL from preferences, or fetches and stores it first. Tapping the code
 * field copies the code to the clipboard.
 */
package com.mellelia.eng.alwayshome.client.main.share.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.view.BaseFragment;
import com.mellelia.eng.alwayshome.client.model.user.ReferPageInfo;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
    private View mView;
    private TextView mTitle;
    private TextView mDescripe;
    private TextView mNotes;
    private EditText mReferralCodeEtv;
    /**
     * Template text from the server; it stays empty until the referral request succeeds, and
     * startShare and onClick treat empty as not yet loaded.
     */
    private String shareMessage = "";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        initView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated only on the first call; later calls return the same view with the widgets that
        // init looked up.
        if (null == mView) {
            mView = inflater.inflate(R.layout.fragment_share, container, false);
        }
        return mView;
    }


    private void initView() {

        BaseHttpCallback<BaseHttpResponse<List<ReferPageInfo>>> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<List<ReferPageInfo>>>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse<List<ReferPageInfo>>> call, Response<BaseHttpResponse<List<ReferPageInfo>>> response) {
                // Every entry is scanned, so if several are marked "android" the last one wins;
                // entries for other device types are ignored.
                for (ReferPageInfo info : response.body().data) {
                    if (info.device_type.equals("android")) {
                        mTitle.setText(info.title);
                        // Four leading spaces indent the first line of the description paragraph.
                        String desc = "    "+info.description;
                        mDescripe.setText(desc);
                        mNotes.setText(info.notes);
                        shareMessage = info.default_msg;
                    }
                }

            }
        };
        // The request is asynchronous, so the texts and shareMessage are set only when onSuccess
        // runs later.
        HttpExcutor.getInstance().getUserSerivces().getRefprograms().enqueue(baseHttpCallback);
    }

    private void init() {
        mView.findViewById(R.id.share).setOnClickListener(this);

        mTitle = (TextView) mView.findViewById(R.id.title);
        mDescripe = (TextView) mView.findViewById(R.id.hint);
        mNotes = (TextView) mView.findViewById(R.id.notes);
        mReferralCodeEtv = (EditText) mView.findViewById(R.id.referral_code);
        mReferralCodeEtv.setOnClickListener(this);
        IntentFilter intent = new IntentFilter();
        intent.addAction("ahm_login_state_change");
        // Paired with the unregister call in onDestroy; the receiver refreshes the code field when
        // the login state changes.
        getContext().registerReceiver(receiver, intent);
        // With no user data the lookup throws NullPointerException, which is swallowed so the
        // field stays blank.
        try {
            mReferralCodeEtv.setText(UserManager.getUserData().referral_code);
        } catch (NullPointerException e) {
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The field is refreshed only when the user is now logged in; on logout the previous
            // code stays shown.
            if (intent.getAction().equals("ahm_login_state_change")) {
                if (UserManager.isLogin) {
                    mReferralCodeEtv.setText(UserManager.getUserData().referral_code);
                }
            }
        }
    };


    /**
     * Replaces {{link}} with shareUrl and {{code}} with the referral code, stores the result back
     * into shareMessage, then opens the system chooser for a plain-text ACTION_SEND; for example,
     * "Join {{link}} code {{code}}" with URL u and code ABC becomes "Join u code ABC". It returns
     * at once while the template is still empty.
     */
    public void startShare(String shareUrl) {
        if (shareMessage.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        shareMessage = shareMessage.replace("{{link}}", shareUrl);
        // Without a user record or its code, as init allows, the code is left empty.
        String code = UserManager.getUserData() == null ? null : UserManager.getUserData().referral_code;
        shareMessage = shareMessage.replace("{{code}}", code == null ? "" : code);

        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "share to friends"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                // A stored URL is used directly; an empty one starts a fetch whose result is saved
                // for later taps.
                final String shareUrl = PreferencesUtils.getString(getContext(), R.string.share_url);
                // The refetch completes asynchronously, so this same tap can still reach
                // startShare with an empty template and share nothing.
                if (shareMessage.isEmpty()) {
                    initView();
                }
                if (TextUtils.isEmpty(shareUrl)) {
                    // The dialog is shown now and handed to the callback through setLoadingDialog.
                    Dialog dialog = DialogUtil.getLoadingDialog(getActivity());
                    dialog.show();
                    BaseHttpCallback<BaseHttpResponse<String>> baseHttpResponseBaseHttpCallback = new BaseHttpCallback<BaseHttpResponse<String>>() {
                        @Override
                        public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                            // Saved through the application instance rather than the fragment's
                            // context, so the save does not depend on the fragment still being
                            // attached.
                            PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.share_url, response.body().data);
                            // A page the user has left shares nothing.
                            if (isAdded()) {
                                startShare(response.body().data);
                            }
                        }
                    };
                    baseHttpResponseBaseHttpCallback.setLoadingDialog(dialog);
                    HttpExcutor.getInstance().getUserSerivces().getShareUrl().enqueue(baseHttpResponseBaseHttpCallback);
                } else {
                    startShare(shareUrl);
                }
                // Logged on every share tap, whether or not a chooser actually opens.
                BaseAnalytics.share("share");

                break;
            case R.id.referral_code:
                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the field currently shows, which is an empty string when no code
                // has loaded.
                ClipData clip = ClipData.newPlainText("Referral_Code", mReferralCodeEtv.getText().toString());
                cmb.setPrimaryClip(clip);
                Toast.makeText(getContext(), "Has copy that code.You can send it to your firend", Toast.LENGTH_LONG).show();
                BaseAnalytics.share("referral_code");
                break;
        }
    }
}
