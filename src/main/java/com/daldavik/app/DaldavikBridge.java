/*
 * Parses a JSON message from the page and dispatches on its "type" field. Notify,
 * request-notifications and autofill run on the activity's UI thread, while watch hands the token
 * straight to OrderAlertService. Null, empty or unparseable input and unknown types are dropped
 * without error.
 */
package com.daldavik.app;

import org.json.JSONObject;

final class DaldavikBridge {
  private final MainActivity activity;

  DaldavikBridge(MainActivity activity) {
    this.activity = activity;
  }

  /** Handles a JSON message from the page. */
  void onMessage(String json) {
    if (json == null || json.isEmpty()) return;
    JSONObject message;
    try {
      message = new JSONObject(json);
    } catch (Exception ignored) {
      return;
    }

    String type = message.optString("type");
    if ("notify".equals(type)) {
      activity.runOnUiThread(() -> DaldavikNotifier.show(
          activity,
          message.optString("title"),
          message.optString("body"),
          message.optString("url")));
    } else if ("watch".equals(type)) {
      OrderAlertService.watch(activity, message.optString("token"));
    } else if ("request-notifications".equals(type)) {
      activity.runOnUiThread(activity::requestNotificationsFromPage);
    } else if ("autofill".equals(type)) {
      // A missing "enabled" defaults to true, and the activity takes the inverse, so autofill
      // stays not excluded.
      boolean enabled = message.optBoolean("enabled", true);
      activity.runOnUiThread(() -> activity.setPhoneAutofillExcluded(!enabled));
    }
  }
}
