/*
 * Exercises the app's Cordova plugins through the plugin manager of the activity's Cordova web
 * view, the way the JS bridge reaches them. The call helper looks a plugin up by service name,
 * runs one action with its arguments packed into a JSONArray, requires execute to return true,
 * idles the main looper and hands back an Answer. Answer keeps the last result sent instead of
 * passing it on, so a null result means the action sent nothing. Tests cover device info, stored
 * global preferences, orientation locking, the error answers, refusal of unknown actions and
 * opening links with the system viewer.
 */
package com.synoto.AndroidAppHub.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Cordova plugins, called through the plugin manager of the running app as the JS bridge calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /** A callback context that keeps the last result instead of sending it to the page. */
    private static class Answer extends CallbackContext {
        /**
         * Stays null until the plugin sends a result; a later result replaces an earlier one.
         */
        PluginResult result;

        Answer() {
            // Takes a fixed callback id and no web view; results are kept here by the override
            // below.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no args the varargs array is empty and so is the JSONArray, which is how missing
     * arguments are tested.
     */
    private Answer call(String service, String action, Object... args) throws Exception {
        CordovaPlugin plugin = ((SystemWebView) activity.findViewById(100)).getCordovaWebView()
                .getPluginManager().getPlugin(service);
        Answer answer = new Answer();
        // execute returns false for actions it does not handle, so the assert stops tests that
        // call an unknown action here.
        assertEquals(true, plugin.execute(action, new JSONArray(args), answer));
        // Lets work the plugin posted to the main thread, such as an orientation change, finish
        // before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private JSONObject nativeInfo() throws Exception {
        // The info comes back as a JSON object in the result message, so it is parsed again to
        // read single fields.
        return new JSONObject(call("NativeDevice", "getNativeInfo").result.getMessage());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void nativeInfoGivesTheBrandAndTheScreenDiagonal() throws Exception {
        JSONObject info = nativeInfo();
        // The brand is compared with Build.BRAND of the running environment rather than a fixed
        // string.
        assertEquals(Build.BRAND, info.getString("brand"));
        // 1080 x 1920 pixels at 480 dpi: 2.25 x 4 inches, a diagonal of 4.59 inches
        assertEquals("4.59", info.getString("diagonal"));
    }

    @Test
    public void globalPreferencesAreStoredReplacedAndClearedWithoutArgument() throws Exception {
        PluginResult stored = call("NativeDevice", "setGlobalPreferences", "{\"server\":\"a\"}").result;
        // getStatus returns an int, so the expected status is compared through its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), stored.getStatus());
        assertEquals("{\"server\":\"a\"}", nativeInfo().getString("globalPreferences"));
        call("NativeDevice", "setGlobalPreferences", "{\"server\":\"b\"}");
        // A second call replaces the stored string rather than merging into it.
        assertEquals("{\"server\":\"b\"}", nativeInfo().getString("globalPreferences"));
        call("NativeDevice", "setGlobalPreferences");
        // Calling without an argument clears the stored value to an empty string.
        assertEquals("", nativeInfo().getString("globalPreferences"));
    }

    @Test
    public void orientationNamesSetTheRequestedOrientation() throws Exception {
        // A known orientation sends no result at all, so the Answer stays null.
        assertNull(call("OrientationLock", "setAllowedOrientations", "Portrait").result);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        call("OrientationLock", "setAllowedOrientations", "Landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        call("OrientationLock", "setAllowedOrientations", "None");
        // None frees the orientation to all four sensor directions.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void badOrientationCallsAnswerErrors() throws Exception {
        PluginResult unknown = call("OrientationLock", "setAllowedOrientations", "Sideways").result;
        // An unknown name is answered with ERROR and a message listing the accepted names.
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        assertEquals("Unsupported orientation value. Supported are:None, Landscape, Portrait.", unknown.getStrMessage());
        // With no argument at all the plugin answers with a different message.
        assertEquals("Unable to get input arguments",
                call("OrientationLock", "setAllowedOrientations").result.getStrMessage());
    }

    @Test
    public void unknownActionsAreRefused() throws Exception {
        SystemWebView webView = activity.findViewById(100);
        // execute is called directly here because call asserts true; both plugins must return
        // false for an action they do not know.
        for (String service : new String[] {"NativeDevice", "OrientationLock"}) {
            CordovaPlugin plugin = webView.getCordovaWebView().getPluginManager().getPlugin(service);
            assertFalse(plugin.execute("vibrate", new JSONArray(), new Answer()));
        }
    }

    @Test
    public void inAppBrowserOpensSystemLinksWithTheSystemViewer() throws Exception {
        // Arguments are URL, target and an empty options string; the target _system sends the link
        // outside the app.
        call("InAppBrowser", "open", "https://apphub.example/manual.pdf", "_system", "");
        // Robolectric records started activities, so the intent can be read back without anything
        // opening.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://apphub.example/manual.pdf", started.getDataString());
    }
}
