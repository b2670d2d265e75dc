/*
 * Runs OrderAlertService end to end against a local event-stream server. Https connections to the
 * site's host are rerouted to that server, a bridge watch message starts the service, and frames
 * posted to the server reach the service's open stream. The server is restarted mid-test on a new
 * port so the service must reconnect. The test then checks which alerts exist, that the service
 * stops itself and that the watched token is forgotten.
 */
package com.daldavik.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.daldavik.stub.OrderStreamStub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class OrderAlertServiceTest {
  /**
   * Holds the server's current port, read on every rerouted connection so a restarted server is
   * still reached; its presence also marks the handler factory as installed, since the JVM accepts
   * that factory only once.
   */
  private static final String PORT = "daldavik.site.port";
  /**
   * 32 lowercase hex characters; the test sends a copy with its last character made 'g', which is
   * refused, and an uppercase copy, which is stored in lowercase.
   */
  private static final String TOKEN = "0123456789abcdef0123456789abcdef";
  private static OrderStreamStub site;
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Starts the stub site. The app's https connections to the site's host then reach it on loopback
   * through Android's own HTTP stack, whose disconnect aborts a read blocked on another thread as
   * on a device (the JDK's waits for that read).
   */
  private static void startSite() throws IOException {
    if (System.getProperty(PORT) == null) {
      // Returning null for other protocols leaves them to the JDK's own handlers; getFile keeps
      // the path and query, so only host, port and scheme change.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
          if (!"daldavik.com".equals(url.getHost())) throw new IOException("tests stay on this machine");
          return new URL(null, "http://127.0.0.1:" + Integer.getInteger(PORT) + url.getFile(),
              new com.android.okhttp.HttpHandler()).openConnection();
        }
      });
    }
    site = new OrderStreamStub(0);
    System.setProperty(PORT, String.valueOf(site.port()));
  }

  /** Posts one frame to the token's stream, again until the app's connection is there to take it. */
  private static void post(String stream, String frame) throws Exception {
    for (int tries = 0; tries < 100; tries++) {
      HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + site.port()
          + "/api/store-order-" + stream + "?token=" + TOKEN).openConnection();
      post.setDoOutput(true);
      post.getOutputStream().write(frame.getBytes(UTF_8));
      // The server answers with how many streams it reached; "0" means the app's connection is not
      // open yet, so this retries up to 100 times, 100 ms apart.
      if (!"0".equals(new String(post.getInputStream().readAllBytes(), UTF_8))) return;
      Thread.sleep(100);
    }
    fail("the app never opened its " + stream + " stream");
  }

  private List<Notification> alerts(int atLeast) throws InterruptedException {
    List<Notification> alerts = List.of();
    // Polls up to 100 times, 50 ms apart, until enough alerts exist, counting only notifications
    // on DaldavikNotifier's channel.
    for (int tries = 0; tries < 100 && alerts.size() < atLeast; tries++) {
      Thread.sleep(50);
      alerts = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
          .filter(n -> DaldavikNotifier.CHANNEL_ID.equals(n.getChannelId()))
          .collect(Collectors.toList());
    }
    return alerts;
  }

  @Test
  public void aWatchedOrderAlertsOncePerActionAcrossLostStreamsUntilDelivered() throws Exception {
    startSite();
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    DaldavikBridge bridge = new DaldavikBridge(MainActivityTest.accepted(null));
    bridge.onMessage("{\"type\":\"watch\",\"token\":\"" + TOKEN.substring(1) + "g\"}");
    assertNull(shadowOf(app).getNextStartedService());
    bridge.onMessage("{\"type\":\"watch\",\"token\":\"" + TOKEN.toUpperCase(Locale.ROOT) + "\"}");
    assertEquals(Set.of(TOKEN), app.getSharedPreferences("daldavik_orders", 0).getStringSet("tokens", null));

    // The service is built from the intent that the valid watch started, and given one start
    // command.
    ServiceController<OrderAlertService> controller = Robolectric
        .buildService(OrderAlertService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    ShadowService service = shadowOf(controller.get());
    assertEquals("Watching your order",
        service.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

    post("live", "{\"action\":\"accepted\",\"title\":\"Order accepted\",\"body\":\"The shop has it\"}");
    assertEquals(1, alerts(1).size());
    // Stopping and restarting drops the service's stream; the next frames go to the delivered
    // stream on the new port, which post waits for.
    site.stop();
    startSite();
    post("delivered", "{\"action\":\"accepted\",\"title\":\"Order accepted\",\"body\":\"Again\"}");
    post("delivered", "{\"action\":\"moving\",\"title\":\"On its way\",\"body\":\"Near you\"}");
    post("delivered", "{broken");
    post("delivered", "{\"action\":\"delivered\",\"title\":\"Delivered\",\"body\":\"Enjoy\"}");

    List<Notification> alerts = alerts(2);
    // The repeated accepted action and the broken frame add no alert; exactly these two titles
    // remain, sorted so their order does not matter.
    assertEquals(List.of("Delivered", "Order accepted"), alerts.stream()
        .map(n -> n.extras.getString(Notification.EXTRA_TITLE)).sorted().collect(Collectors.toList()));
    // After the delivered event the service stops itself, within 5 s here, and the watched token
    // is removed from storage.
    for (int tries = 0; tries < 100 && !service.isStoppedBySelf(); tries++) Thread.sleep(50);
    assertTrue(service.isStoppedBySelf());
    assertEquals(Set.of(), app.getSharedPreferences("daldavik_orders", 0).getStringSet("tokens", null));
    Intent tap = shadowOf(alerts.get(0).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("https://daldavik.com/account", tap.getStringExtra(MainActivity.EXTRA_OPEN_URL));
    controller.destroy();
    site.stop();
  }
}
