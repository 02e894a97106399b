/*
 * Serializable update-check response: a force flag and two Version entries, current and
 * latest_compatible, each with a number and a URL.
 */
package com.mellelia.eng.alwayshome.client.model;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;

import java.io.Serializable;

public class UpdateInfo extends BaseHttpResponse implements Serializable{
    private static final long serialVersionUID = -7296703015200080668L;
    public boolean isForce;
    public class Version implements Serializable{
        public String number;
        public String url;
    }

    public Version current;
    public Version latest_compatible;
}
