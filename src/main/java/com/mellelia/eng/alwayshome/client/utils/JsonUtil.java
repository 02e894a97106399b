/*
 * Shares one Gson instance with default settings, for turning objects into JSON and for callers
 * that need Gson directly.
 */
package com.mellelia.eng.alwayshome.client.utils;

import com.google.gson.Gson;

public class JsonUtil {

    private static Gson gson = new Gson();


    public static String objectToJsonString(Object obj){
        return gson.toJson(obj);
    }


    public static Gson getGson(){

        return gson;
    }
}
