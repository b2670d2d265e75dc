/*
 * Builds a launch intent from the url system property and starts MainActivity through
 * MainActivityTest's helpers. It then prints what a user would see: the disclosure's title,
 * message and button labels, and after Continue is tapped, the URL the WebView last loaded.
 */
package com.daldavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: launches MainActivity as the launcher would (with
 * -Durl=... as the launch intent's data), prints the disclosure, taps Continue and prints the URL
 * that the WebView loads. Its name keeps it out of the plain test run:
 * mvn -q test -Dtest=AppStart [-Durl=https://daldavik.com/cart]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() {
    String url = System.getProperty("url");
    // With no url property this is a plain launcher start; otherwise the URL comes in as the VIEW
    // intent's data, the way a tapped link delivers it.
    Intent launch = url == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    MainActivity activity = MainActivityTest.launch(launch.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
    AlertDialog dialog = MainActivityTest.dialog();
    // Null means no dialog was shown, and the printout then goes straight to the loaded URL.
    if (dialog != null) {
      System.out.println("Dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
      System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
      System.out.println("Buttons: [" + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText() + "] ["
          + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
      System.out.println("Tapping Continue");
      MainActivityTest.tap(DialogInterface.BUTTON_POSITIVE);
    }
    System.out.println("WebView loads: " + shadowOf(MainActivityTest.web(activity)).getLastLoadedUrl());
  }
}
