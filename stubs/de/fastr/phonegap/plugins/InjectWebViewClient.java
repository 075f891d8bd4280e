/*
 * Stand-in for InjectWebViewClient of the third-party injectView Cordova plugin, which no registry
 * serves: a SystemWebViewClient built from its SystemWebViewEngine. Only the members that the app
 * calls are here.
 */
package de.fastr.phonegap.plugins;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class InjectWebViewClient extends SystemWebViewClient {

    public InjectWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }
}
