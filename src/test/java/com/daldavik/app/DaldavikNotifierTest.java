/*
 * Calls DaldavikNotifier.show twice, before and after POST_NOTIFICATIONS is granted, and inspects
 * what Robolectric's notification manager recorded and where the alert's tap leads.
 */
package com.daldavik.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaldavikNotifierTest {
  @Test
  public void anAlertNeedsThePermissionAndOpensMainActivityAtATrustedTarget() {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // Without the permission the channel is still created, but nothing is posted.
    DaldavikNotifier.show(app, "Order ready", "Come in", MainActivityTest.CART);
    assertNotNull(manager.getNotificationChannel(DaldavikNotifier.CHANNEL_ID));
    assertEquals(0, shadowOf(manager).getAllNotifications().size());

    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    // A blank title and a host that only starts with the site's name: the alert falls back to the
    // app name, and its tap lands on HOME instead of the given URL.
    DaldavikNotifier.show(app, "  ", "Come in", "https://daldavik.com.evil.example/");
    Notification alert = shadowOf(manager).getAllNotifications().get(0);
    assertEquals(app.getString(R.string.app_name), alert.extras.getString(Notification.EXTRA_TITLE));
    // getSavedIntent returns the intent that the PendingIntent wraps.
    Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals(MainActivityTest.HOME, MainActivityTest.loaded(MainActivityTest.accepted(tap)));
  }
}
