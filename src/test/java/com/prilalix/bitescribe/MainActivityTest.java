/*
 * Drives MainActivity through Robolectric: each test starts from a fully set-up activity and
 * reaches its WebView through the content frame. Page-side calls go through bridge(), which
 * invokes the DXAndroid JavaScript interface by reflection and then drains the main looper so
 * posted work finishes before any assertion. The clients the activity installs are taken from
 * ShadowWebView and called directly, with Recorder and request() standing in for a WebView and a
 * navigation. Printing is captured by the RecordingPrintManager shadow registered in @Config.
 */
package com.prilalix.bitescribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The activity's jobs: launch, links, bridge, exports, print, help, location, back and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingPrintManager.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  @Before public void launch() {
    // setup() runs create, start and resume, so the page load, the bridge and both clients are in
    // place before each test.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = find(activity);
  }

  /** The WebView inside the frame that the activity sets as its content. */
  private static WebView find(MainActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    // The content view's first child is a frame, and the WebView is that frame's first child; a
    // change to that layout breaks every test here.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  private ShadowWebView shadow() { return shadowOf(web); }

  /** Calls a method of the DXAndroid object the activity hands to the page. */
  private void bridge(String method, Object... args) throws Exception {
    Object b = shadow().getJavascriptInterface("DXAndroid");
    // Matches by name only and invokes each public method so named, so the arguments must fit its
    // parameters exactly.
    for (Method m : b.getClass().getMethods())
      if (m.getName().equals(method)) { m.setAccessible(true); m.invoke(b, args); }
    shadowOf(activity.getMainLooper()).idle();
  }

  /** A WebView that keeps every script the activity's clients evaluate in it. */
  private static final class Recorder extends WebView {
    final List<String> scripts = new ArrayList<>();
    Recorder(android.content.Context c) { super(c); }
    /**
     * Never calls super, so nothing runs and the callback is never invoked; only the script text
     * is kept, in order.
     */
    @Override public void evaluateJavascript(String s, ValueCallback<String> cb) { scripts.add(s); }
  }

  private static WebResourceRequest request(String url) {
    // Only the URL varies; every request is a main-frame GET with a gesture and no headers.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test public void launchLoadsTheStartPageLockedDownAndRestoresHistory() throws Exception {
    assertEquals("https://appassets.androidplatform.net/assets/web/index.html",
        shadow().getLastLoadedUrl());
    WebSettings s = web.getSettings();
    assertTrue(s.getJavaScriptEnabled());
    assertTrue(s.getDomStorageEnabled());
    assertFalse(s.getAllowFileAccess());
    assertFalse(s.getAllowContentAccess());
    assertFalse(s.supportZoom());

    View frame = (View) web.getParent();
    // System bar insets become frame padding: top 24 and bottom 48 come through, while left and
    // right are not checked.
    frame.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
    assertEquals(24, frame.getPaddingTop());
    assertEquals(48, frame.getPaddingBottom());

    // A history entry that differs from the start page, so the rebuilt activity's URL shows
    // whether state was restored.
    shadow().pushEntryToHistory(MainActivity.START + "#tides");
    Bundle saved = new Bundle();
    controller.pause().saveInstanceState(saved);
    // The second activity is set up from the saved bundle; its URL matching the pushed entry means
    // history came back and START was not loaded anew.
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
    assertEquals("restored, not reloaded", MainActivity.START + "#tides",
        find(again).getUrl());
  }

  @Test public void assetHostIsServedInsideAndOtherLinksOpenOutside() throws Exception {
    WebViewClient client = shadow().getWebViewClient();
    WebResourceResponse page = client.shouldInterceptRequest(web, request(MainActivity.START));
    assertNotNull(page);
    // The start page is served from the bundled assets; the help section's id confirms it is the
    // real index page.
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("id=\"helpBody\""));

    // false lets the WebView load a same-origin page itself; true for mailto means the activity
    // took the link and started an ACTION_VIEW intent.
    assertFalse(client.shouldOverrideUrlLoading(web, request(MainActivity.ORIGIN + "/assets/web/x.html")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:a@example.com")));
    Intent out = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("mailto:a@example.com", out.getDataString());

    // A link nothing can open is dropped, not a crash.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
  }

  @Test public void eachLoadRunsBridgeAtStartThenHelpAndAlertScripts() {
    assertNotNull(shadow().getJavascriptInterface("DXAndroid"));
    Recorder page = new Recorder(activity);
    WebViewClient client = shadow().getWebViewClient();
    // Page start evaluates one script, the shim that routes webkit.messageHandlers.dx and saveFile
    // to DXAndroid.
    client.onPageStarted(page, MainActivity.START, null);
    assertEquals(1, page.scripts.size());
    assertTrue(page.scripts.get(0).contains("webkit.messageHandlers.dx = { postMessage"));
    assertTrue(page.scripts.get(0).contains("DXAndroid.saveFile"));

    // Page finish adds two more, in order: the help text, then the alert script.
    client.onPageFinished(page, MainActivity.START);
    assertEquals(3, page.scripts.size());
    assertTrue(page.scripts.get(1).contains("Installing and updating"));
    assertTrue(page.scripts.get(2).contains("windowsFor(day)"));
  }

  @Test public void alertsFromThePageAreArmedAndAskForPermission() throws Exception {
    JSONArray items = new JSONArray().put(AlertsTest.item("dx1", 30)).put(AlertsTest.item("old", -30));
    // Of the two items only dx1 is in the future, so one alarm is armed; arming also requests
    // POST_NOTIFICATIONS.
    bridge("post", new JSONObject().put("type", "alerts").put("on", true).put("items", items).toString());
    AlarmManager am = activity.getSystemService(AlarmManager.class);
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    // An off message with no items still clears every armed alarm.
    bridge("post", "{\"type\":\"alerts\",\"on\":false}");
    assertEquals(0, shadowOf(am).getScheduledAlarms().size());
  }

  @Test public void savedFileIsWrittenSafelyAndOfferedThroughTheProvider() throws Exception {
    // FileProvider caches its roots statically, while each test has a new data folder.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();

    bridge("saveFile", "My tides.ics", "text/calendar", "BEGIN:VCALENDAR");
    // The space in the given name became an underscore, and the file lands under exports in the
    // cache folder.
    File f = new File(activity.getCacheDir(), "exports/My_tides.ics");
    assertEquals("BEGIN:VCALENDAR", new String(Files.readAllBytes(f.toPath()), "UTF-8"));

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.prilalix.bitescribe.files/exports/My_tides.ics", uri.toString());
    // Besides the share intent carrying EXTRA_STREAM, the chooser offers a view intent typed with
    // the given MIME type.
    Intent open = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("text/calendar", open.getType());
  }

  /** Robolectric has no print service; this records the job the app hands to PrintManager. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static, so it outlives a single test; the print test resets it before acting.
     */
    static String lastJob;
    @Implementation protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes p) {
      lastJob = name;
      // No print service exists here, so there is no job to return.
      return null;
    }
  }

  @Test public void windowPrintPrintsTheWebView() throws Exception {
    RecordingPrintManager.lastJob = null;
    bridge("post", "{\"type\":\"print\"}");
    // The job name the activity hands to PrintManager.
    assertEquals("BiteScribe", RecordingPrintManager.lastJob);
  }

  @Test public void locationPromptWaitsForThePermission() {
    final List<Boolean> answers = new ArrayList<>();
    GeolocationPermissions.Callback cb = (origin, allow, retain) -> answers.add(allow);
    shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt(MainActivity.ORIGIN, cb);
    // The callback is held back until the permission result arrives.
    assertTrue("asked first", answers.isEmpty());
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // The arrays are empty and only coarse location is granted, yet allow is expected true: the
    // grant state, not the arrays, decides the answer.
    activity.onRequestPermissionsResult(11, new String[0], new int[0]);
    assertEquals(Collections.singletonList(true), answers);

    shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt(MainActivity.ORIGIN, cb);
    // With a location permission now held, a second prompt is answered at once without a new
    // request.
    assertEquals(2, answers.size());
  }

  @Test public void backWalksHistoryAndLifecycleReachesTheWebView() {
    shadow().setCanGoBack(true);
    // With history to go back to, back calls goBack once and the activity stays open; without it
    // the activity finishes.
    activity.onBackPressed();
    assertEquals(1, shadow().getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadow().setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());

    controller.pause();
    assertTrue(shadow().wasOnPauseCalled());
    controller.resume();
    // Resuming evaluates a script in the page that mentions visibilitychange.
    assertTrue(shadow().getLastEvaluatedJavascript().contains("visibilitychange"));
    controller.pause().stop().destroy();
    // Destroying the activity destroys the WebView as well.
    assertTrue(shadow().wasDestroyCalled());
  }
}
