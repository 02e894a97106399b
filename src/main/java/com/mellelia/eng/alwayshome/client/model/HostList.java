/*
 * Response model carrying a single ip string.
 */
package com.mellelia.eng.alwayshome.client.model;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;

public class HostList extends BaseHttpResponse {
    public String ip;
}
