package com.daldavik.app;

import android.net.Uri;

final class DaldavikUrls {
  private DaldavikUrls() {
  }

  static boolean isTrusted(String value) {
    if (value == null || value.isEmpty()) return false;
    return isTrusted(Uri.parse(value));
  }

  static boolean isTrusted(Uri uri) {
    if (uri == null) return false;
    if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
    String userInfo = uri.getUserInfo();
    if (userInfo != null && !userInfo.isEmpty()) return false;
    int port = uri.getPort();
    // getPort returns -1 when the URL names no port.
    if (port != -1 && port != 443) return false;
    String host = uri.getHost();
    return "daldavik.com".equalsIgnoreCase(host) || "www.daldavik.com".equalsIgnoreCase(host);
  }
}
