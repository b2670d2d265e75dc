/*
 * Sets up the app's two notification channels and posts order alerts that reopen MainActivity at a
 * URL. show calls ensureChannel first, so CHANNEL_ID exists before the builder uses it.
 * OrderAlertService also calls ensureChannel to get its quiet listening channel.
 */
package com.daldavik.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public final class DaldavikNotifier {
  public static final String CHANNEL_ID = "daldavik_order_alerts";
  /**
   * Android reads this as alternating off/on milliseconds: no delay, then four 420 ms buzzes
   * separated by 140 ms pauses.
   */
  private static final long[] VIBRATION = new long[] {0, 420, 140, 420, 140, 420, 140, 420};

  private DaldavikNotifier() {
  }

  public static void ensureChannel(Context context) {
    // Channels exist only from API 26. On older versions the builder's priority, vibrate and
    // default-sound settings take their place.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }

    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "DaldaVik order alerts",
        NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Order and delivery updates from DaldaVik");
    channel.enableVibration(true);
    channel.setVibrationPattern(VIBRATION);
    channel.setSound(
        Settings.System.DEFAULT_NOTIFICATION_URI,
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    // Creating a channel whose ID already exists is allowed, so repeated calls are cheap. The
    // sound and vibration set here take effect only when the channel is first created.
    manager.createNotificationChannel(channel);

    NotificationChannel listening = new NotificationChannel(
        OrderAlertService.LISTENING_CHANNEL,
        "Order watching",
        NotificationManager.IMPORTANCE_LOW);
    listening.setDescription("Keeps DaldaVik order alerts running while the app is closed");
    listening.setSound(null, null);
    listening.enableVibration(false);
    manager.createNotificationChannel(listening);
  }

  public static void show(Context context, String title, String body, String targetUrl) {
    ensureChannel(context);

    // On API 33 and above, without the POST_NOTIFICATIONS grant the alert is dropped silently.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    String safeTitle = title == null || title.trim().isEmpty() ? "DaldaVik" : title.trim();
    String safeBody = body == null ? "" : body.trim();
    // A missing URL, or one DaldavikUrls rejects, falls back to the site root, so the tap target
    // always stays on the accepted hosts.
    String safeUrl = DaldavikUrls.isTrusted(targetUrl) ? targetUrl : "https://daldavik.com/";

    Intent open = new Intent(context, MainActivity.class);
    open.putExtra(MainActivity.EXTRA_OPEN_URL, safeUrl);
    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task instead of
    // stacking a new one.
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The mask keeps the low 31 bits of the clock, so the value is never negative. It serves as
    // both request code and notification id, so alerts posted in different milliseconds get
    // separate notifications and separate PendingIntents. FLAG_UPDATE_CURRENT would otherwise
    // overwrite an earlier alert's URL. Two alerts posted in the same millisecond share an id, and
    // the second replaces the first.
    int requestCode = (int) (System.currentTimeMillis() & 0x7fffffffL);
    PendingIntent pending = PendingIntent.getActivity(
        context,
        requestCode,
        open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // The branded logo as the notification's large icon; the small
    // glyph (ic_stat_daldavik) still shows in the status bar.
    Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.daldavik_logo);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_daldavik)
        .setLargeIcon(logo)
        .setContentTitle(safeTitle)
        .setContentText(safeBody)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setVibrate(VIBRATION)
        .setDefaults(NotificationCompat.DEFAULT_SOUND)
        .setContentIntent(pending);

    // Reusing requestCode as the id ties this notification to its own PendingIntent.
    NotificationManagerCompat.from(context).notify(requestCode, builder.build());
  }
}
