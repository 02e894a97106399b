/*
 * Builds a description of the current device: an identifier made from ANDROID_ID and the build
 * serial, or from a random UUID kept in preferences when both are empty, plus a trial email
 * derived from that identifier and the brand, model and OS release. It also stores and reads a
 * trial-ended flag in preferences as the string "true" or "false".
 */
package com.mellelia.eng.alwayshome.client.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.lang.reflect.Field;
import java.util.UUID;

public class DeviceInfo {
    public String DeviceIdentifier;

    public String DeviceName;
    public String DeviceModel;
    public String OsVersion;

    public String TrialEmail;

    private static String Preferences_Key_Name_Guid = "homing_android_guid";

    public static final DeviceInfo getDeviceInfo(Context context) {

        DeviceInfo deviceInfo = new DeviceInfo();

        // deviceId
        String androidID = "";
        String Manufacturer_SERIAL = "";
        try {
            androidID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // SERIAL is read by reflection; any exception in this block leaves the serial empty.
            Field field = Build.class.getField("SERIAL");
            Manufacturer_SERIAL = field.get(null).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            Manufacturer_SERIAL = "";
        }

        if (null == androidID)
            androidID = "";
        if (null == Manufacturer_SERIAL)
            Manufacturer_SERIAL = "";

        // fall back to a persisted random guid when no hardware ids are available
        do {
            // The do/while(false) lets break skip the UUID fallback once either hardware id is
            // present; for example, ANDROID_ID abc with an empty serial gives "abc-".
            if(!androidID.isEmpty() || !Manufacturer_SERIAL.isEmpty()) {
                deviceInfo.DeviceIdentifier = androidID + "-" + Manufacturer_SERIAL;
                break;
            }
            String guid = PreferencesUtils.getString(context, Preferences_Key_Name_Guid, "");
            if(guid.isEmpty()){
                guid = UUID.randomUUID().toString();
                // The UUID is saved, so later calls on this install return the same identifier.
                PreferencesUtils.putString(context, Preferences_Key_Name_Guid, guid);
            }
            deviceInfo.DeviceIdentifier = guid;
        }while(false);

        // trial info
        deviceInfo.TrialEmail = deviceInfo.DeviceIdentifier + "@trial.ts";
        deviceInfo.DeviceIdentifier = "id-"+deviceInfo.DeviceIdentifier;

        // device model
        deviceInfo.DeviceName  = Build.BRAND;
        deviceInfo.DeviceModel = Build.MODEL;
        deviceInfo.OsVersion = Build.VERSION.RELEASE;

        return deviceInfo;
    }

    public String getTrialUserEmail() {
        return this.TrialEmail;
    }

    public static void setTrialIsEnded(Context context, boolean isEnd){
        PreferencesUtils.putString(context, "device_trial_ended", (isEnd)? "true" : "false");
    }
    public static boolean getTrialIsEnded(Context context){
        // Any stored value other than "true", including a missing one, reads as not ended.
        String t = PreferencesUtils.getString(context, "device_trial_ended", "");
        return  t.equals("true");
    }

}
