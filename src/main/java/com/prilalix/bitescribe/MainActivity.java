/*
 * Hosts the app's web page in a single WebView served from the APK's assets and connects it to
 * native features. Requests for the asset host go to WebViewAssetLoader, every other link opens
 * outside the app, and the injected BRIDGE_JS makes the page's iOS-style message channel,
 * window.print and data: downloads call the Bridge object. After each load, scripts trim the Help
 * text and start computing alerts in the page, which come back through Bridge.post to
 * Alerts.schedule. Geolocation prompts from the page wait for the runtime permission result.
 */
package com.prilalix.bitescribe;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** One WebView; the whole app is served from the APK's assets under the
 *  appassets.androidplatform.net https origin. */
public class MainActivity extends Activity {

  static final String HOST = "appassets.androidplatform.net";
  static final String ORIGIN = "https://" + HOST;
  /**
   * The /assets/ prefix is the path handler's, so this URL serves web/index.html from the APK
   * assets.
   */
  static final String START = ORIGIN + "/assets/web/index.html";

  private WebView web;
  private WebViewAssetLoader assets;
  /**
   * When false, onPageStarted injects the bridge script on every load instead.
   */
  private boolean startScriptAtDocumentStart;
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;
  private static final int REQ_LOCATION = 11;
  private static final int REQ_NOTIFY = 12;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    Alerts.createChannel(this); // before anything can post

    web = new WebView(this);
    web.setBackgroundColor(0xFF140405);

    // The WebView sits inside a frame; window insets are applied as padding on the frame.
    FrameLayout frame = new FrameLayout(this);
    frame.setBackgroundColor(0xFF0B0B0D);
    frame.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(frame);

    // Pad the frame for system bars, display cutout and keyboard.
    final boolean androidR = Build.VERSION.SDK_INT >= 30;
    // On API 30 and later the insets include the keyboard, so the page ends above it; older
    // releases use system window insets. Returning consumed insets stops them from being applied
    // again inside the frame.
    frame.setOnApplyWindowInsetsListener((v, insets) -> {
      if (androidR) {
        Insets i = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(i.left, i.top, i.right, i.bottom);
        return WindowInsets.CONSUMED;
      }
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });

    WebSettings ws = web.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setDatabaseEnabled(true);
    ws.setGeolocationEnabled(true);
    ws.setMediaPlaybackRequiresUserGesture(false);
    // Ignore the system font scale and disable zoom: the page sizes itself.
    ws.setTextZoom(100);
    ws.setAllowFileAccess(false);          // nothing may read the file system
    ws.setAllowContentAccess(false);
    ws.setSupportZoom(false);

    assets = new WebViewAssetLoader.Builder()
        .setDomain(HOST)
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();

    // Methods of this object run on a WebView background thread. BRIDGE_JS stubs out service
    // worker registration and catches clicks on data: links with a download attribute in the
    // capture phase, cancelling navigation: for data:text/calendar;charset=utf-8,... the mime
    // becomes text/calendar and the body is URL-decoded, while a ;base64 body is decoded to its
    // bytes and read as UTF-8 before saveFile.
    web.addJavascriptInterface(new Bridge(), "DXAndroid");

    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // Run the bridge script before the page's own scripts.
      WebViewCompat.addDocumentStartJavaScript(web, BRIDGE_JS, Collections.singleton(ORIGIN));
      startScriptAtDocumentStart = true;
    }

    // Help cleanup in onPageFinished removes each h4 listed in drop together with every following
    // sibling up to the next H1 to H4 heading.
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        // Returns null for paths outside /assets/, leaving the WebView to load them normally.
        return assets.shouldInterceptRequest(req.getUrl());
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        // getHost is null for URIs such as mailto: or tel:, so they fail this test and open
        // outside like any other host.
        if (HOST.equals(u.getHost())) return false; // our assets, load normally
        // Every other link leaves the app.
        openOutside(u);
        return true;
      }

      // The __dxAndroid guard inside the script makes a repeat injection into the same document do
      // nothing.
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Fallback path when document-start injection is unavailable.
        if (!startScriptAtDocumentStart) view.evaluateJavascript(BRIDGE_JS, null);
      }

      // Both scripts mark the document (__dxClean, __dxAlerts) so a second call on one page does
      // nothing. Each window with at least cfg.alertStars stars yields an item cfg.alertLead
      // minutes before its start w.a, sent in seconds: a 06:00 window with lead 30 gives 05:30.
      // The id comes from w.a, so a recomputed window keeps its notification id. A list equal to
      // the last one sent is dropped; switching alerts off sends an empty list, which cancels the
      // native alarms; soon() restarts a single timer so a burst of clicks posts once.
      @Override public void onPageFinished(WebView view, String url) {
        // Strip the "Installing and updating" section and the saved-copy sentence from the
        // Help text; they describe the web version.
        view.evaluateJavascript("(function(){\n" +
            "  var body = document.getElementById('helpBody'); if (!body || body.__dxClean) return; body.__dxClean = true;\n" +
            "  var drop = ['Installing and updating'];\n" +
            "  var hs = body.querySelectorAll('h4');\n" +
            "  for (var i = 0; i < hs.length; i++) {\n" +
            "    if (drop.indexOf(hs[i].textContent.trim()) < 0) continue;\n" +
            "    var n = hs[i].nextElementSibling;\n" +
            "    while (n && !/^H[1-4]$/.test(n.tagName)) { var nx = n.nextElementSibling; n.remove(); n = nx; }\n" +
            "    hs[i].remove();\n" +
            "  }\n" +
            "  body.innerHTML = body.innerHTML.split('The app keeps a saved copy, so it opens without internet and shows the last tides it loaded. ').join('');\n" +
            "})();\n", null);

        // Compute the alerts for the next three days in the page and post them to the native
        // side whenever they change: shortly after load, after changes and clicks, when the
        // page becomes visible, and every 15 minutes.
        view.evaluateJavascript("(function(){\n" +
            "  if (window.__dxAlerts) return; window.__dxAlerts = true;\n" +
            "  if (!window.webkit || !webkit.messageHandlers || !webkit.messageHandlers.dx) return;\n" +
            "  if (typeof windowsFor !== 'function' || typeof cfg === 'undefined') return;\n" +
            "  var t = null, last = '';\n" +
            "  function star(n){ return '\u2605\u2605\u2605'.slice(0, n); }\n" +
            "  function hm(d){ try { return typeof hmt === 'function' ? hmt(d) : d.toLocaleTimeString([], { hour: 'numeric', minute: '2-digit' }); } catch(e) { return ''; } }\n" +
            "  function sched(){\n" +
            "    try {\n" +
            "      var items = [], now = new Date();\n" +
            "      if (cfg.alertOn) for (var k = 0; k < 3; k++) {\n" +
            "        var day = new Date(now.getTime() + k * 864e5), ws = windowsFor(day) || [];\n" +
            "        for (var i = 0; i < ws.length; i++) {\n" +
            "          var w = ws[i]; if (w.stars < +cfg.alertStars) continue;\n" +
            "          var at = new Date(w.a.getTime() - (+cfg.alertLead) * 60000); if (at <= now) continue;\n" +
            "          items.push({ at: at.getTime() / 1000, id: 'dx' + w.a.getTime(),\n" +
            "            title: star(w.stars) + ' ' + String(w.l).toUpperCase() + ' in ' + (+cfg.alertLead) + ' min',\n" +
            "            body: hm(w.a) + '\u2013' + hm(w.b) + '  \u00b7  ' + (cfg.name || '') });\n" +
            "        }\n" +
            "      }\n" +
            "      var key = JSON.stringify([!!cfg.alertOn, items]); if (key === last) return; last = key;\n" +
            "      webkit.messageHandlers.dx.postMessage({ type: 'alerts', on: !!cfg.alertOn, items: items.slice(0, 60) });\n" +
            "    } catch(e) {}\n" +
            "  }\n" +
            "  function soon(ms){ clearTimeout(t); t = setTimeout(sched, ms); }\n" +
            "  setTimeout(sched, 4000); setTimeout(sched, 20000); setInterval(sched, 15 * 60000);\n" +
            "  document.addEventListener('change', function(){ soon(1200); }, true);\n" +
            "  document.addEventListener('click', function(){ soon(2500); }, true);\n" +
            "  document.addEventListener('visibilitychange', function(){ if (!document.hidden) soon(3000); });\n" +
            "  var subs = document.querySelectorAll('.sub');\n" +
            "  for (var j = 0; j < subs.length; j++) if (/Alerts pop up while the app is open/.test(subs[j].textContent))\n" +
            "    subs[j].textContent = 'Alerts arrive as notifications, even when the app is closed.';\n" +
            "})();\n", null);
      }
    });

    // If either location permission is already held, the origin is allowed for this prompt without
    // being retained (third argument false).
    web.setWebChromeClient(new WebChromeClient() {
      // The page asks for the device location; grant it once the app has the permission.
      @Override public void onGeolocationPermissionsShowPrompt(String origin,
                                                               GeolocationPermissions.Callback cb) {
        if (hasLocation()) { cb.invoke(origin, true, false); return; }
        // The callback waits for onRequestPermissionsResult; asking for both permissions lets the
        // user grant either approximate or precise location.
        geoOrigin = origin; geoCallback = cb;
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
      }
    });

    // restoreState returns null when nothing could be restored, so only a successful restore skips
    // loading START.
    if (saved != null && web.restoreState(saved) != null) return;
    web.loadUrl(START);
  }

  private boolean hasLocation() {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
    super.onRequestPermissionsResult(code, p, r);
    // Answers the waiting prompt with whatever was granted and drops it so it is invoked once. The
    // REQ_NOTIFY result needs nothing here because AlertReceiver checks the permission as each
    // alarm fires.
    if (code == REQ_LOCATION && geoCallback != null) {
      geoCallback.invoke(geoOrigin, hasLocation(), false);
      geoCallback = null;
    }
  }

  private void openOutside(Uri u) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (ActivityNotFoundException ignored) {}
  }

  /**
   * Back walks the WebView history first; only at its start does the activity handle it as usual.
   */
  @Override public void onBackPressed() {
    if (web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  /**
   * The synthetic event reaches the alert script's visibilitychange listener, which recomputes
   * alerts 3 s later when the document is not hidden.
   */
  @Override protected void onResume() {
    super.onResume();
    web.onResume();
    // Let the page react as if it became visible again.
    web.evaluateJavascript("try{document.dispatchEvent(new Event('visibilitychange'))}catch(e){};0", null);
  }
  @Override protected void onPause() { web.onPause(); super.onPause(); }
  /**
   * Stores the WebView history that restoreState reads back in onCreate.
   */
  @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
  @Override protected void onDestroy() {
    // web is set to null so a print request still queued on the UI thread finds no WebView and
    // does nothing.
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }

  /** The channel from the page to the native shell: messages (alerts, print) and file saves. */
  final class Bridge {
    /**
     * Because this runs off the UI thread, permission dialogs and printing are posted with
     * runOnUiThread; Alerts.schedule is synchronized. Malformed JSON and unknown types are
     * ignored.
     */
    @JavascriptInterface public void post(String json) {
      try {
        JSONObject m = new JSONObject(json);
        switch (m.optString("type")) {
          case "alerts": {
            boolean on = m.optBoolean("on", false);
            JSONArray items = m.optJSONArray("items");
            // Alarms are armed even while this request is pending; AlertReceiver drops an alert
            // whose permission is still missing when it fires.
            if (on && Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                   != PackageManager.PERMISSION_GRANTED) {
              // Alerts switched on without notification permission: ask for it.
              runOnUiThread(() -> requestPermissions(
                  new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY));
            }
            // A message without items is treated as an empty list, which cancels any armed alarms.
            Alerts.schedule(MainActivity.this, on,
                items == null ? new JSONArray() : items);
            break;
          }
          case "print":
            // window.print from the page goes through PrintManager.
            runOnUiThread(() -> {
              PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
              if (pm != null && web != null)
                pm.print("BiteScribe", web.createPrintDocumentAdapter("BiteScribe"), null);
            });
            break;
        }
      } catch (Exception ignored) {}
    }

    /**
     * Writes the text as UTF-8 into cache/exports, then offers it through a chooser with a
     * readable FileProvider URI. Characters other than letters, digits, dot, underscore and hyphen
     * become underscores, so My tides.ics is saved as My_tides.ics; a null or empty name gives
     * bitescribe.txt, and a later save with the same name overwrites the file. Any failure,
     * including null text, ends silently in the outer catch.
     */
    @JavascriptInterface public void saveFile(String name, String mime, String text) {
      try {
        File dir = new File(getCacheDir(), "exports");
        dir.mkdirs();
        String want = name != null && !name.isEmpty()
            ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "bitescribe.txt";
        File f = new File(dir, want);
        try (FileOutputStream o = new FileOutputStream(f)) {
          o.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // getUriForFile throws if the file lies outside the paths this authority exposes, and the
        // save is then dropped.
        Uri uri = FileProvider.getUriForFile(MainActivity.this,
            getPackageName() + ".files", f);
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";

        // Offer a direct "open" option next to the share sheet.
        Intent calendar = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent share = new Intent(Intent.ACTION_SEND)
            .setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lists ACTION_SEND targets and adds the ACTION_VIEW intent as an extra choice
        // through EXTRA_INITIAL_INTENTS.
        Intent chooser = Intent.createChooser(share, "Add to calendar or share");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ calendar });
        runOnUiThread(() -> {
          try { startActivity(chooser); } catch (ActivityNotFoundException ignored) {}
        });
      } catch (Exception ignored) {}
    }
  }

  // Injected before the page's own scripts: disables the service worker, routes the iOS
  // message channel, window.print and data: downloads to the native bridge.
  private static final String BRIDGE_JS =
      "(function(){\n" +
      "  if (window.__dxAndroid) return; window.__dxAndroid = true;\n" +
      "  window.DXNativeApp = { platform: 'android' };\n" +
      "  // the web version's offline worker is not needed: every file is inside the app\n" +
      "  try { if (navigator.serviceWorker) navigator.serviceWorker.register = function(){ return Promise.resolve(undefined); }; } catch(e) {}\n" +
      "  // same message channel as the iOS app\n" +
      "  try {\n" +
      "    if (!window.webkit) window.webkit = {};\n" +
      "    if (!window.webkit.messageHandlers) window.webkit.messageHandlers = {};\n" +
      "    window.webkit.messageHandlers.dx = { postMessage: function(m){ try { DXAndroid.post(JSON.stringify(m)); } catch(e) {} } };\n" +
      "  } catch(e) {}\n" +
      "  try { window.print = function(){ DXAndroid.post(JSON.stringify({ type: 'print' })); }; } catch(e) {}\n" +
      "  // downloads made by the page (ADD NEXT 3 DAYS TO CALENDAR makes a .ics file): hand them to the app\n" +
      "  document.addEventListener('click', function(e){\n" +
      "    var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;\n" +
      "    if (!a || !/^data:/i.test(a.href)) return;\n" +
      "    e.preventDefault(); e.stopPropagation();\n" +
      "    var href = a.href, comma = href.indexOf(','), head = href.slice(5, comma), body = href.slice(comma + 1);\n" +
      "    var mime = head.split(';')[0] || 'application/octet-stream';\n" +
      "    var text = /;base64/i.test(head) ? new TextDecoder().decode(Uint8Array.from(atob(body), function(c){ return c.charCodeAt(0); })) : decodeURIComponent(body);\n" +
      "    DXAndroid.saveFile(a.getAttribute('download') || 'bitescribe', mime, text);\n" +
      "  }, true);\n" +
      "})();\n";
}
