/*
 * A foreground service that keeps order tokens in SharedPreferences. For each token it holds two
 * server-sent-event streams, live and delivered, open on a worker pool, and turns their data
 * frames into alerts through DaldavikNotifier. watch saves a token and starts the service, and
 * onStartCommand follows every saved token. A delivered or cancelled action forgets its token, and
 * the service stops once none remain. TOKEN_LOCK guards every read-modify-write of the saved set,
 * and each stream keeps running only while its token is still in that set.
 */
package com.daldavik.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class OrderAlertService extends Service {
  public static final String LISTENING_CHANNEL = "daldavik_order_watch";
  private static final String PREFS = "daldavik_orders";
  private static final String TOKENS = "tokens";
  /**
   * Used both as the foreground notification id and as the request code of its PendingIntent.
   */
  private static final int ONGOING_ID = 42;
  /**
   * Static, so the static watch and the running instance serialize on the same lock.
   */
  private static final Object TOKEN_LOCK = new Object();

  /**
   * Tokens whose streams are already scheduled. When onStartCommand runs again, add returns false
   * and no duplicate streams start.
   */
  private final Set<String> active = ConcurrentHashMap.newKeySet();
  /**
   * Last alerted action per token, shared by both streams, so the same action arriving on each
   * raises one alert.
   */
  private final ConcurrentHashMap<String, String> lastAction = new ConcurrentHashMap<>();
  /**
   * Open connections per token. Disconnecting them from another thread makes a blocked readLine
   * throw, which ends the stream.
   */
  private final ConcurrentHashMap<String, Set<HttpURLConnection>> connections = new ConcurrentHashMap<>();
  private ExecutorService workers;
  private volatile boolean running;

  public static void watch(Context context, String token) {
    // The regex accepts exactly 32 hex characters in either case. The token is lowercased before
    // saving, which the case-sensitive check in followToken needs.
    if (token == null || !token.matches("(?i)[a-f0-9]{32}")) return;
    synchronized (TOKEN_LOCK) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
      Set<String> saved = new HashSet<>(prefs.getStringSet(TOKENS, new HashSet<>()));
      saved.add(token.toLowerCase(Locale.ROOT));
      prefs.edit().putStringSet(TOKENS, saved).commit();
    }
    // If the service is already running, this only delivers another onStartCommand, which picks up
    // the new token.
    ContextCompat.startForegroundService(context, new Intent(context, OrderAlertService.class));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    DaldavikNotifier.ensureChannel(this);
    workers = Executors.newCachedThreadPool();
    running = true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Set again here because stopWatching may have cleared it on this same instance before a new
    // start arrived.
    running = true;
    Notification notice = listeningNotification();
    // startForeground is called even when the service then stops at once, since a
    // startForegroundService start requires it. API 34 and above also needs a service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(ONGOING_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(ONGOING_ID, notice);
    }

    Set<String> tokens = copyTokens();
    if (tokens.isEmpty()) {
      stopWatching();
      // With nothing to watch, NOT_STICKY keeps the system from recreating the service.
      return START_NOT_STICKY;
    }

    for (String token : tokens) followToken(token);
    // STICKY lets the system recreate the service, possibly with a null intent. That is fine
    // because the tokens are read back from preferences, not from the intent.
    return START_STICKY;
  }

  private void followToken(String token) {
    if (token == null || !token.matches("[a-f0-9]{32}") || !active.add(token)) return;
    // One count per stream. The stream that takes it to zero does the token's cleanup.
    AtomicInteger liveStreams = new AtomicInteger(2);

    workers.execute(() -> follow(
        token,
        "https://daldavik.com/api/store-order-live?token=" + token,
        liveStreams));
    workers.execute(() -> follow(
        token,
        "https://daldavik.com/api/store-order-delivered?token=" + token,
        liveStreams));
  }

  private void follow(String token, String endpoint, AtomicInteger liveStreams) {
    int failures = 0;
    try {
      while (running && stillWatching(token)) {
        boolean timedOut = false;
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) new URL(endpoint).openConnection();
          connection.setConnectTimeout(15_000);
          // A read timeout fires when no line arrives for two minutes. It is caught below as a
          // quick reconnect, not a failure.
          connection.setReadTimeout(120_000);
          connection.setRequestProperty("Accept", "text/event-stream");
          connection.setRequestProperty("Cache-Control", "no-cache");
          connections.computeIfAbsent(token, ignored -> ConcurrentHashMap.newKeySet()).add(connection);

          try (BufferedReader reader = new BufferedReader(
              new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // These checks are repeated before each line, so a forgotten token or a stopped
            // service ends the read loop.
            while (running && stillWatching(token) && (line = reader.readLine()) != null) {
              if (line.startsWith("data:")) {
                handle(token, line.substring(5).trim());
              }
            }
          }
          // A stream that ends cleanly resets the backoff.
          failures = 0;
        } catch (SocketTimeoutException expected) {
          // A timeout reconnects at the short fixed interval instead of
          // counting as a failure.
          timedOut = true;
        } catch (Exception ignored) {
          failures++;
        } finally {
          if (connection != null) {
            Set<HttpURLConnection> current = connections.get(token);
            if (current != null) current.remove(connection);
            connection.disconnect();
          }
        }
        if (!running || !stillWatching(token)) break;
        try {
          // For example, a timeout waits 250 ms. A clean end or one failure waits 2 s, since
          // max(1, 0) is 1. Five failures wait 10 s, and fifteen or more are capped at 30 s.
          long delay = timedOut ? 250L : Math.min(30_000L, Math.max(1, failures) * 2_000L);
          Thread.sleep(delay);
        } catch (InterruptedException interrupted) {
          // shutdownNow in onDestroy interrupts sleeping workers. The flag is restored and the
          // loop exits.
          Thread.currentThread().interrupt();
          break;
        }
      }
    } finally {
      // Only the last finished stream for this order may retire its token. The
      // live and delivered streams otherwise race each other's bookkeeping.
      if (liveStreams.decrementAndGet() == 0) {
        active.remove(token);
        // Cleared only now, so the other stream's copy of a terminal action raises no second alert.
        lastAction.remove(token);
        disconnectToken(token);
        // A token saved after the final stream's last check but before this
        // cleanup would otherwise remain in SharedPreferences but never be
        // watched again until the process restarts.
        if (running && stillWatching(token)) followToken(token);
      }
    }
  }

  private void handle(String token, String payload) {
    try {
      JSONObject event = new JSONObject(payload);
      String action = event.optString("action");
      // "moving" updates raise no alert.
      if (action.isEmpty() || "moving".equals(action)) return;
      // The defaults apply only when a key is absent. An empty string stays empty, which the next
      // check covers.
      String title = event.optString("title", "DaldaVik");
      String body = event.optString("body", "You have an order update.");
      if (title.trim().isEmpty() && body.trim().isEmpty()) return;

      synchronized (TOKEN_LOCK) {
        // Check and set happen together under the lock, so two streams cannot both pass. Only a
        // repeat of the immediately previous action is suppressed.
        if (action.equals(lastAction.get(token))) return;
        lastAction.put(token, action);
      }

      DaldavikNotifier.show(this, title, body, "https://daldavik.com/account");
      // Terminal actions end the watch, which also ends both streams at their next check.
      if ("delivered".equals(action) || "cancelled".equals(action)) {
        forget(token);
      }
    } catch (Exception ignored) {
      // Ignore malformed frames or keepalives.
    }
  }

  private boolean stillWatching(String token) {
    synchronized (TOKEN_LOCK) {
      // Reads preferences on every call, so a token removed by forget is seen at the next loop
      // check.
      return copyTokens().contains(token);
    }
  }

  private void forget(String token) {
    boolean emptyNow;
    synchronized (TOKEN_LOCK) {
      SharedPreferences prefs = prefs();
      Set<String> saved = new HashSet<>(prefs.getStringSet(TOKENS, new HashSet<>()));
      saved.remove(token);
      // Commit while holding the lock. A concurrent watch(A) can therefore
      // not read via getStringSet before this write and commit afterward,
      // which would resurrect token A forever.
      prefs.edit().putStringSet(TOKENS, saved).commit();
      emptyNow = saved.isEmpty();
    }
    // Runs outside the lock, since disconnecting the sockets needs none of the token bookkeeping.
    disconnectToken(token);
    if (emptyNow) {
      stopWatching();
    }
  }

  private void stopWatching() {
    synchronized (TOKEN_LOCK) {
      // Checked again under the lock: a token that watch saved after the caller's check keeps the
      // service, and one saved after this stop starts it again.
      if (!copyTokens().isEmpty()) return;
      running = false;
      disconnectAll();
      // Removes the ongoing listening notification along with the foreground state.
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
  }

  private void disconnectToken(String token) {
    // Removing the set first means that a connection registered afterwards starts a fresh set.
    Set<HttpURLConnection> current = connections.remove(token);
    if (current == null) return;
    for (HttpURLConnection connection : current) connection.disconnect();
  }

  private void disconnectAll() {
    // Iterates over a copy, because disconnectToken removes keys from the map.
    for (String token : new HashSet<>(connections.keySet())) disconnectToken(token);
  }

  private Set<String> copyTokens() {
    // A copy, because the set returned by getStringSet must not be modified.
    return new HashSet<>(prefs().getStringSet(TOKENS, new HashSet<>()));
  }

  private SharedPreferences prefs() {
    return getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  private Notification listeningNotification() {
    Intent open = new Intent(this, MainActivity.class);
    open.putExtra(MainActivity.EXTRA_OPEN_URL, "https://daldavik.com/account");
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(
        this,
        ONGOING_ID,
        open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Posted on the silent low-importance channel, and set to alert only once, so restarts do not
    // chime again.
    return new NotificationCompat.Builder(this, LISTENING_CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_daldavik)
        .setContentTitle("DaldaVik")
        .setContentText("Watching your order")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_STATUS)
        .setContentIntent(pending)
        .build();
  }

  @Override
  public void onDestroy() {
    running = false;
    disconnectAll();
    if (workers != null) workers.shutdownNow();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Start-only service; binding is not supported.
    return null;
  }
}
