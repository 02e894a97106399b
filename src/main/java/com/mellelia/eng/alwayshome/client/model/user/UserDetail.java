package com.mellelia.eng.alwayshome.client.model.user;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.client.model.UserConfigurationInfo;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;

import java.io.Serializable;

/**
 * The account as login and customer-info return it, and as it is stored (Gson) in user_json.
 * Times are UTC, "yyyy-MM-ddTHH:mm:ss"; plan is null when the account has none.
 */
public class UserDetail extends BaseHttpResponse implements Serializable {
    /**
     * Field names are the JSON keys, so renaming one breaks both the server answer and the stored
     * user_json.
     */
    public UserInfo user;
    public PlanDetail plan;
    public String plan_status;
    /**
     * Parse as UTC, not local time.
     */
    public String start_time;
    public String expire_time;
    public String service_in_use;
    public String referral_code;
    public String maintain;
    public String cloud;
    public String upgrade;
    public String ntsf;
    public String cloud_use_https;
    public BaseHttpResponse<UserConfigurationInfo> configuration;
}
