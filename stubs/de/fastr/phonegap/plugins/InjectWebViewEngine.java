/*
 * Stand-in for InjectWebViewEngine of the third-party injectView Cordova plugin, which no registry
 * serves: a SystemWebViewEngine that CordovaWebViewImpl.createEngine can build and that reloads its
 * web view. Only the members that the app calls are here.
 */
package de.fastr.phonegap.plugins;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class InjectWebViewEngine extends SystemWebViewEngine {

    public InjectWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }

    public void reload() {
        webView.reload();
    }
}
