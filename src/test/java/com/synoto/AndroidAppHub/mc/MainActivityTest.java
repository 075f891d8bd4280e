/*
 * Checks MainActivity under Robolectric: each test builds a fresh, fully set-up activity, drains
 * the main looper, then drives the activity through its menu button, its loadUrl method or the
 * listeners on its web view. Results are read back from Robolectric shadows, which record loads,
 * reloads, back calls, download requests, toasts and permission requests instead of doing them.
 * The load and choose helpers both idle the main looper after acting, so posted work has run
 * before any assert. Menu tests cover refresh, back and change server, and the remaining tests
 * cover downloads with and without storage permission and the script run when a page finishes.
 */
package com.synoto.AndroidAppHub.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity is expected to load first; change server also returns to it, plain or
     * with a fragment appended.
     */
    private static final String START = "file:///android_asset/www/index.html";
    /**
     * Any page other than START, used to leave the start page.
     */
    private static final String OTHER = "file:///android_asset/www/other.html";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume to a visible, laid-out
        // window.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever startup posted to the main thread, so the first load has been recorded
        // before a test looks.
        shadowOf(Looper.getMainLooper()).idle();
        // The web view is found by the fixed id 100, the same id PluginsTest and StartApp use.
        webView = activity.findViewById(100);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private void load(String url) {
        // Goes through the activity's own loadUrl rather than the web view's, and idles so the
        // load is recorded before the caller checks it.
        activity.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the menu button and picks the item from the popup that opened. */
    private Menu tapMenu() {
        activity.findViewById(R.id.menuButton).performClick();
        // ShadowPopupMenu keeps the popup shown most recently, which is the one the click just
        // opened.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private void choose(int item) {
        // performIdentifierAction runs the item's click handling as a tap would; flag 0 asks for
        // no extra behaviour.
        tapMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithTheWebViewInsideWebViewRootAndTheMenuButton() {
        // The web view must be a direct child of webViewRoot, not merely somewhere under it.
        assertEquals(R.id.webViewRoot, ((View) webView.getParent()).getId());
        assertEquals(START, web().getLastLoadedUrl());
        View button = activity.findViewById(R.id.menuButton);
        assertTrue(button.isShown());
    }

    @Test
    public void menuHoldsRefreshBackAndChangeServer() {
        Menu menu = tapMenu();
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        assertEquals(3, menu.size());
        assertEquals(R.id.refresh, menu.getItem(0).getItemId());
        assertEquals(R.id.back, menu.getItem(1).getItemId());
        assertEquals(R.id.changeServer, menu.getItem(2).getItemId());
    }

    @Test
    public void refreshReloadsThePage() {
        choose(R.id.refresh);
        // The shadow counts reload() calls, so exactly one means the refresh item reloaded the
        // page once and nothing else did.
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void backGoesToThePreviousPage() {
        // The shadow web view keeps no history of its own: record the two pages as a browser would.
        web().pushEntryToHistory(START);
        // START is pushed before OTHER is loaded and pushed, so history holds two entries and
        // goBack has somewhere to go.
        load(OTHER);
        web().pushEntryToHistory(OTHER);
        choose(R.id.back);
        assertEquals(1, web().getGoBackInvocations());
        // After one goBack the shadow reports the earlier pushed entry, START, as the current URL.
        assertEquals(START, webView.getUrl());
    }

    @Test
    public void changeServerLoadsTheStartUrlPlainOnlyAtTheStartPage() {
        // Still on the start page, so the plain START URL is loaded.
        choose(R.id.changeServer);
        assertEquals(START, web().getLastLoadedUrl());

        load(OTHER);
        choose(R.id.changeServer);
        // Away from the start page the same item loads START with #no-default-server appended.
        assertEquals(START + "#no-default-server", web().getLastLoadedUrl());
    }

    private ShadowDownloadManager downloads() {
        // The shadow of the system DownloadManager records each enqueued request instead of
        // fetching it.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void grantedDownloadIsEnqueuedWithTheCookiesAndTheGuessedName() {
        // With storage permission granted, the download goes straight to the download manager.
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String url = "https://apphub.example/files/report.pdf";
        // Set for the exact download URL, so the cookie string read back for it should come out as
        // session=42.
        CookieManager.getInstance().setCookie(url, "session=42");

        // Arguments are URL, user agent, content disposition (null), MIME type and length 10; with
        // no disposition the name report.pdf comes from the URL path.
        web().getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 10);

        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(url, request.getUri().toString());
        // Headers are kept as name-value pairs, so the lower-case name cookie must match exactly.
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "session=42")));
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutTheGrantAsksForItAndEnqueuesNothing() {
        // With the permission denied, the listener must ask for it instead of enqueuing.
        shadowOf(activity).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        web().getDownloadListener().onDownloadStart("https://apphub.example/a.zip", "agent", null, "application/zip", 10);

        assertEquals(0, downloads().getRequestCount());
        // The request is made with request code 1 and asks for WRITE_EXTERNAL_STORAGE first.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void finishedPageGetsTheOverridesEvaluated() {
        // Setup alone evaluates no script.
        assertNull(web().getLastEvaluatedJavascript());
        // onPageFinished is called directly on the installed client, so no real page load is
        // needed.
        web().getWebViewClient().onPageFinished(webView, OTHER);
        assertEquals("ico.ag.client.urlGoBlank = function(u) { cordova.InAppBrowser.open(u, '_system'); }",
                web().getLastEvaluatedJavascript());
    }
}
