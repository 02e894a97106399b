/*
 * Runs after a completed purchase. It reports a refer_purchase event to Branch from the stored
 * referral JSON plus the user's email, shows a success toast, then asks for fresh user info for
 * the last stored username.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;

import io.branch.referral.Branch;

import org.json.JSONObject;

public class PayUtils {


    public static void afterPayMent(){
        // 支付记录
        try {
            Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());
            String referInfo = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.refer_info);

            // A malformed refer_info string throws here, and so does missing user data on the next
            // line. The catch prints the error and skips only the Branch report, so the toast and
            // the user-info refresh below still run.
            JSONObject jsonObject = new JSONObject(referInfo);
            jsonObject.put("user_email", UserManager.getUserData().user.username);
            branch.userCompletedAction("refer_purchase", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String username = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.last_user_name);

        Toast.makeText(AlwayshomeApplication.getInstance(), "Purchase success.", Toast.LENGTH_SHORT).show();
        UserHttpManager.getUserInfo(username, "Android", "");
    }
}
