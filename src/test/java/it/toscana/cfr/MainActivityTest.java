/*
 * Drives MainActivity's WebView under Robolectric through the shadow WebView and its
 * WebViewClient. Each test reaches the client, the touch listener and the JavaScript interfaces
 * directly, then checks what was loaded, which activity was started and which view shows. Most
 * tests start through Start.launch, which grants each permission the activity asks for. The
 * refusal test builds the activity itself so that the requests stay unanswered. Some effects are
 * posted to the main looper, and those tests idle it before asserting.
 */
package it.toscana.cfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://www.cfr.toscana.it/";

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> home() {
        // Goes through Start.launch, so each permission request is granted and answered before the
        // test sees the activity.
        return Start.launch(new Intent(app, MainActivity.class));
    }

    private static String loaded(MainActivity activity) {
        // Returns the last URL loaded into the shadow WebView, including javascript: calls, so it
        // shows the newest load of any kind.
        return shadowOf(activity._webview).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity._webview).getWebViewClient();
    }

    /**
     * Links are intercepted only after a touch: the check before the first touch in
     * linksAfterATouch gets false. This sends an ACTION_DOWN at the origin to the WebView's touch
     * listener.
     */
    private static void touch(MainActivity activity) {
        shadowOf(activity._webview).getOnTouchListener().onTouch(activity._webview,
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static WebResourceRequest request(String url) {
        // Uses a dynamic proxy that answers every method with the parsed Uri. That fits getUrl,
        // but a call that expects another return type would fail on the cast.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void launcherStartsHomeWithAppParameters() {
        MainActivity home = Start.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();

        // The home URL has no query of its own, so the parameters start with "?" and come in the
        // order app_version, device_id, platform.
        assertEquals(HOME + "?app_version=2.2.0&device_id=" + Utilities.getDeviceId(app) + "&platform=android", loaded(home));
        assertFalse(home._webview.getSettings().getBuiltInZoomControls());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Both notification channels must already exist after a plain launch, before any push
        // arrives.
        assertNotNull(manager.getNotificationChannel("default"));
        assertNotNull(manager.getNotificationChannel("second"));
    }

    @Test
    public void subPageLoadsItsUrlWithZoomAndHomeRefreshesOnReturn() {
        ActivityController<MainActivity> controller = home();
        MainActivity home = controller.get();
        touch(home);
        // After a touch, a same-site subpage is handled by starting a new MainActivity rather than
        // loading in place, so the next started intent is the one to launch.
        assertTrue(client(home).shouldOverrideUrlLoading(home._webview, HOME + "allerte/oggi"));
        Intent next = shadowOf(home).getNextStartedActivity();

        MainActivity page = Start.launch(next).get();
        assertTrue(loaded(page).startsWith(HOME + "allerte/oggi?app_version=2.2.0&device_id="));
        // A subpage enables the built-in zoom that the home page keeps off.
        assertTrue(page._webview.getSettings().getBuiltInZoomControls());
        touch(page);
        client(page).shouldOverrideUrlLoading(page._webview, "back://");
        assertTrue(page.isFinishing());

        // Pausing and resuming the home makes it call the page's refresh() through a javascript:
        // URL.
        controller.pause().resume();
        assertEquals("javascript:refresh()", loaded(home));
    }

    @Test
    public void linksAfterATouch() {
        MainActivity home = home().get();
        WebViewClient client = client(home);
        assertFalse(client.shouldOverrideUrlLoading(home._webview, HOME + "meteo/"));
        touch(home);

        // A mailto link becomes an ACTION_SEND intent with the recipient in the EXTRA_EMAIL array
        // and the subject query parameter in EXTRA_SUBJECT.
        client.shouldOverrideUrlLoading(home._webview, "mailto:sala@example.org?subject=Allerta");
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"sala@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Allerta", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        client.shouldOverrideUrlLoading(home._webview, "tel:055123456");
        assertEquals(Uri.parse("tel:055123456"), shadowOf(home).getNextStartedActivity().getData());

        client.shouldOverrideUrlLoading(home._webview, "browser://https://example.org/mappa");
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/mappa"), browser.getData());

        // Logout clears the logged-in flag and still loads the page. Because the URL already has a
        // query, the app parameters are joined with "&" instead of "?".
        client.shouldOverrideUrlLoading(home._webview, HOME + "index.php?logout=true");
        assertFalse(Utilities.isLoggedIn(app));
        assertTrue(loaded(home).startsWith(HOME + "index.php?logout=true&app_version=2.2.0&device_id="));
        // A URL carrying a secret parameter marks the user as logged in again.
        client.shouldOverrideUrlLoading(home._webview, HOME + "index.php?secret=abc");
        assertTrue(Utilities.isLoggedIn(app));

        // With checkActivities on, an intent that no activity resolves throws. Here that makes the
        // WhatsApp launch fail and show the toast. It is switched off again so later starts are
        // not refused.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(home._webview, "whatsapp://send?text=ciao");
        assertEquals("Whatsapp non installato!", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        client.shouldOverrideUrlLoading(home._webview, "home://");
        Intent fresh = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), fresh.getComponent().getClassName());
        assertNull(fresh.getStringExtra(MainActivity.URL_STRING));
        assertTrue((fresh.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void pageStateFollowsLoadingAndPageTags() {
        MainActivity home = home().get();
        // Starting a load shows the refresh spinner and hides the no-signal view.
        client(home).onPageStarted(home._webview, HOME, null);
        assertTrue(home._refresh_layout.isRefreshing());
        assertEquals(View.GONE, home._no_signal.getVisibility());

        client(home).onPageFinished(home._webview, HOME);
        assertFalse(home._refresh_layout.isRefreshing());
        // Finishing a load injects JavaScript that hands the page's HTML to the HTMLOUT interface.
        assertTrue(loaded(home).startsWith("javascript:window.HTMLOUT.processHTML("));

        MainActivity.MyJavaScriptInterface htmlOut = (MainActivity.MyJavaScriptInterface) shadowOf(home._webview).getJavascriptInterface("HTMLOUT");
        // A head with no zoom or refresh tags leaves zoom off and pull-to-refresh on. The changes
        // land on the main looper, hence the idle.
        htmlOut.processHTML("<head><title>CFR</title></head>");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home._webview.getSettings().getBuiltInZoomControls());
        assertTrue(home._refresh_layout.isEnabled());

        // A zoom tag of 1 and a refresh tag of 0 flip both settings.
        htmlOut.processHTML("<head><zoom>1</zoom><refresh>0</refresh></head>");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home._webview.getSettings().getBuiltInZoomControls());
        assertFalse(home._refresh_layout.isEnabled());
    }

    @Test
    public void pullToRefreshAndPushBroadcastReload() {
        MainActivity home = home().get();
        // Pull-to-refresh reloads the WebView once.
        home.onRefresh();
        assertEquals(1, shadowOf(home._webview).getReloadInvocations());

        // A broadcast with the action "unique_name", the one the push service sends, also reloads,
        // so the count reaches 2.
        app.sendBroadcast(new Intent("unique_name"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(home._webview).getReloadInvocations());
    }

    @Test
    public void siteDownShowsNoSignalViewAndTapReloads() {
        MainActivity home = home().get();
        String page = loaded(home);

        // An error for a URL on another site leaves the loaded page and the no-signal view alone.
        client(home).onReceivedError(home._webview, -2, "unreachable", "https://example.org/");
        assertEquals(page, loaded(home));
        assertEquals(View.GONE, home._no_signal.getVisibility());

        // An error for the app's own site blanks the WebView and shows the no-signal view.
        client(home).onReceivedError(home._webview, -2, "unreachable", HOME);
        assertEquals("about:blank", loaded(home));
        assertEquals(View.VISIBLE, home._no_signal.getVisibility());

        // Tapping the no-signal view reloads the page that was shown before the error, not
        // about:blank.
        home._no_signal.performClick();
        assertEquals(page, loaded(home));

        // An HTTP 503 for a request on the own site blanks the page the same way.
        client(home).onReceivedHttpError(home._webview, request(HOME + "index.php"),
                new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", Collections.emptyMap(), null));
        assertEquals("about:blank", loaded(home));
    }

    @Test
    public void pageClearsNotificationsAndBadge() {
        MainActivity home = home().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify(1, new NotificationCompat.Builder(app, "default").setSmallIcon(R.drawable.ic_notifications_2).build());
        Utilities.setNotificationsBadgeCount(app, 3);

        ((MainActivity.WebAppInterface) shadowOf(home._webview).getJavascriptInterface("Android")).clearNotifications();

        assertEquals(0, shadowOf(manager).size());
        assertEquals(0, Utilities.getNotificationsBadgeCount(app));
    }

    @Test
    public void backOnHomeNeedsASecondPressWithinTwoSeconds() {
        MainActivity home = home().get();
        home.onBackPressed();
        assertEquals("Tocca di nuovo per uscire dalla app", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // After 2000 ms the window has passed, so the second press only warns again. The third
        // press, inside the new window, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void meteredNetworkWithRestrictedBackgroundWarnsOnHome() {
        MainActivity home = home().get();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Sets a connected mobile network with background data restricted. That combination makes
        // the next finished page load show a warning dialog.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);

        client(home).onPageFinished(home._webview, HOME);

        assertEquals(app.getString(R.string.background_restricted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void refusalsAndLocation() {
        // Built directly, not through Start.launch, so the notification permission request stays
        // pending for the test to refuse.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(notifications, shadowOf(home).getLastRequestedPermission().requestedPermissions);

        // Refusing notifications still loads home with the app parameters.
        home.onRequestPermissionsResult(MainActivity.RC_NOTIFICATIONS, notifications, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(loaded(home).startsWith(HOME + "?app_version=2.2.0"));

        // A permanently denied phone permission sends the user to the app-settings dialog
        // activity.
        home.onPermissionsDenied(MainActivity.RC_PHONE, Collections.singletonList(Manifest.permission.READ_PHONE_STATE));
        assertTrue(shadowOf(home).getNextStartedActivity().getComponent().getClassName().endsWith("AppSettingsDialogHolderActivity"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location granted, getLocation registers for updates. The simulated fix at
        // 43.77, 11.25 then puts lat and lon ahead of the other parameters.
        home.getLocation();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(43.77);
        location.setLongitude(11.25);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.setUpUrl().startsWith(HOME + "?lat=43.77&lon=11.25&app_version=2.2.0"));
        // A URL on another site gets only app_version and platform, never the device id.
        assertEquals("https://example.org/?app_version=2.2.0&platform=android", home.setUpUrl("https://example.org/"));

        controller.destroy();
        // Destroying the activity must remove its location listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
