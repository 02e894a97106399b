/*
 * Per-user connection settings plus device details; the two methods classify the home-proxy state
 * from integer flags where 1 means set.
 */
package com.mellelia.eng.alwayshome.client.model;

public class UserConfigurationInfo {
    public String DeviceIdentifier;
    public String Username;
    public String EgressNodeId;
    public int IsHomeproxyOnline;
    public int IsFixedEgressNode;
    public int MaxDeviceNum;
    public int CurrentDeviceNum;

    // device info
    public String DeviceName;
    public String DeviceModel;
    public String OsVersion;


    /**
     * True when a fixed egress node is set and its id equals the username, for example
     * IsFixedEgressNode 1 with EgressNodeId and Username both "u1".
     */
    public boolean isHomeproxy() {
        return (1 == IsFixedEgressNode && EgressNodeId.equals(Username));
    }

    /**
     * True when the fixed node belongs to another id and IsHomeproxyOnline is not 1.
     */
    public boolean isHomeproxyOffline() {
        return (1 == IsFixedEgressNode && !EgressNodeId.equals(Username) && 1 != IsHomeproxyOnline);
    }
}
