/*
 * A Cordova plugin that sets which screen orientations the activity allows, from a name sent by
 * the page. execute takes the first argument of setAllowedOrientations and passes it to
 * setAllowedOrientation. That method maps None, Portrait or Landscape to a sensor-driven
 * orientation mode and reports an error for any other name.
 */
package com.synoto;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OrientationLock extends CordovaPlugin {
    private final String NONE = "None";
    private final String PORTRAIT = "Portrait";
    private final String LANDSCAPE = "Landscape";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // An empty action returns true without acting or answering the callback; any other unknown
        // action returns false, which Cordova reports as invalid.
        boolean retVal = true;
        if (action.equals("setAllowedOrientations")) {
            String orientationName = null;
            try {
                orientationName = args.getString(0);
            } catch (JSONException e) {
                // ignore
            }
            if (orientationName != null)
            {
                setAllowedOrientation(orientationName, callbackContext);
            } else {
                // Reached when the first argument is missing, because the caught exception leaves
                // the name null.
                callbackContext.error("Unable to get input arguments");
            }
        }
        else if ( !action.equals(""))
        {
            retVal = false;
        }

        return retVal;
    }

    private void setAllowedOrientation(String supportedOrientations, CallbackContext callbackContext)
    {
        Activity activity = cordova.getActivity();

        // Names must match exactly, including case. None lets the sensor choose any rotation;
        // Portrait and Landscape allow both directions of that orientation.
        if (supportedOrientations.equals(NONE)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else if (supportedOrientations.equals(PORTRAIT)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (supportedOrientations.equals(LANDSCAPE)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            callbackContext.error("Unsupported orientation value. Supported are:" + NONE + ", " + LANDSCAPE + ", " + PORTRAIT + ".");
        }
    }
}
