package com.torbenix.motiondnaapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Small helpers that MotionDnaJNI answers the engine's device queries with.
 */
public class Utilities {

    // Identifies this device to the engine. The identifier is made once, on the first call, and
    // kept in the app's private preferences, so every later call, also after a restart of the
    // app, gives the same one.
    public static synchronized String getDeviceID(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MotionDnaDevice", Context.MODE_PRIVATE);
        String deviceID = sharedPref.getString("deviceID", null);
        if (deviceID == null) {
            deviceID = UUID.randomUUID().toString();
            sharedPref.edit().putString("deviceID", deviceID).commit();
        }
        return deviceID;
    }

    // Upper-cases the first letter only: "samsung" gives "Samsung" and "htc" gives "Htc". Null
    // and the empty string are returned as they are.
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
