/*
 * Hosts a Cordova web app in a full-screen web view placed inside an inflated layout with a menu
 * button, and hooks that web view for downloads and for script injection after page loads.
 * onCreate records the display metrics and opens the private shared preferences that the static
 * getPreferences and setPreferences pair exposes to the NativeDevice plugin. Loading the launch
 * URL builds the web view, which runs makeWebViewEngine and createViews. A popup menu offers
 * reload, back, and a return to the start URL.
 */
package com.synoto.AndroidAppHub.mc;

import android.Manifest;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import de.fastr.phonegap.plugins.InjectWebViewClient;
import de.fastr.phonegap.plugins.InjectWebViewEngine;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {
    private Button menuButton;
    private int LOCAL_LOAD_TO = 10000;
    /**
     * Fragment that onChangeServerItemClick appends to the start URL when the app is away from the
     * start page.
     */
    private String RELOAD_FRAGMENT = "no-default-server";
    /**
     * The screen's metrics, set in onCreate; NativeDevice computes the diagonal from them and
     * falls back to its fixed diagonal while this is null.
     */
    public static DisplayMetrics DISPLAY_METRICS = null;

    /**
     * Static so that plugin classes can reach it without an activity reference; it is null until
     * onCreate has run.
     */
    private static SharedPreferences SHARED_PREFERENCES;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass call reads config.xml and sets launchUrl, so it must come before loadUrl.
        super.onCreate(savedInstanceState);
        DISPLAY_METRICS = getResources().getDisplayMetrics();
        Bundle extras = getIntent().getExtras();

        // An intent extra asks for a background start; the page is still loaded, just behind other
        // tasks.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);

        // Opened after loadUrl, so preference calls made before this line return null or write
        // nothing.
        SHARED_PREFERENCES = getSharedPreferences("SHaredPrefs", MODE_PRIVATE);
    }

    /**
     * Replaces Cordova's default content view: the web view fills the frame inside the inflated
     * layout, then the optional BackgroundColor preference is applied and focus is requested for
     * touch input.
     */
    @Override
    protected void createViews() {
        appView.getView().setId(100);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));

        // add right and bottom button bar and move webView inside webViewRoot
        extendLayoutForMobileHMI();

        // Set WebView background color
        if (preferences.contains("BackgroundColor")) {
            try {
                int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
                appView.getView().setBackgroundColor(backgroundColor);
            } catch (NumberFormatException e) {
                // A BackgroundColor value that cannot be parsed as a number is logged, and the
                // view keeps its default color.
                e.printStackTrace();
            }
        }
        appView.getView().requestFocusFromTouch();

    }

    /**
     * Builds the standard system engine from the preferences, then attaches a download handler and
     * a page-finished hook to its web view before handing it to Cordova.
     */
    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        SystemWebViewEngine ret = (SystemWebViewEngine) CordovaWebViewImpl.createEngine(this, preferences);
        SystemWebView webView = (SystemWebView) ret.getView();

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Example: a URL ending in report.pdf with no Content-Disposition yields
                // report.pdf, used both for the saved file and for the toast.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The web view's cookies for this URL are copied onto the request, so downloads
                // behind a login session use the same session.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // Saved under the public Downloads directory, which is why write permission to
                // external storage is checked before enqueueing.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                try {
                    // Without permission the request is dropped rather than retried. The system
                    // prompt is shown, and no "Downloading" toast appears.
                    if (haveStoragePermission()) {
                        dm.enqueue(request);
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(getApplicationContext(), "Downloading " + fileName, Toast.LENGTH_SHORT).show();
            }
        });

        webView.setWebViewClient(new InjectWebViewClient(ret){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                injectJavascriptOverrides();
            }
        });

        return ret;
    }

    /**
     * Returns true when writing to external storage is allowed. On API 23 and above without the
     * grant, it shows the system request with code 1 and returns false at once, so the user must
     * start the download again after granting. Below API 23 the result is always true.
     */
    public boolean haveStoragePermission(){
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                Log.e("Permission error","You have permission");
            } else {

                Log.e("Permission error","You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                retVal = false;

            }
        }
        else { //you dont need to worry about these stuff below api level 23
            Log.e("Permission error","You already have the permission");
        }
        return retVal;
    }
    private void injectJavascriptOverrides() {
        // Override goog.window.open so that links are opened with the system browser through cordova InAppBrowser.
        EvaluateJavaScript("goog.window.open = function(u) { cordova.InAppBrowser.open(u, '_system'); }");

        // Polyfill for the String endsWith function.
        EvaluateJavaScript("String.prototype.endsWith||(String.prototype.endsWith=function(t,n){return n<this.length?n|=0:n=this.length,this.substr(n-t.length,t.length)===t});");

        // Override ClientCore.urlGo to open pdf urls with the system browser, everything else in the current browser (cordova webView).
        EvaluateJavaScript("ico.ag.client.urlGo = function(u) { if(u.endsWith('.pdf')) cordova.InAppBrowser.open(u, '_system');  else window.location.href = u;}");

        // Override ClientCore.urlGoBlank to open urls with the system browser.
        EvaluateJavaScript("ico.ag.client.urlGoBlank = function(u) { cordova.InAppBrowser.open(u, '_system'); }");
    }

    private String transformUrl(Uri data) {
        return "http://" + data.getHost() + "/AnyGlass/Forward?url=" + Uri.encode(data.toString());
    }

    /**
     * If inflation or the webViewRoot lookup yields null, the web view is never attached to any
     * layout.
     */
    protected void extendLayoutForMobileHMI() {
        // add right and bottom button bar
        View layout = this.getLayoutInflater().inflate(R.layout.clasic_mobilehmi_button, null);

        if (layout != null) {
            // set the view
            this.setContentView(layout);

            FrameLayout webViewRoot = layout.findViewById(R.id.webViewRoot);
            if (webViewRoot != null) {
                webViewRoot.addView(appView.getView());
            }
        }
    }

    /**
     * Runs the script in whatever page is currently loaded; nothing waits for it to finish.
     */
    private void EvaluateJavaScript(String script) {
        appView.getEngine().evaluateJavascript(script, new ValueCallback<String>() {
            // The result of the script is ignored.
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    public void Button_OnClick(View v) {

        // The popup is anchored to the tapped view and filled from the apphub_menu resource.
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.apphub_menu, popup.getMenu());
        popup.show();
    }

    public void onRefreshItemClick(MenuItem item) {

        InjectWebViewEngine eng = (InjectWebViewEngine) appView.getEngine();
        eng.reload();
    }

    public void onBackItemClick(MenuItem item) {

        // CordovaWebView.backHistory() - Go to previous page in history.
        appView.backHistory();
    }

    public void onChangeServerItemClick(MenuItem item) {

        // CordovaWebView.loadUrl(url) - load a web page.
        String currentUrl = appView.getUrl();
        String url;

        // The comparison ignores case. Example: at the start URL, that URL is loaded again
        // unchanged; from any other page, the start URL with #no-default-server appended is
        // loaded.
        if (currentUrl.compareToIgnoreCase(Config.getStartUrl()) == 0) {
            url = Config.getStartUrl();
        } else {
            url = Config.getStartUrl() + "#" + RELOAD_FRAGMENT;
        }
        this.appView.loadUrl(url);
    }

    /**
     * Returns the stored string, an empty string if the key was never set, or null if onCreate has
     * not yet opened the preferences.
     */
    public static String getPreferences(String key) {
        if (SHARED_PREFERENCES != null) {
            return SHARED_PREFERENCES.getString(key, "");
        } else {
            return null;
        }
    }

    public static void setPreferences(String key, String jsonRepresentation) {
        // commit() writes synchronously; before onCreate the value is dropped without notice.
        if (SHARED_PREFERENCES != null) {
            SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();
            editor.putString(key, jsonRepresentation);
            editor.commit();
        }
    }

}
