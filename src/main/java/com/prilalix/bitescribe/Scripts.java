/*
 * Holds JavaScript source strings injected into the page; each is an immediately invoked function
 * guarded by a flag on window or on the help element, so injecting it again does nothing. START
 * must run before FISHING_ALERTS, because the alert script exits unless
 * window.webkit.messageHandlers.dx exists, and START builds that channel on top of the DXAndroid
 * bridge. FISHING_ALERTS also needs the page's own windowsFor function and cfg object, and posts
 * only when the serialized on-flag and items differ from its last post, capped at 60 items.
 * HELP_CLEANUP does nothing until an element with id helpBody exists.
 */
package com.prilalix.bitescribe;

/**
 * Small JavaScript snippets injected into the page shown by the app.
 */
final class Scripts {

    /**
     * Private and empty so the class is never instantiated; callers read the static string
     * constants directly, and nothing in this class runs the scripts itself.
     */
    private Scripts() {}

    /**
     * Marks the page as running inside the Android app, disables the service worker, routes the
     * iOS-style message channel and printing to the native bridge, and hands data: downloads to the app.
     */
    static final String START =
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

    /**
     * Posts the upcoming fishing windows rated at or above the configured star level, for the next
     * three days, to the native side so they can be scheduled as notifications.
     */
    static final String FISHING_ALERTS =
        "(function(){\n" +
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
        "})();\n";

    /**
     * Adjusts the help sheet for app users: deletes the "Installing and updating" section and
     * removes the sentence about the saved offline copy.
     */
    static final String HELP_CLEANUP =
        "(function(){\n" +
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
        "})();\n";
}
