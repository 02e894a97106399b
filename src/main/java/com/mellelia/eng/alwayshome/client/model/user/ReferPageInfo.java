package com.mellelia.eng.alwayshome.client.model.user;

/**
 * The referral programme's texts for one device type.
 */
public class ReferPageInfo {
    /**
     * Field names keep the server's snake_case keys, since fields are matched by name.
     */
    public String device_type;
    public String title;
    public String description;
    public String notes;
    public String default_msg;
}
