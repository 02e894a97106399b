package com.mellelia.eng.alwayshome.client.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.activity.PrivacyActivity;
import com.mellelia.eng.alwayshome.client.user.activity.RegisterActivity;
import com.mellelia.eng.alwayshome.client.user.activity.TermActivity;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.melvinia.beacon.Beacon;

import java.util.Arrays;

import okhttp3.Headers;
import retrofit2.Call;
import retrofit2.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import host.AppHost;

/**
 * Login, trial, register, reset, logout and session handling, each on a fresh AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private AppHost host;

    @Before
    public void startTheDevice() throws Exception {
        host = new AppHost();
    }

    /**
     * Sets the text, then fires the focus-loss listener when there is one, so validation that runs
     * on leaving a field also runs here.
     */
    private static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.setText(text);
        if (field.getOnFocusChangeListener() != null) field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }


    /**
     * Server replies arrive later, so toasts from them are polled. The local field checks are
     * asserted at once.
     */
    private boolean toastSays(String text) throws InterruptedException {
        return host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10);
    }

    @Test
    public void logInChecksTheFieldsThenTheServerThenOpensTheAccount() throws Exception {
        host.backend.addAccount("ann@example.com", "secret1");
        Activity login = host.bringToFront(new Intent(host.app, LoginActivity.class));

        type(login, R.id.username, "not-an-email");
        tap(login, R.id.login_btn);
        assertEquals(login.getString(R.string.email_not_march), ShadowToast.getTextOfLatestToast());

        type(login, R.id.username, "ann@example.com");
        type(login, R.id.password, "");
        tap(login, R.id.login_btn);
        assertEquals(login.getString(R.string.no_psw), ShadowToast.getTextOfLatestToast());

        type(login, R.id.password, "wrong");
        tap(login, R.id.login_btn);
        assertTrue(toastSays("Incorrect email or password."));

        type(login, R.id.password, "secret1");
        tap(login, R.id.login_btn);
        Activity main = host.followUntilNextActivity(10);
        assertTrue(main instanceof MainActivity);
        assertEquals("ann@example.com", UserManager.getUserData().user.username);
        assertEquals("ann@example.com", PreferencesUtils.getString(host.app, R.string.last_user_name));
        // A real login marks the device's trial as ended.
        assertTrue(DeviceInfo.getTrialIsEnded(host.app));
    }

    @Test
    public void tryItLogsInTheTrialAndIsHiddenOnceTheTrialEnded() throws Exception {
        Activity login = host.bringToFront(new Intent(host.app, LoginActivity.class));
        tap(login, R.id.login_trial);
        assertTrue(host.followUntilNextActivity(10) instanceof MainActivity);
        // Trial accounts get a username ending in "@trial.ts".
        assertTrue(UserManager.getUserData().user.username.endsWith("@trial.ts"));

        DeviceInfo.setTrialIsEnded(host.app, true);
        Activity again = host.bringToFront(new Intent(host.app, LoginActivity.class));
        assertEquals(View.GONE, again.findViewById(R.id.login_trial).getVisibility());
    }

    @Test
    public void registerWelcomesLogsInAndRefusesATakenEmail() throws Exception {
        Activity register = host.bringToFront(new Intent(host.app, RegisterActivity.class));
        // A short password stays refused at submit after a valid email was entered later.
        TextView password = register.findViewById(R.id.password);
        type(register, R.id.password, "abc");
        type(register, R.id.username, "bo@example.com");
        type(register, R.id.confirm, "abc");
        // Clears the error set while typing, so only the submit can set it again.
        password.setError(null);
        tap(register, R.id.submit);
        assertNotNull(password.getError());

        type(register, R.id.username, "bo@example.com");
        type(register, R.id.password, "secret2");
        type(register, R.id.confirm, "secret2");
        type(register, R.id.referral_code, "abc");
        tap(register, R.id.submit);
        // A bad referral code is refused before any account is made.
        assertEquals(register.getString(R.string.wrong_refer), ShadowToast.getTextOfLatestToast());

        type(register, R.id.referral_code, "");
        tap(register, R.id.submit);
        assertTrue(host.dialogSays("Welcome to ThunderSurf!"));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok).performClick();
        assertTrue(host.followUntilNextActivity(10) instanceof MainActivity);
        assertEquals("bo@example.com", UserManager.getUserData().user.username);

        Activity second = host.bringToFront(new Intent(host.app, RegisterActivity.class));
        type(second, R.id.username, "bo@example.com");
        type(second, R.id.password, "secret3");
        type(second, R.id.confirm, "secret3");
        tap(second, R.id.submit);
        assertTrue(host.dialogSays("Account already exists!"));
    }

    @Test
    public void tryItOnTheRegisterScreenKeepsItUntilTheTrialIsIn() throws Exception {
        Activity register = host.bringToFront(new Intent(host.app, RegisterActivity.class));
        tap(register, R.id.login_trial);
        // The register screen stays open until the main screen is up, and only then finishes.
        assertFalse(register.isFinishing());
        assertTrue(host.followUntilNextActivity(10) instanceof MainActivity);
        assertTrue(register.isFinishing());
    }

    @Test
    public void resetPasswordMailsANewOneAndRefusesAnUnknownEmail() throws Exception {
        host.backend.addAccount("cy@example.com", "old-password");
        Activity login = host.bringToFront(new Intent(host.app, LoginActivity.class));

        tap(login, R.id.reset_psw);
        Dialog reset = ShadowDialog.getLatestDialog();
        ((TextView) reset.findViewById(R.id.email)).setText("nobody@example.com");
        reset.findViewById(R.id.submit).performClick();
        assertTrue(toastSays("No account uses this e-mail address."));

        tap(login, R.id.reset_psw);
        reset = ShadowDialog.getLatestDialog();
        ((TextView) reset.findViewById(R.id.email)).setText("cy@example.com");
        reset.findViewById(R.id.submit).performClick();
        assertTrue(host.waitFor(() -> !host.backend.outbox.isEmpty(), 10));
        // Keeps what follows "password is " in the mail. Example: "Your new password is k3x9"
        // gives "k3x9". The password must end the line.
        String newPassword = host.backend.outbox.get(0).replaceAll(".*password is ", "");

        type(login, R.id.username, "cy@example.com");
        type(login, R.id.password, newPassword);
        tap(login, R.id.login_btn);
        assertTrue(host.followUntilNextActivity(10) instanceof MainActivity);
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() throws Exception {
        Activity terms = host.bringToFront(new Intent(host.app, TermActivity.class));
        // Only a path fragment of each loaded URL is checked.
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.privacy_web)).getLastLoadedUrl().contains("term-services"));
        Activity privacy = host.bringToFront(new Intent(host.app, PrivacyActivity.class));
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.privacy_web)).getLastLoadedUrl().contains("privacy-policy"));
    }

    @Test
    public void logOutClearsTheAccountAndTheHelpLogin() throws Exception {
        Activity main = host.startAsTrial();
        // The help login is set here so the test can check that logout clears it.
        Beacon.login("someone@example.com");

        main.findViewById(R.id.login).performClick();
        Activity next = host.followUntilNextActivity(10);
        assertTrue("reached " + next, next instanceof LoginActivity);
        assertFalse(UserManager.isLogin);
        assertFalse(Beacon.isLoggedIn());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsSendsTheUserToLogIn() throws Exception {
        Activity main = host.startAsTrial();
        assertFalse(PreferencesUtils.getString(host.app, R.string.cookie).isEmpty());

        // The backend forgets the session. The state-change broadcast must then send the user to
        // log in.
        host.backend.reset();
        main.sendBroadcast(new Intent(UserManager.LOGIN_STATE_CHANGE_BROADCAST));
        Activity next = host.followUntilNextActivity(10);
        assertNotNull(next);
        assertTrue(next instanceof LoginActivity);
    }

    @Test
    public void theSessionCookieIsKeptApartFromTheCsrfTokenAndABadStoredUserIsNoLogin() {
        new BaseHttpCallback<BaseHttpResponse>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
            }
        }.onResponse(null, Response.success(new BaseHttpResponse(),
                Headers.of("Set-Cookie", "sessionid=s1; Path=/", "Set-Cookie", "csrftoken=t1; Path=/")));
        assertTrue(Arrays.asList(AppConstant.COOKIE.split("; ")).containsAll(Arrays.asList("sessionid=s1", "csrftoken=t1")));

        // is_login alone is not enough: stored user JSON without a user leaves isLogin false.
        PreferencesUtils.putBoolean(host.app, R.string.is_login, true);
        PreferencesUtils.putString(host.app, R.string.user_json, "{\"plan_status\":\"Normal\"}");
        UserManager.init();
        assertFalse(UserManager.isLogin);
    }
}
