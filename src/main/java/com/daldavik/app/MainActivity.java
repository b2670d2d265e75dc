/*
 * Runs one WebView that shows the home site, and sends each navigation either into the WebView or
 * out to another app, depending on DaldavikUrls.isTrusted. onCreate wires the views, insets,
 * pull-to-refresh and back handling. It then either loads the start URL or shows a disclosure
 * dialog, whose acceptance is stored as the "disclosure_ok" preference and gates both the first
 * load and any permission prompt. After each accepted page finishes, a script is injected that
 * posts page events through a web message listener to DaldavikBridge. Splash and offline state is
 * shared through splashDismissed and mainFrameFailed, which the load callbacks set and revealSite
 * and hideSplash read. Permission results return in onRequestPermissionsResult, which either
 * republishes the notification state to the page or answers a pending geolocation callback.
 */
package com.daldavik.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashSet;
import java.util.Set;

/**
 * Hosts the shop site in a single WebView.
 *
 * This app only decides which URLs are allowed to load inside it, and owns
 * OS permissions, the status/navigation bars, the splash, and the bridge
 * to native notifications.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Intent extra key holding a URL string; urlFrom and hasTrustedTarget use it only when the
     * intent's data URI is not accepted and isTrusted accepts the extra.
     */
    public static final String EXTRA_OPEN_URL = "open_url";

    private static final String HOME = "https://daldavik.com/";
    private static final String PRIVACY = "https://daldavik.com/privacy";
    /**
     * Minimum splash time in milliseconds, measured on the elapsed-realtime clock from
     * splashStartedAt. For example, if the first page finishes 500 ms after onCreate, hideSplash
     * runs 900 ms later.
     */
    private static final long SPLASH_MIN_MS = 1400;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the notification flow from the
     * location flow.
     */
    private static final int REQUEST_NOTIFICATIONS = 31;
    private static final int REQUEST_LOCATION = 32;

    // Injected into trusted pages: forwards notifications, notification
    // permission requests and autofill hints from the page to the app.
    private static final String BRIDGE_JS =
        "(function () {\n" +
        "  if (window.__daldavikNativeReady) return;\n" +
        "  window.__daldavikNativeReady = true;\n" +
        "  function mark() {\n" +
        "    if (document.documentElement) document.documentElement.classList.add('daldavik-android');\n" +
        "  }\n" +
        "  mark();\n" +
        "  document.addEventListener('DOMContentLoaded', mark);\n" +
        "  function post(payload) {\n" +
        "    try { DaldavikAndroid.postMessage(JSON.stringify(payload)); } catch (e) {}\n" +
        "  }\n" +
        "  function send(title, body, url) {\n" +
        "    post({type: 'notify', title: String(title || 'DaldaVik'), body: String(body || ''), url: String(url || location.href)});\n" +
        "  }\n" +
        "  function wrap(alerts) {\n" +
        "    if (!alerts || typeof alerts.notify !== 'function') return alerts;\n" +
        "    if (!alerts.__nativeNotify) {\n" +
        "      var original = alerts.notify;\n" +
        "      alerts.notify = function (title, body, tag, url) {\n" +
        "        send(title, body, url);\n" +
        "        try { return original.apply(this, arguments); } catch (e) {}\n" +
        "      };\n" +
        "      alerts.__nativeNotify = true;\n" +
        "    }\n" +
        "    if (typeof alerts.watch === 'function' && !alerts.__nativeWatch) {\n" +
        "      var originalWatch = alerts.watch;\n" +
        "      alerts.watch = function (token) {\n" +
        "        post({type: 'watch', token: String(token || '')});\n" +
        "        return originalWatch.apply(this, arguments);\n" +
        "      };\n" +
        "      alerts.__nativeWatch = true;\n" +
        "    }\n" +
        "    return alerts;\n" +
        "  }\n" +
        "  var current = window.DaldavikOrderAlerts;\n" +
        "  try {\n" +
        "    Object.defineProperty(window, 'DaldavikOrderAlerts', {\n" +
        "      configurable: true,\n" +
        "      enumerable: true,\n" +
        "      get: function () { return current; },\n" +
        "      set: function (value) { current = wrap(value); }\n" +
        "    });\n" +
        "  } catch (e) {}\n" +
        "  if (current) wrap(current);\n" +
        "  var OldNotification = window.Notification;\n" +
        "  function NativeNotification(title, options) {\n" +
        "    send(title, options && options.body, options && options.data && options.data.url);\n" +
        "    if (typeof OldNotification === 'function') {\n" +
        "      try { return new OldNotification(title, options); } catch (e) {}\n" +
        "    }\n" +
        "  }\n" +
        "  NativeNotification.permission = '%%PERMISSION%%';\n" +
        "  NativeNotification.requestPermission = function () {\n" +
        "    return new Promise(function (resolve) {\n" +
        "      if (NativeNotification.permission === 'granted' || NativeNotification.permission === 'denied') {\n" +
        "        resolve(NativeNotification.permission);\n" +
        "        return;\n" +
        "      }\n" +
        "      window.__daldavikPermResolve = resolve;\n" +
        "      post({type: 'request-notifications'});\n" +
        "    });\n" +
        "  };\n" +
        "  window.Notification = NativeNotification;\n" +
        "  function patchWorker() {\n" +
        "    var proto = window.ServiceWorkerRegistration && ServiceWorkerRegistration.prototype;\n" +
        "    if (!proto || proto.__daldavikPatched || typeof proto.showNotification !== 'function') return;\n" +
        "    var original = proto.showNotification;\n" +
        "    proto.showNotification = function (title, options) {\n" +
        "      send(title, options && options.body, options && options.data && options.data.url);\n" +
        "      try { return original.apply(this, arguments); } catch (e) { return Promise.resolve(); }\n" +
        "    };\n" +
        "    proto.__daldavikPatched = true;\n" +
        "  }\n" +
        "  patchWorker();\n" +
        "  if (!window.__daldavikAutofillBound) {\n" +
        "    window.__daldavikAutofillBound = true;\n" +
        "    document.addEventListener('focusin', function (event) {\n" +
        "      var el = event.target;\n" +
        "      if (!el || !el.matches) return;\n" +
        "      var form = el.form;\n" +
        "      if (form && form.id === 'mz-register-form' && !el.matches('input[type=\"tel\"]')) {\n" +
        "        return;\n" +
        "      }\n" +
        "      var phone = el.matches('input[type=\"tel\"]');\n" +
        "      var username = el.getAttribute && el.getAttribute('autocomplete') === 'username';\n" +
        "      post({type: 'autofill', enabled: !phone || username});\n" +
        "    }, true);\n" +
        "  }\n" +
        "  var tries = 0;\n" +
        "  var timer = setInterval(function () {\n" +
        "    patchWorker();\n" +
        "    if (current) wrap(current);\n" +
        "    if (++tries > 20) clearInterval(timer);\n" +
        "  }, 400);\n" +
        "})();\n";

    private WebView webView;
    private SwipeRefreshLayout refresh;
    private View splash;
    private ProgressBar splashProgress;
    private TextView offlineTitle;
    private Button retry;
    /**
     * Receives the data of every message that the web message listener lets through.
     */
    private DaldavikBridge pageBridge;
    /**
     * The last value applied, so a repeated call with the same value changes nothing and does not
     * cancel autofill again.
     */
    private boolean phoneAutofillExcluded;

    private long splashStartedAt;
    private boolean splashDismissed;
    /**
     * Set by a main-frame load error and cleared by pull-to-refresh and Retry. While it is true,
     * onPageFinished does not reveal the site and hideSplash returns early.
     */
    private boolean mainFrameFailed;

    // Held while the location permission dialog is open so onRequestPermissionsResult
    // can answer it.
    private String geoOrigin;
    /**
     * Both fields are null when no location prompt is pending; finishGeoPrompt answers the
     * callback and clears them.
     */
    private GeolocationPermissions.Callback geoCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars from here on, which is why the inset listener
        // below has to pad the layout.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // Taken before any load starts, so revealSite counts the splash time from activity
        // creation.
        splashStartedAt = SystemClock.elapsedRealtime();

        webView = findViewById(R.id.web);
        refresh = findViewById(R.id.refresh);
        splash = findViewById(R.id.splash);
        splashProgress = findViewById(R.id.splash_progress);
        offlineTitle = findViewById(R.id.offline_title);
        retry = findViewById(R.id.retry);

        DaldavikNotifier.ensureChannel(this);
        configureWebView();
        refresh.setBackgroundColor(Color.WHITE);
        refresh.setColorSchemeColors(getColor(R.color.brand_deep), getColor(R.color.lime));
        refresh.setProgressBackgroundColorSchemeColor(Color.WHITE);
        // A WebView does not report to SwipeRefreshLayout whether it can scroll
        // up, so hand the layout the WebView's own scroll position. Pull to
        // refresh then only acts when the page is at its top.
        ViewCompat.setNestedScrollingEnabled(webView, false);
        refresh.setOnChildScrollUpCallback((parent, child) -> webView.getScrollY() > 0);

        // Pad the content clear of the system bars and display cutout, and
        // consume those insets here.
        ViewCompat.setOnApplyWindowInsetsListener(refresh, (v, insets) -> {
            // The mask includes the display cutout, so the padding also clears a notch and not
            // only the status and navigation bars.
            int systemBars = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout();
            Insets bars = insets.getInsets(systemBars);
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // The spinner's end position is the top inset plus 64 dp in pixels. For example, a top
            // inset of 80 px at density 2.75 gives 80 + 176 = 256 px.
            int offset = bars.top + Math.round(64f * getResources().getDisplayMetrics().density);
            // Keep the refresh spinner below the status bar.
            refresh.setProgressViewOffset(false, bars.top, offset);
            // Handing on these insets as zero stops views further down, the WebView among them,
            // from padding for the same bars a second time.
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(systemBars, Insets.NONE)
                .build();
        });

        refresh.setOnRefreshListener(() -> {
            // Cleared so that the reload's onPageFinished is allowed to hide the splash again.
            mainFrameFailed = false;
            // Stops any load still in progress before the reload or home load begins.
            webView.stopLoading();
            // A pull-to-refresh must fetch the page anew, not repaint a possibly
            // cached copy. Force the network for this one load; onPageFinished
            // returns to the default cache behaviour.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            String current = webView.getUrl();
            // A null, empty or blank URL leaves nothing useful to reload, for example after the
            // very first load failed, so the home page is loaded instead.
            if (current == null || current.isEmpty() || "about:blank".equals(current)) {
                webView.loadUrl(HOME);
            } else {
                webView.reload();
            }
        });

        // Retry always goes to the home page, not to the URL that failed.
        retry.setOnClickListener(v -> {
            mainFrameFailed = false;
            hideOffline();
            webView.loadUrl(HOME);
        });

        // Back walks the site's own history; with none left, the task moves
        // to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Moving the task to the background keeps the activity and its WebView alive,
                    // so returning to the app shows the same page instead of starting over.
                    moveTaskToBack(true);
                }
            }
        });

        // On first launch nothing loads and no permission is requested until the disclosure's
        // Continue button runs the same two steps.
        if (prefs().getBoolean("disclosure_ok", false)) {
            askForNotifications();
            webView.loadUrl(urlFrom(getIntent()));
        } else {
            showDisclosure();
        }
    }

    private SharedPreferences prefs() {
        // Every flag in this class lives in this one private preferences file.
        return getSharedPreferences("daldavik", MODE_PRIVATE);
    }

    /**
     * Disclosure shown before any OS permission prompt, until the user taps
     * Continue.
     */
    private void showDisclosure() {
        // The dialog cannot be cancelled, so only its buttons close it, and only Continue stores
        // the flag and starts loading.
        new AlertDialog.Builder(this)
            .setTitle("Before you continue")
            .setMessage("DaldaVik uses your location to show shops near you, and notifications for order and delivery updates. You can refuse either one. The privacy policy explains what the site stores when you create an account.")
            .setCancelable(false)
            .setPositiveButton("Continue", (d, w) -> {
                // apply() writes in the background, but the in-memory value is updated at once, so
                // onNewIntent sees the flag right away.
                prefs().edit().putBoolean("disclosure_ok", true).apply();
                askForNotifications();
                // getIntent() returns the latest intent here, because onNewIntent replaces it with
                // setIntent.
                webView.loadUrl(urlFrom(getIntent()));
            })
            .setNeutralButton("Privacy policy", (d, w) -> {
                // Open the policy in another app if possible, otherwise in the
                // WebView, and show the disclosure again.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY)));
                } catch (ActivityNotFoundException e) {
                    webView.loadUrl(PRIVACY);
                }
                // A dialog button closes the dialog, so a new one is built to keep the disclosure
                // in front. In the fallback case, the policy page loads in the WebView behind it.
                showDisclosure();
            })
            .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that a later urlFrom(getIntent()), for example from the
        // disclosure's Continue, uses this intent and not the launch one.
        setIntent(intent);
        // Only a trusted target is loaded, and only once the disclosure has
        // been accepted.
        if (prefs().getBoolean("disclosure_ok", false)) {
            // Unlike onCreate, this has no fallback to the home page: an intent without an
            // accepted URL leaves the current page as it is.
            if (hasTrustedTarget(intent)) {
                webView.loadUrl(urlFrom(intent));
            }
        }
    }

    private void askForNotifications() {
        // Below API 33 notifications need no runtime permission, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (hasNotificationPermission()) return;
        // Ask once. After that, refusal is something the customer chose.
        if (prefs().getBoolean("notifications_asked", false)) return;
        // The flag is stored before the prompt, so notificationPermission reports "denied" and not
        // "default" from now on.
        prefs().edit().putBoolean("notifications_asked", true).apply();
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }

    /**
     * Excludes the WebView from Android Autofill while it is set, and cancels
     * the current autofill session when it turns on.
     */
    void setPhoneAutofillExcluded(boolean excluded) {
        // The autofill importance flags and AutofillManager exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Returns when webView is not yet assigned, and when the value is unchanged.
        if (webView == null || excluded == phoneAutofillExcluded) return;
        phoneAutofillExcluded = excluded;
        // NO_EXCLUDE_DESCENDANTS takes the WebView and all of its content out of autofill; AUTO
        // gives the decision back to the system.
        webView.setImportantForAutofill(excluded
            ? View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            : View.IMPORTANT_FOR_AUTOFILL_AUTO);
        if (excluded) {
            // Cancelling ends the running autofill session, so suggestions that are already open
            // close at once.
            AutofillManager manager = getSystemService(AutofillManager.class);
            if (manager != null) manager.cancel();
        }
    }

    /**
     * Unlike askForNotifications, this ignores notifications_asked and prompts on every call while
     * permission is missing on API 33 and up. Otherwise it publishes the current state straight
     * away, so a pending requestPermission promise in the page resolves.
     */
    void requestNotificationsFromPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
            prefs().edit().putBoolean("notifications_asked", true).apply();
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
            return;
        }
        publishNotificationPermission();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Pages loaded over https cannot pull in http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Identifies the app to the site.
        s.setUserAgentString(s.getUserAgentString() + " DaldaVikAndroid/1.0");

        // Created before the listener is registered, so the listener's lambda never sees a null
        // bridge.
        pageBridge = new DaldavikBridge(this);
        // Without WEB_MESSAGE_LISTENER, no DaldavikAndroid object exists in the page. The script's
        // post() swallows the error, so notifications, permission requests and autofill hints are
        // dropped.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Origin rules for the listener: pages from other origins are not given the
            // DaldavikAndroid object.
            Set<String> mine = new HashSet<>();
            mine.add("https://daldavik.com");
            mine.add("https://www.daldavik.com");
            // Only main-frame messages from trusted pages reach the bridge.
            WebViewCompat.addWebMessageListener(webView, "DaldavikAndroid", mine,
                (view, message, source, isMainFrame, reply) -> {
                    // This check also drops messages from iframes, even when the iframe comes from
                    // an allowed origin.
                    if (!isMainFrame || !DaldavikUrls.isTrusted(source)) return;
                    pageBridge.onMessage(message.getData());
                });
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL; returning true cancels the
                // navigation.
                return openOutside(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Undoes the LOAD_NO_CACHE set by pull-to-refresh, so later navigations can use
                // the cache again.
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                refresh.setRefreshing(false);
                // A finished page that isTrusted rejects gets no script and does not reveal the
                // site, so a splash that is still showing stays up.
                if (!DaldavikUrls.isTrusted(url)) return;
                // Runs on every finished trusted page. The script sets window.__daldavikNativeReady,
                // so a second run on the same document returns at once and the wrappers never
                // stack; a permission change on that document arrives through
                // publishNotificationPermission instead.
                view.evaluateJavascript(bridgeJs(), null);
                // After a main-frame error the WebView can still report a finished page.
                // mainFrameFailed keeps the offline screen in front in that case.
                if (!mainFrameFailed) revealSite();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are ignored; only a failed
                // page load switches to the offline screen.
                if (!request.isForMainFrame()) return;
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                mainFrameFailed = true;
                refresh.setRefreshing(false);
                showOffline();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100 and drives the splash bar, both on the first load
                // and behind the offline screen.
                splashProgress.setProgress(newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only our own origins get to ask for location.
                if (!DaldavikUrls.isTrusted(origin)) {
                    // The last argument is false, so the answer is not remembered and the next
                    // request from the page asks again.
                    callback.invoke(origin, false, false);
                    return;
                }
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Kept for onRequestPermissionsResult or the dialog's Not now, which answer the
                // page through finishGeoPrompt.
                geoOrigin = origin;
                geoCallback = callback;
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Nearby shops")
                    .setMessage("Allow location so DaldaVik can show stores around you. If you skip this, you can still browse the site.")
                    .setPositiveButton("Continue", (d, w) ->
                        ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                         Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_LOCATION))
                    .setNegativeButton("Not now", (d, w) -> finishGeoPrompt(false))
                    .setOnCancelListener(d -> finishGeoPrompt(false))
                    .show();
            }
        });
    }

    /**
     * Trusted URLs load in the WebView. http, https, mailto and tel links open
     * in another app; anything else is blocked.
     */
    private boolean openOutside(Uri uri) {
        // A request without a URI is cancelled.
        if (uri == null) return true;
        if (DaldavikUrls.isTrusted(uri)) return false;
        String scheme = uri.getScheme();
        // Schemes are compared without regard to case. Any other scheme, for example intent or
        // file, is cancelled without opening anything.
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)
                || "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        // Returns true for every URL that isTrusted rejects, whether or not another app opened it,
        // so the WebView never displays it.
        return true;
    }

    private void revealSite() {
        if (splashDismissed) return;
        // Time the splash has been up so far. Once it exceeds the minimum, Math.max turns the
        // delay into zero and hideSplash runs at the next chance.
        long shown = SystemClock.elapsedRealtime() - splashStartedAt;
        // Keep the splash up for at least SPLASH_MIN_MS.
        splash.postDelayed(this::hideSplash, Math.max(0, SPLASH_MIN_MS - shown));
    }

    private void hideSplash() {
        // Checked again when the delayed call runs, because an error during the wait sets
        // mainFrameFailed, and an earlier call may already have hidden the splash.
        if (splashDismissed || mainFrameFailed) return;
        splashDismissed = true;
        // Fades over 380 ms, then sets the splash to GONE so it no longer covers the WebView or
        // takes touches.
        splash.animate().alpha(0f).setDuration(380)
            .withEndAction(() -> splash.setVisibility(View.GONE));
        // With the site showing, the bars turn white with dark icons.
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        // The controller sets light bars, meaning dark icons, which are readable on the white bars
        // set just above.
        WindowInsetsControllerCompat c =
            new WindowInsetsControllerCompat(getWindow(), webView);
        c.setAppearanceLightStatusBars(true);
        c.setAppearanceLightNavigationBars(true);
    }

    private void showOffline() {
        // Resets the alpha because hideSplash may have faded it to 0, and clears splashDismissed
        // so that the next successful load can hide the splash again.
        splash.setAlpha(1f);
        splash.setVisibility(View.VISIBLE);
        splashDismissed = false;
        offlineTitle.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
    }

    private void hideOffline() {
        offlineTitle.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location is enough for the page to be allowed location.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasTrustedTarget(Intent intent) {
        if (intent == null) return false;
        // The data URI is checked before the extra, in the same order urlFrom uses, so both pick
        // the same target.
        if (DaldavikUrls.isTrusted(intent.getData())) return true;
        return DaldavikUrls.isTrusted(intent.getStringExtra(EXTRA_OPEN_URL));
    }

    private String urlFrom(Intent intent) {
        if (intent != null && DaldavikUrls.isTrusted(intent.getData())) {
            return intent.getData().toString();
        }
        if (intent != null && DaldavikUrls.isTrusted(intent.getStringExtra(EXTRA_OPEN_URL))) {
            return intent.getStringExtra(EXTRA_OPEN_URL);
        }
        // Used when there is no intent or neither of its URLs is accepted, which covers a plain
        // launcher start.
        return HOME;
    }

    /**
     * The injected script runs only once per document because of its ready flag. It wraps
     * DaldavikOrderAlerts through a property setter, replaces window.Notification, and patches
     * showNotification on service-worker registrations. A timer repeats the patching every 400 ms
     * for 21 runs, about 8.4 seconds, to catch objects the page creates late.
     */
    private String bridgeJs() {
        // The placeholder becomes one of "granted", "denied" or "default", so the page's
        // Notification.permission matches the app's state when the script runs.
        return BRIDGE_JS.replace("%%PERMISSION%%", notificationPermission());
    }

    private boolean hasNotificationPermission() {
        // Notifications switched off in the app's settings count as no
        // permission on every version.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    private String notificationPermission() {
        if (hasNotificationPermission()) return "granted";
        // Below API 33 there is no prompt to offer, so missing permission can only be reported as
        // "denied".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "denied";
        boolean asked = prefs().getBoolean("notifications_asked", false);
        // Once the app has asked, the page sees a flat denial.
        return asked ? "denied" : "default";
    }

    private void publishNotificationPermission() {
        if (webView == null) return;
        String state = notificationPermission();
        // state is always one of three fixed strings put into the script. The stored resolver is
        // called once and then cleared, so a pending requestPermission promise settles a single
        // time.
        webView.evaluateJavascript("(function(){ if (window.Notification) window.Notification.permission = '"
            + state + "'; if (window.__daldavikPermResolve) { window.__daldavikPermResolve(window.Notification.permission); window.__daldavikPermResolve = null; } })();", null);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // Publishes the new state whatever the user chose, so the page's permission value and any
        // pending promise are updated.
        if (code == REQUEST_NOTIFICATIONS) {
            prefs().edit().putBoolean("notifications_asked", true).apply();
            publishNotificationPermission();
        } else if (code == REQUEST_LOCATION) {
            boolean granted = false;
            // One granted entry is enough; for example, coarse granted with fine denied gives
            // true. An empty result array, from an interrupted request, gives false.
            for (int g : grants) if (g == PackageManager.PERMISSION_GRANTED) granted = true;
            finishGeoPrompt(granted);
        }
    }

    private void finishGeoPrompt(boolean allow) {
        // Answers without retaining the decision, then clears both fields so a second answer, for
        // example a cancel after the result, does nothing.
        if (geoCallback != null) geoCallback.invoke(geoOrigin, allow, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass finishes tearing down the activity.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
