/*
 * A Cordova plugin that gives the web page device data and one persistent string. getNativeInfo
 * answers with the brand, the screen diagonal and the stored global preferences string in one JSON
 * object. setGlobalPreferences saves its first argument under PREF_KEY through MainActivity's
 * shared preferences, so a later getNativeInfo reads it back.
 */
package com.synoto;

import android.os.Build;
import android.util.DisplayMetrics;

import com.synoto.AndroidAppHub.mc.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeDevice extends CordovaPlugin
{

    public static String PREF_KEY = "globalPreferences";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Unknown actions return false, which Cordova reports as an invalid action; both handled
        // actions answer through the callback.
        if(action.equals("getNativeInfo"))
            getNativeInfo(callbackContext);
        else if(action.equals("setGlobalPreferences"))
            setGlobalPreferences(args, callbackContext);
        else
            return false;

        return true;
    }

    private void setGlobalPreferences( JSONArray args, CallbackContext callbackContext)
    {
        // A missing first argument stores an empty string, and success is reported even when the
        // preferences are not open and nothing was written.
        String globPrefs = "";
        try {
            globPrefs = args.getString(0);
        } catch (JSONException e) {
            // ignore
        }

        MainActivity.setPreferences(PREF_KEY, globPrefs);
        callbackContext.success();
    }

    private void getNativeInfo(CallbackContext callbackContext) throws JSONException
    {
        JSONObject info = new JSONObject();
        info.put("brand",  getBrand());
        info.put("diagonal",  getDiagonal());
        // If the preferences are not open, the value is null and org.json's put removes the key,
        // so the object then has no globalPreferences field.
        info.put("globalPreferences", getGlobalPreferences());
        callbackContext.success(info);
    }

    private String getGlobalPreferences()
    {
        return MainActivity.getPreferences(PREF_KEY);
    }

    private String getDiagonal()
    {
        DisplayMetrics dm = MainActivity.DISPLAY_METRICS;

        if (dm == null)
            return "5.0";

        // Pixels divided by dots per inch give inches per side. Example: 1080x1920 at 480 dpi
        // gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) is about 4.59, returned as "4.59".
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

        double screenInches = Math.sqrt(x + y);

        return String.format("%.2f", screenInches);
    }

    private String getBrand()
    {
        return Build.BRAND;
    }
}
