/*
 * Hosts a web site in a WebView and links it to the device. Links the page opens are caught and
 * turned into mail, share, call, browser or navigation intents, or opened in a new copy of this
 * activity for deeper paths. Before the first load the activity asks for notification permission
 * and then location permission, reads a last known position and builds the start URL with version,
 * platform, device, token and coordinate query parameters. After each page finishes, its HTML is
 * sent back through a JavaScript bridge so that tags in it can switch zoom and pull-to-refresh. A
 * broadcast with action unique_name reloads the page unless a child copy was opened, and goneNext
 * makes the page call its own refresh() when the user comes back.
 */
package it.toscana.cfr;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.toscana.cfr.notifications.MyFirebaseMessagingService;

import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,
        LocationListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
    /**
     * Intent extra key that carries the page URL for a new copy of this activity; when it is
     * absent the activity treats itself as the home screen.
     */
    public static final String URL_STRING = "URL_STRING";

    /**
     * Request codes passed to EasyPermissions and AppSettingsDialog; the permission callbacks and
     * onActivityResult branch on these values to pick the next step of the permission chain.
     */
    public static final int RC_LOCATION = 11;
    public static final int RC_PHONE = 22;
    public static final int RC_NOTIFICATIONS = 33;

    /**
     * Views injected by ButterKnife.bind in onCreate; they are null before that call, so
     * setupWebView must run after it.
     */
    @BindView(R.id.mWebview)
    WebView _webview;

    @BindView(R.id.swipe_container)
    SwipeRefreshLayout _refresh_layout;

    @BindView(R.id.no_signal_view)
    RelativeLayout _no_signal;

    private Context context;
    /**
     * Base URL of this screen, taken from the intent extra or the home URL resource;
     * shouldOverrideUrlLoading also strips it as a prefix to tell sub-pages from same-level links.
     */
    private String mUrlString;
    /**
     * Starting values only; processHTML can overwrite both from tags in the loaded page, and the
     * home screen turns zoom off in onCreate.
     */
    private boolean zoomEnabled = true;
    private boolean scrollToUpEnabled = true;
    /**
     * Set by the first back press on the home screen and cleared again by a handler after 2000 ms.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * True only when no URL extra was given; gates the exit prompt, the background-data check
     * after each load and the permission retries on denial.
     */
    private boolean isHome;
    /**
     * Set when a sub-page copy of this activity is started. While it is true the broadcast
     * receiver skips its reload, and onResume uses it once to call the page's refresh() and then
     * clears it.
     */
    private boolean goneNext = false;
    /**
     * changedUrl is set by a touch down and cleared when a page finishes, so links are only
     * intercepted when they follow a touch; currentUrl is the last finished URL, so a request for
     * that same URL is left to the WebView.
     */
    private Boolean changedUrl = false;
    private String currentUrl = null;
    /**
     * False from page start until page finish; processHTML ignores HTML that arrives while it is
     * not true.
     */
    private Boolean mLoaded;

    /**
     * Reloads the current page when a broadcast with action unique_name arrives, except while a
     * sub-page copy is open on top of this one.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!goneNext)
                _webview.reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);

        context = this;

        //get url string from intent
        mUrlString = getIntent().getStringExtra(URL_STRING);

        // No URL extra means this is the home screen, which loads the home URL with zoom off.
        if (mUrlString == null) {
            isHome = true;
            mUrlString = getString(R.string.home_url);
            zoomEnabled = false;

            // Below API 33 notifications need no runtime permission, so this only prompts when
            // they are turned off in settings; on newer versions notificationTask asks for the
            // permission instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (!Utilities.areNotificationsEnabled(this))
                    Utilities.showMissingNotifications(this);
            }
        }

        // Configures the WebView and starts the permission chain, which ends in the first page
        // load.
        setupWebView();

        // Android 8 and later register with RECEIVER_NOT_EXPORTED, so broadcasts from other apps
        // do not reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mMessageReceiver, new IntentFilter("unique_name"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, new IntentFilter("unique_name"));
        }

        // Asks the messaging service class to create its notification channels; this runs on every
        // create, home screen or not.
        MyFirebaseMessagingService.createChannels(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back from a sub-page: the page script is asked to refresh itself instead of a full
        // reload, and the flag is cleared so later resumes do nothing.
        if (goneNext) {
            _webview.loadUrl("javascript:refresh()");
            goneNext = false;
        }

        //decremento badge delle notifiche
        Utilities.decrementNotificationsBadgeCount(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate and the location listener added in getLocation are
        // both removed here, so neither outlives the activity.
        unregisterReceiver(mMessageReceiver);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onBackPressed() {

        // Only the home screen asks for a second press. The first press shows a toast and returns,
        // and a second press within 2000 ms falls through to the default back handling; other
        // screens go back at once.
        if (doubleBackToExitPressedOnce == false && isHome) {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Tocca di nuovo per uscire dalla app", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Applies the zoom and refresh flags, installs both JavaScript bridges and the WebViewClient,
     * then calls notificationTask, which leads through the permission callbacks to the first load
     * in getLocation.
     */
    public void setupWebView() {
        _webview.getSettings().setBuiltInZoomControls(zoomEnabled);
        _webview.getSettings().setDisplayZoomControls(false);
        // Caching is off, so each load and reload goes to the network.
        _webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        _refresh_layout.setEnabled(scrollToUpEnabled);
        _refresh_layout.setOnRefreshListener(this);
        _refresh_layout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        _webview.getSettings().setJavaScriptEnabled(true);
        // Page script reaches these objects as window.HTMLOUT and window.Android; HTMLOUT receives
        // the page markup sent from onPageFinished.
        _webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        _webview.addJavascriptInterface(new WebAppInterface(MainActivity.this), "Android");

        final WebViewClient webViewClient = new WebViewClient() {
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                final String page = url.replace(mUrlString, "");

                if (changedUrl && !url.equals(currentUrl)) {
                    // Custom schemes are tested first so they never reach the slash test below.
                    if (url.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(url);
                        // A mail link becomes an ACTION_SEND intent; if no app can take it, the
                        // failure is ignored.
                        Intent i = newEmailIntent(MainActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                        }
                    } else if (url.startsWith("whatsapp://")) {
                        // Share link: its text query parameter is sent as plain text to the
                        // package set below. The page reloads after a successful start, and a
                        // toast shows when that app is not installed.
                        Uri uri = Uri.parse(url);

                        String text = uri.getQueryParameter("text");
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.whatsapp");

                        try {
                            startActivity(sendIntent);
                            view.reload();
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(MainActivity.this, "Whatsapp non installato!",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else if (url.startsWith("back://")) {
                        MainActivity.this.finish();
                    } else if (url.startsWith("home://")) {
                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        MainActivity.this.finish();
                    } else if (url.startsWith("tel:")) {
                        // tel: links are handed to whichever app views that URI.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else if (url.startsWith("browser://")) {
                        String goToUrl = url.replace("browser://", "");
                        Uri uri = Uri.parse(goToUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else if (page.contains("/")) {
                        // Records that a child copy is opening, so the broadcast reload is skipped
                        // and onResume later calls refresh().
                        goneNext = true;

                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                        intent.putExtra(URL_STRING, url);
                        startActivity(intent);
                    } else {
                        // Same-level links may change the stored login state based on the URL
                        // text. The URL is then rebuilt by setUpUrl, so the query parameters are
                        // added again.
                        if (url.contains("logout=true"))
                            Utilities.setLoggedIn(false, MainActivity.this);
                        else if (url.contains("secret"))
                            Utilities.setLoggedIn(true, MainActivity.this);

                        _webview.loadUrl(setUpUrl(url));
                    }
                    // Every caught case returns true, even when starting an intent failed.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Page start blocks processHTML, shows the refresh spinner and hides any no-signal
                // view left from an earlier failure.
                mLoaded = false;
                _refresh_layout.setRefreshing(true);
                _no_signal.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // With changedUrl cleared, redirects and script-driven loads after this point are
                // not caught until the next touch.
                changedUrl = false;
                currentUrl = view.getUrl();
                mLoaded = true;
                _refresh_layout.setRefreshing(false);
                // Sends the whole html element content back to MyJavaScriptInterface.processHTML,
                // which looks for the zoom and refresh tags in it.
                _webview.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>'); ");

                view.scrollTo(0,0);

                // Only the home screen checks background data restrictions, and it does so after
                // every finished load.
                if (isHome)
                    checkBackgroundFunctionality();
            }

            @Override
            public void onLoadResource(WebView view, String url) {}

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Both onReceivedError signatures and the HTTP error callback feed handleError,
                // which decides whether to show the no-signal view.
                handleError(error.getErrorCode(), request.getUrl());

                Log.e("ERR", "CODE: " + error.getErrorCode() + ", DESCR: " + error.getDescription().toString() + ", URL: " + request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                handleError(errorCode, Uri.parse(failingUrl));

                Log.e("ERR", "CODE: " + errorCode + ", DESCR: " + description + ", URL: " + failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP status codes go through the same test, so any answer of 500 or more from
                // the site shows the no-signal view.
                handleError(errorResponse.getStatusCode(), request.getUrl());
                Log.e("ERR", errorResponse.getReasonPhrase());
                Log.e("ERR", "CODE: " + errorResponse.getStatusCode() + ", DESCR: " + errorResponse.getReasonPhrase() + ", URL: " + request.getUrl().toString());
            }

            // Shows the no-signal view when the site itself is unreachable or failing
            private void handleError(int code, Uri url) {
                // WebView error codes are negative, so host lookup is the only one that passes the
                // first test. A failure counts only when the failing URL contains the site's host
                // string; then the page is blanked and the no-signal view is raised above the
                // WebView. Errors on other hosts are only logged.
                if (((code == WebViewClient.ERROR_HOST_LOOKUP) || (code >= 500)) && url.toString().contains("cfr.toscana.it")) {
                    _webview.loadUrl("about:blank");

                    _no_signal.setVisibility(View.VISIBLE);
                    _no_signal.bringToFront();
                }
            }
        };

        _webview.setWebViewClient(webViewClient);
        _webview.setWebChromeClient(new WebChromeClient());
        _webview.getSettings().setJavaScriptEnabled(true);

        // Starts the permission chain: notification permission, then location, whose result leads
        // to getLocation and the first load.
        notificationTask();

        _webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Any touch down marks the next navigation as user-initiated for
                    // shouldOverrideUrlLoading; returning false lets the WebView still handle the
                    // touch.
                    changedUrl = true;

                }
                return false;
            }
        });

        _no_signal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the no-signal view retries the base URL with fresh query parameters.
                _webview.loadUrl(setUpUrl());
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the current URL as it is, without rebuilding the parameters.
        _webview.reload();
    }

    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // MailTo gives single strings, so address and cc are wrapped in one-element arrays, which
        // is the form EXTRA_EMAIL and EXTRA_CC take; a null cc stays null.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] {cc});
        intent.setType("message/rfc822");
        return intent;
    }

    public String setUpUrl(String url) {
        String result = url;
        boolean ownHost = isOwnHost(url);

        if (mlocation != null && ownHost) {
            String place = "lat=" + mlocation.getLatitude() + "&lon=" + mlocation.getLongitude();

            if (result.contains("?"))
                result += "&" + place;
            else
                result += "?" + place;
        }

        String params = "app_version=" + BuildConfig.VERSION_NAME
                + (ownHost ? "&device_id=" + Utilities.getDeviceId(this) : "")
                + "&platform=android";
        // The separator is chosen again because the location step may already have added a
        // question mark.
        if (result.contains("?"))
            result += "&" + params;
        else
            result += "?" + params;

        if (ownHost && Utilities.getToken(this) != null) {
            result += "&token=" + Utilities.getToken(this);
        }

        // The token value is masked in the log line.
        Log.d("URL", result.replaceAll("&token=[^&]*", "&token=***"));

        return result;
    }

    /**
     * Compares the URL's host, ignoring case, with the host of the home URL resource or any
     * subdomain of it. With home host a.b, both a.b and x.a.b match, but xa.b does not because of
     * the leading dot. A null URL or one with no host gives false.
     */
    private boolean isOwnHost(String url) {
        String home = Uri.parse(getString(R.string.home_url)).getHost();
        String host = url == null ? null : Uri.parse(url).getHost();
        if (home == null || host == null)
            return false;
        home = home.toLowerCase(Locale.ROOT);
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(home) || host.endsWith("." + home);
    }

    /*
     * Run setUpUrl(String url) with mUrlString
     */
    public String setUpUrl() {
        return setUpUrl(mUrlString);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from a settings screen: RC_LOCATION goes straight to getLocation, and RC_PHONE, the
        // code set on the AppSettingsDialog, restarts the location step.
        if (requestCode == RC_LOCATION) {
            getLocation();
        } else if (requestCode == RC_PHONE) {
            locationTask();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and the AfterPermissionGranted method for that code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Location step of the chain: with fine location granted it reads the position now; otherwise
     * it asks, and the granted or denied callback carries on.
     */
    @AfterPermissionGranted(RC_LOCATION)
    private void locationTask() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            getLocation();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.location_rationale), RC_LOCATION, perms);
        }
    }

    /**
     * Phone state step; once granted it moves on to the location step.
     */
    @AfterPermissionGranted(RC_PHONE)
    private void phoneTask() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            locationTask();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.phone_state_rationale), RC_PHONE, perms);
        }
    }

    /**
     * First step of the chain, started from setupWebView; whether granted or denied, it ends in
     * the location step or in getLocation.
     */
    @AfterPermissionGranted(RC_NOTIFICATIONS)
    private void notificationTask() {
        String[] perms = {Manifest.permission.POST_NOTIFICATIONS};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            locationTask();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.notifications_rationale), RC_NOTIFICATIONS, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Each granted step moves on: location reads the position, while phone and notifications
        // go to the location step.
        if (requestCode == RC_LOCATION)
            getLocation();
        else if (requestCode == RC_PHONE)
            locationTask();
        else if (requestCode == RC_NOTIFICATIONS)
            locationTask();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial never stops the chain. On the home screen, a permanently denied phone
        // permission opens the settings dialog, whose result returns through onActivityResult with
        // RC_PHONE; any other permanent denial loads without location. A plain denial asks again
        // for phone or notifications, and for location it loads without it. Other screens always
        // load at once.
        if (isHome) {
            // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
            // This will display a dialog directing them to enable the permission in app settings.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                if (requestCode == RC_PHONE)
                    new AppSettingsDialog.Builder(this).setRequestCode(requestCode).setNegativeButton("Annulla").setPositiveButton("Impostazioni").setTitle("Permessi mancanti").setRationale("Questa app ha bisogno di alcuni permessi per poter funzinare correttamente").build().show();
                else
                    getLocation();
            } else {
                if (requestCode == RC_PHONE)
                    phoneTask();
                else if (requestCode == RC_NOTIFICATIONS)
                    notificationTask();
                else
                    getLocation();
            }
        } else
            getLocation();
    }

    /**
     * Last known or most recently reported position; it stays null until getLocation or
     * onLocationChanged sets it, and setUpUrl adds coordinates only when it is set.
     */
    private Location mlocation;
    private Boolean canGetLocation =false;
    /**
     * Update thresholds for requestLocationUpdates: at least 1 metre and 30 000 ms (1000 * 30)
     * between updates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    private static final long MIN_TIME_BW_UPDATES = 1000 * 30;

    /**
     * Registers for updates from the network provider and, if that gave no position, from GPS,
     * reading each provider's last known position into mlocation and then loading the URL from
     * setUpUrl. Every path ends in at least one load, including the case where no provider is
     * enabled and a SecurityException when permission is missing, so the page appears with or
     * without coordinates.
     */
    public void getLocation(){
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            if(locationManager == null){
                canGetLocation = false;
                _webview.loadUrl(setUpUrl());
            }

            Boolean isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            Boolean isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if(!isGPSEnable && !isNetworkEnable){
                canGetLocation = false;
            }else{
                canGetLocation = true;
                // The network provider is tried first; both branches of the null test load the
                // same URL, since setUpUrl leaves out the coordinates itself when mlocation is
                // null.
                if(isNetworkEnable){

                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network Enabled");
                    mlocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(mlocation !=null){
                        _webview.loadUrl(setUpUrl());
                    } else {
                        _webview.loadUrl(setUpUrl());
                    }

                }

                if(isGPSEnable) {
                    // GPS is registered only when the network provider gave no position; with both
                    // providers enabled, this loads the page a second time.
                    if(mlocation == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS", "GPS Enabled");
                        mlocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (mlocation != null) {
                            _webview.loadUrl(setUpUrl());
                        } else {
                            _webview.loadUrl(setUpUrl());
                        }
                    }
                }

            }
            if(!canGetLocation){
                _webview.loadUrl(setUpUrl());
            }

        }catch (SecurityException e ){
            _webview.loadUrl(setUpUrl());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates only affect the next setUpUrl call; the page already loaded is not reloaded.
        mlocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * On Android 7 and later, when the active network is metered, shows the background-restriction
     * notice from Utilities if the app is whitelisted or restricted; when background use is
     * allowed it only logs, and an unmetered network does nothing.
     */
    public void checkBackgroundFunctionality() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connMngr =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMngr != null) {
                if (connMngr.isActiveNetworkMetered()) {
                    int status = connMngr.getRestrictBackgroundStatus();
                    switch (status) {
                        case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                            // Background data usage is allowed.
                            Log.d("BACKGROUND", "RESTRICT_BACKGROUND_STATUS_DISABLED");
                            break;
                        case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                            // The app is whitelisted. Background data usage is allowed.
                            Log.d("BACKGROUND", "RESTRICT_BACKGROUND_STATUS_WHITELISTED");
                            Utilities.showBackgroundRestricted(this, null, true);
                            break;
                        case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                            // Background data usage is blocked for this app. Wherever
                            // possible, the app should also use less data in the foreground.
                            Log.d("BACKGROUND", "RESTRICT_BACKGROUND_STATUS_ENABLED");
                            Utilities.showBackgroundRestricted(this, null, true);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Metered network is not currently in use.
                }
            }
        }
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            // Ignores markup that arrives outside a finished load. Each tag is cut out with
            // indexOf: for <zoom>1</zoom> the start is the tag index plus 6, the tag's length,
            // which yields 1. A missing tag makes the indices invalid and the exception is
            // swallowed, leaving the setting unchanged; an empty tag is also ignored.
            if (html != null)
                if (mLoaded) {
                    try {
                        String zoom = html.substring(html.indexOf("<zoom>") + 6, html.indexOf("</zoom>"));
                        if (!zoom.isEmpty()) {
                            zoomEnabled = zoom.equals("1");
                            // JavaScript bridge calls arrive off the main thread, so the WebView
                            // setting is applied through a handler on the main looper.
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    _webview.getSettings().setBuiltInZoomControls(zoomEnabled);
                                }
                            });

                        }
                    } catch (StringIndexOutOfBoundsException e) {
                    }

                    try {
                        // Same cut for <refresh>, which is 9 characters long; 1 enables
                        // pull-to-refresh and any other value disables it.
                        String scrollToUp = html.substring(html.indexOf("<refresh>") + 9, html.indexOf("</refresh>"));
                        if (!scrollToUp.isEmpty()) {
                            scrollToUpEnabled = scrollToUp.equals("1");
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    _refresh_layout.setEnabled(scrollToUpEnabled);
                                }
                            });
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                    }
                }
        }
    }

    /**
     * Exposed to page script as Android; lets the page clear all of this app's notifications and
     * lower the badge count.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void clearNotifications() {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.cancelAll();

            Utilities.decrementNotificationsBadgeCount(mContext);
        }
    }
}
