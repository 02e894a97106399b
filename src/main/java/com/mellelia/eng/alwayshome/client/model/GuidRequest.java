/*
 * Request body with a device_type, a username and a deviceId map that the constructor creates
 * empty, so callers can put entries into it directly.
 */
package com.mellelia.eng.alwayshome.client.model;

import java.util.HashMap;
import java.util.Map;

public class GuidRequest {
    public Map<String, String> deviceId;
    public String device_type;
    public String username;

    public GuidRequest() {
        deviceId = new HashMap<>();
    }
}
