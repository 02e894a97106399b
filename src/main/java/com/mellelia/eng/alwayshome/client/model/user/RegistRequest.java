package com.mellelia.eng.alwayshome.client.model.user;

import java.util.Map;

/**
 * The register request's JSON body.
 */
public class RegistRequest {
    /**
     * Created with the request, so callers set user.username and user.password directly.
     */
    public UserInfo user = new UserInfo();
    public String remark;
    public String from_code;
    public String device_type;
    public Map<String, String> deviceId;
    public String trial_email;
}
