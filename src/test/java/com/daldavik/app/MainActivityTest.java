/*
 * Drives MainActivity under Robolectric through launches, dialog taps, WebView client callbacks,
 * bridge messages and permission results. It checks what the WebView loads or evaluates and what
 * views and dialogs show. The static helpers at the top are shared with AppStart,
 * DaldavikNotifierTest and OrderAlertServiceTest. Tests that need a page go through accepted,
 * since nothing loads before Continue is tapped. The accepted choice then stays with the
 * application for later launches in the same test, so those launches open without the disclosure.
 */
package com.daldavik.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * What a launch loads when it carries no trusted target, and what Retry and a pull on a blank
   * page load.
   */
  static final String HOME = "https://daldavik.com/";
  static final String CART = "https://daldavik.com/cart";
  private final Application app = RuntimeEnvironment.getApplication();

  static Intent view(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  /**
   * setup runs the activity through create, start and resume, so any disclosure is already showing
   * when this returns; the tests pass null for a plain launch.
   */
  static MainActivity launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /** Launches the app and taps Continue on the disclosure, as a first-time user would. */
  static MainActivity accepted(Intent intent) {
    MainActivity activity = launch(intent);
    tap(BUTTON_POSITIVE);
    return activity;
  }

  /**
   * The most recently shown dialog, so after a dialog is replaced this returns the new one.
   */
  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * idle(0) runs what the click posted to the main looper without moving the clock, so a load
   * started by Continue has happened when this returns.
   */
  static void tap(int button) {
    dialog().getButton(button).performClick();
    idle(0);
  }

  /**
   * Advances the main looper's clock by millis and runs every task that falls due, which is how
   * the splash timings are stepped.
   */
  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static WebView web(MainActivity activity) {
    return activity.findViewById(R.id.web);
  }

  static String loaded(MainActivity activity) {
    return shadowOf(web(activity)).getLastLoadedUrl();
  }

  static String lastScript(MainActivity activity) {
    return shadowOf(web(activity)).getLastEvaluatedJavascript();
  }

  static WebViewClient client(MainActivity activity) {
    return shadowOf(web(activity)).getWebViewClient();
  }

  /** The WebView's side of a request, as it hands one to the client. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void firstRunBlocksLoadingUntilContinueAndLaterLaunchesSkipTheDialog() {
    // On a first run the splash shows, and the disclosure holds back both loading and the
    // notification permission request until Continue.
    MainActivity first = launch(null);
    assertEquals(View.VISIBLE, first.findViewById(R.id.splash).getVisibility());
    assertTrue(dialog().isShowing());
    assertNull(loaded(first));
    assertNull(shadowOf(first).getLastRequestedPermission());

    tap(BUTTON_POSITIVE);
    assertEquals(HOME, loaded(first));
    assertArrayEquals(new String[] {POST_NOTIFICATIONS},
        shadowOf(first).getLastRequestedPermission().requestedPermissions);

    // Clearing the recorded dialog makes the null check below reflect the second launch only.
    ShadowDialog.reset();
    MainActivity second = launch(null);
    assertNull(ShadowDialog.getLatestDialog());
    assertEquals(HOME, loaded(second));
    assertNull("asked once", shadowOf(second).getLastRequestedPermission());
  }

  @Test
  public void privacyPolicyOpensInAnotherAppOrTheWebViewThenTheDisclosureReturns() {
    MainActivity activity = launch(null);
    AlertDialog disclosure = dialog();
    tap(BUTTON_NEUTRAL);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://daldavik.com/privacy", opened.getDataString());
    assertNull(loaded(activity));
    // The button dismisses the disclosure, and a fresh one is shown.
    assertNotSame(disclosure, dialog());
    assertTrue(dialog().isShowing());

    // With activity checking on, startActivity throws when nothing resolves the intent, so this
    // tap takes the path that opens the policy in the WebView instead.
    shadowOf(app).checkActivities(true);
    tap(BUTTON_NEUTRAL);
    assertEquals("https://daldavik.com/privacy", loaded(activity));
    assertTrue(dialog().isShowing());
  }

  @Test
  public void trustedTargetsLoadOnLaunchAndOnNewIntentsOnlyAfterTheDisclosure() {
    Intent both = view(CART).putExtra(MainActivity.EXTRA_OPEN_URL, "https://daldavik.com/account");
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, both).setup();
    MainActivity activity = controller.get();
    // A new intent that arrives before Continue loads nothing either.
    controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN_URL, CART));
    assertNull(loaded(activity));

    tap(BUTTON_POSITIVE);
    // Both targets are trusted here, and the VIEW data is chosen over EXTRA_OPEN_URL.
    assertEquals("the data URI wins", CART, loaded(activity));
    controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN_URL, "https://daldavik.com/account"));
    assertEquals("https://daldavik.com/account", loaded(activity));
    // An untrusted VIEW intent is ignored and leaves the page as it was.
    controller.newIntent(view("https://evil.example/"));
    assertEquals("https://daldavik.com/account", loaded(activity));

    // This launch skips the disclosure, already accepted above, and since http is not trusted it
    // lands on HOME.
    assertEquals(HOME, loaded(launch(new Intent().putExtra(MainActivity.EXTRA_OPEN_URL, "http://daldavik.com/cart"))));
  }

  @Test
  public void linksStayInTheWebViewOnlyWhenTrusted() {
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    MainActivity activity = accepted(null);
    WebViewClient client = client(activity);
    // False lets the WebView load the www host itself, and no other app is started.
    assertFalse(client.shouldOverrideUrlLoading(web(activity), request("https://www.daldavik.com/cart", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Each of these is handed to another app by a VIEW intent carrying the URL unchanged; plain
    // http to the site counts as outside.
    for (String outside : new String[] {"https://other.example/", "http://daldavik.com/", "mailto:a@b.example", "tel:123"}) {
      assertTrue(client.shouldOverrideUrlLoading(web(activity), request(outside, true)));
      assertEquals(outside, shadowOf(activity).getNextStartedActivity().getDataString());
    }
    // An intent: URL is claimed, so the WebView does not load it, yet no activity is started from
    // it.
    assertTrue(client.shouldOverrideUrlLoading(web(activity), request("intent://x#Intent;end", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void onlyPlainHttpsOnTheSitesTwoHostsIsTrusted() {
    // Scheme and host match without regard to case, and the explicit default port 443 is accepted.
    for (String trusted : new String[] {HOME, "HTTPS://WWW.DALDAVIK.COM/cart", "https://daldavik.com:443/a"}) {
      assertTrue(trusted, DaldavikUrls.isTrusted(trusted));
    }
    // Rejected: null, empty, http, another port, user info, a subdomain other than www, and a host
    // that merely begins with the site's.
    for (String untrusted : new String[] {null, "", "http://daldavik.com/", "https://daldavik.com:8443/",
        "https://user@daldavik.com/", "https://shop.daldavik.com/", "https://daldavik.com.evil.example/"}) {
      assertFalse(untrusted, DaldavikUrls.isTrusted(untrusted));
    }
    assertFalse(DaldavikUrls.isTrusted((Uri) null));
  }

  @Test
  public void aFinishedTrustedPageGetsTheBridgeAndTheSplashLiftsAfterItsMinimum() {
    MainActivity activity = accepted(null);
    View splash = activity.findViewById(R.id.splash);
    // A finished page on another host gets no script.
    client(activity).onPageFinished(web(activity), "https://other.example/");
    assertNull(lastScript(activity));

    client(activity).onPageFinished(web(activity), HOME);
    // The permission was asked for at Continue and never granted, so the page is told 'denied';
    // compare 'default' below, where it was granted before launch and later revoked.
    assertTrue(lastScript(activity).contains("NativeNotification.permission = 'denied';"));
    // At 1300 ms the splash is still up; 600 ms later, 1900 ms in all, it is gone.
    idle(1300);
    assertEquals(View.VISIBLE, splash.getVisibility());
    idle(600);
    assertEquals(View.GONE, splash.getVisibility());
    assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
    assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
  }

  @Test
  public void aMainFrameErrorBringsBackTheSplashWithRetry() {
    MainActivity activity = accepted(view(CART));
    View splash = activity.findViewById(R.id.splash);
    View title = activity.findViewById(R.id.offline_title);
    client(activity).onPageFinished(web(activity), CART);
    idle(2000);
    // A failed sub-resource, not the main frame, leaves the page shown and the offline title
    // hidden.
    client(activity).onReceivedError(web(activity), request(CART + ".png", false), null);
    assertEquals(View.GONE, splash.getVisibility());
    assertEquals(View.GONE, title.getVisibility());

    // After a main-frame error, even the page finish that follows brings the splash back fully
    // opaque with the offline title.
    client(activity).onReceivedError(web(activity), request(CART, true), null);
    client(activity).onPageFinished(web(activity), CART);
    idle(2000);
    assertEquals(View.VISIBLE, splash.getVisibility());
    assertEquals(1f, splash.getAlpha(), 0f);
    assertEquals(View.VISIBLE, title.getVisibility());

    // Retry loads HOME, not the failed CART, and hides the offline title until the next outcome.
    activity.findViewById(R.id.retry).performClick();
    assertEquals(HOME, loaded(activity));
    assertEquals(View.GONE, title.getVisibility());
    client(activity).onPageFinished(web(activity), HOME);
    idle(2000);
    assertEquals(View.GONE, splash.getVisibility());
  }

  /** Drags a finger down the page; the spinner then settles as its last drawn frame would. */
  static void pull(MainActivity activity) throws Exception {
    SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
    long t = SystemClock.uptimeMillis();
    // Thirteen events 100 px apart, all stamped with the same time: DOWN at y 10, eleven MOVEs,
    // then UP at y 1210, a 1200 px drag.
    for (int y = 10; y <= 1210; y += 100) {
      int action = y == 10 ? MotionEvent.ACTION_DOWN : y == 1210 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
    }
    // onAnimationEnd is protected on View, hence reflection; it is called on the child that is not
    // the WebView, index 1 when the WebView is at 0.
    Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
    animationEnd.setAccessible(true);
    animationEnd.invoke(refresh.getChildAt(refresh.getChildAt(0) instanceof WebView ? 1 : 0));
  }

  @Test
  public void pullingDownAtTheTopReloadsBypassingTheCacheOrLoadsHome() throws Exception {
    MainActivity activity = accepted(view(CART));
    WebSettings settings = web(activity).getSettings();
    // Scrolled 200 px down, the same pull triggers no reload.
    web(activity).scrollTo(0, 200);
    pull(activity);
    assertEquals(0, shadowOf(web(activity)).getReloadInvocations());

    web(activity).scrollTo(0, 0);
    pull(activity);
    assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    // The reload bypasses the cache, and the next finished page puts the default mode back.
    assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
    client(activity).onPageFinished(web(activity), CART);
    assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

    // On about:blank the pull loads HOME instead of reloading, so the count stays at 1.
    web(activity).loadUrl("about:blank");
    pull(activity);
    assertEquals(HOME, loaded(activity));
    assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
  }

  @Test
  public void backWalksTheSiteHistoryThenMovesTheTaskToTheBackground() {
    MainActivity activity = accepted(null);
    // Two history entries give one step back: the first back press goes back, and the second finds
    // no history and moves the task to the background without finishing the activity.
    shadowOf(web(activity)).pushEntryToHistory(HOME);
    shadowOf(web(activity)).pushEntryToHistory(CART);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void locationIsRefusedToStrangersGivenWhenGrantedElseAskedFor() {
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    MainActivity activity = accepted(null);
    List<String> answers = new ArrayList<>();
    // Records each answer as origin, allow and retain, in order.
    GeolocationPermissions.Callback callback =
        (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
    WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();

    // An origin off the site is refused at once, without a dialog.
    chrome.onGeolocationPermissionsShowPrompt("https://evil.example/", callback);
    assertEquals(List.of("https://evil.example/ false false"), answers);

    chrome.onGeolocationPermissionsShowPrompt(HOME, callback);
    // A trusted origin without location permission first gets an explanation dialog.
    TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
    assertEquals("Nearby shops", title.getText().toString());
    tap(BUTTON_POSITIVE);
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, asked);
    // Request code 32 carries the location answer; coarse alone being granted is enough to allow,
    // and retain is false in every answer here.
    activity.onRequestPermissionsResult(32, asked, new int[] {PERMISSION_DENIED, PERMISSION_GRANTED});
    assertEquals(HOME + " true false", answers.get(1));

    chrome.onGeolocationPermissionsShowPrompt(HOME, callback);
    tap(BUTTON_NEGATIVE);
    assertEquals(HOME + " false false", answers.get(2));

    // Once coarse location is held, the prompt is answered true with no dialog at all.
    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
    ShadowDialog.reset();
    chrome.onGeolocationPermissionsShowPrompt(HOME, callback);
    assertNull(ShadowDialog.getLatestDialog());
    assertEquals(HOME + " true false", answers.get(3));
  }

  @Test
  public void pageMessagesReachTheAppAndBrokenOnesAreDropped() {
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    MainActivity activity = accepted(null);
    DaldavikBridge bridge = new DaldavikBridge(activity);
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // Null, empty, malformed JSON and an unknown type are all dropped; the idle lets anything they
    // posted run before the checks.
    for (String broken : new String[] {null, "", "{not json", "{\"type\":\"unknown\"}"}) bridge.onMessage(broken);
    idle(0);
    assertNull(lastScript(activity));
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());

    bridge.onMessage("{\"type\":\"notify\",\"title\":\"Order ready\",\"body\":\"Come in\",\"url\":\"" + CART + "\"}");
    idle(0);
    assertEquals("Order ready", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

    // With the permission already held, the answer is 'granted'.
    bridge.onMessage("{\"type\":\"request-notifications\"}");
    idle(0);
    assertTrue(lastScript(activity).contains("Notification.permission = 'granted'"));

    // enabled false excludes the WebView and its children from autofill; leaving enabled out
    // returns it to AUTO.
    bridge.onMessage("{\"type\":\"autofill\",\"enabled\":false}");
    idle(0);
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, web(activity).getImportantForAutofill());
    bridge.onMessage("{\"type\":\"autofill\"}");
    idle(0);
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_AUTO, web(activity).getImportantForAutofill());
  }

  @Test
  public void thePageLearnsTheNotificationPermissionAndItsPromiseIsAnswered() {
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    MainActivity activity = accepted(null);
    client(activity).onPageFinished(web(activity), HOME);
    assertTrue(lastScript(activity).contains("NativeNotification.permission = 'granted';"));
    shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
    client(activity).onPageFinished(web(activity), HOME);
    assertTrue(lastScript(activity).contains("NativeNotification.permission = 'default';"));

    // Without the permission, a request-notifications message asks the system for it under request
    // code 31.
    new DaldavikBridge(activity).onMessage("{\"type\":\"request-notifications\"}");
    idle(0);
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertArrayEquals(new String[] {POST_NOTIFICATIONS}, asked);
    // The recorded permission state is set to agree with each result passed in, so either source
    // gives the same answer; each answer also resolves the page's pending promise.
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(31, asked, new int[] {PERMISSION_GRANTED});
    assertTrue(lastScript(activity).contains("Notification.permission = 'granted'; if (window.__daldavikPermResolve)"));
    shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(31, asked, new int[] {PERMISSION_DENIED});
    assertTrue(lastScript(activity).contains("Notification.permission = 'denied'; if (window.__daldavikPermResolve)"));
  }

  @Test
  public void launcherShortcutsOpenTheirPagesOfTheSite() throws Exception {
    // Accepting first means each shortcut launch below loads its page directly.
    accepted(null);
    String android = "http://schemas.android.com/apk/res/android";
    List<String> seen = new ArrayList<>();
    XmlResourceParser shortcuts = app.getResources().getXml(R.xml.shortcuts);
    // Walks the shortcuts XML and records, in document order, each shortcut's short label followed
    // by the URL its intent loads once launched.
    for (int e = shortcuts.next(); e != XmlPullParser.END_DOCUMENT; e = shortcuts.next()) {
      if (e != XmlPullParser.START_TAG) continue;
      if ("shortcut".equals(shortcuts.getName())) {
        seen.add(app.getString(shortcuts.getAttributeResourceValue(android, "shortcutShortLabel", 0)));
      } else if ("intent".equals(shortcuts.getName())) {
        String data = shortcuts.getAttributeValue(android, "data");
        Intent intent = new Intent(shortcuts.getAttributeValue(android, "action"), Uri.parse(data))
            .setClassName(shortcuts.getAttributeValue(android, "targetPackage"),
                shortcuts.getAttributeValue(android, "targetClass"));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        seen.add(loaded(launch(intent)));
      }
    }
    // Two shortcuts: Cart opens the cart, and Orders opens the account page.
    assertEquals(Arrays.asList("Cart", CART, "Orders", "https://daldavik.com/account"), seen);
  }
}
