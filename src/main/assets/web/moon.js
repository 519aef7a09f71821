/*
 * Fishing windows from a low-precision moon and sun (the few-term series in days since J2000,
 * good to about a degree). Majors are two hours centred on the moon's upper and lower transit,
 * minors one hour centred on moonrise and moonset. Reads the page's global cfg (lat, lon).
 */
var RAD = Math.PI / 180;

function sinD(x) { return Math.sin(x * RAD); }
function cosD(x) { return Math.cos(x * RAD); }
function norm(x) { return ((x % 360) + 360) % 360; }

/** Days since J2000.0 (2000-01-01 12:00 TT, taken as UT here). */
function daysJ2000(t) { return t.getTime() / 864e5 + 2440587.5 - 2451545; }

/** Right ascension, declination and ecliptic longitude (degrees) of the sun or the moon. */
function sunAt(t) {
  var d = daysJ2000(t), g = 357.528 + 0.9856003 * d;
  var lon = norm(280.460 + 0.9856474 * d + 1.915 * sinD(g) + 0.020 * sinD(2 * g));
  return equatorial(d, lon, 0);
}
function moonAt(t) {
  var d = daysJ2000(t);
  var L = 218.316 + 13.176396 * d, M = 134.963 + 13.064993 * d, F = 93.272 + 13.229350 * d;
  var D = 297.850 + 12.190749 * d, Ms = 357.528 + 0.9856003 * d;
  var lon = norm(L + 6.289 * sinD(M) + 1.274 * sinD(2 * D - M) + 0.658 * sinD(2 * D)
      + 0.214 * sinD(2 * M) - 0.186 * sinD(Ms));
  return equatorial(d, lon, 5.128 * sinD(F));
}
function equatorial(d, lon, lat) {
  var e = 23.439 - 0.0000004 * d;
  var ra = Math.atan2(sinD(lon) * cosD(e) - Math.tan(lat * RAD) * sinD(e), cosD(lon)) / RAD;
  var dec = Math.asin(sinD(lat) * cosD(e) + cosD(lat) * sinD(e) * sinD(lon)) / RAD;
  return { ra: norm(ra), dec: dec, lon: lon };
}

/** Hour angle (0..360, 0 at the upper transit) and altitude of a body at cfg's place. */
function horizon(body, t) {
  var lst = 280.46061837 + 360.98564736629 * daysJ2000(t) + (+cfg.lon);
  var h = norm(lst - body.ra), phi = +cfg.lat;
  var alt = Math.asin(sinD(phi) * sinD(body.dec) + cosD(phi) * cosD(body.dec) * cosD(h)) / RAD;
  return { h: h, alt: alt };
}

/** The moments within [from, to) where f(t) changes sign, found every 10 minutes and
 *  interpolated; a jump of 90 or more between samples is a wrap of the angle, not a crossing. */
function crossings(from, to, f) {
  var out = [], step = 10 * 60000, t0 = from.getTime(), v0 = f(new Date(t0));
  for (var t1 = t0 + step; t0 < to.getTime(); t0 = t1, t1 += step) {
    var v1 = f(new Date(t1));
    if ((v0 < 0) !== (v1 < 0) && Math.abs(v1 - v0) < 90) {
      var at = new Date(t0 + (t1 - t0) * (-v0 / (v1 - v0)));
      if (at < to) out.push(at);
    }
    v0 = v1;
  }
  return out;
}

/** The fishing windows of the local calendar day of `day`, sorted by start. */
function windowsFor(day) {
  if (typeof cfg === 'undefined' || cfg.lat == null || cfg.lon == null) return [];
  var from = new Date(day.getFullYear(), day.getMonth(), day.getDate());
  var to = new Date(day.getFullYear(), day.getMonth(), day.getDate() + 1);
  function moonHour(t) { return horizon(moonAt(t), t).h; }
  // The upper transit is where the hour angle passes 0 (360 -> 0), the lower where it passes 180.
  var upper = crossings(from, to, function (t) { var h = moonHour(t); return h > 180 ? h - 360 : h; });
  var lower = crossings(from, to, function (t) { return moonHour(t) - 180; });
  // Rise and set at the moon's centre, allowing for parallax and refraction (about +0.13 degrees).
  var riseSet = crossings(from, to, function (t) { return horizon(moonAt(t), t).alt - 0.13; });
  var sun = crossings(from, to, function (t) { return horizon(sunAt(t), t).alt + 0.833; });

  // Within two days of new or full: the moon gains about 12.19 degrees a day on the sun.
  var elong = norm(moonAt(from).lon - sunAt(from).lon), near = 2 * 12.19;
  var phase = elong < near || elong > 360 - near || Math.abs(elong - 180) < near;

  var ws = [];
  function add(events, l, half, base) {
    events.forEach(function (e) {
      var a = new Date(e.getTime() - half), b = new Date(e.getTime() + half);
      var twilight = sun.some(function (s) { return a < s.getTime() + 30 * 60000 && b > s.getTime() - 30 * 60000; });
      ws.push({ a: a, b: b, l: l, stars: Math.min(3, base + (twilight || phase ? 1 : 0)) });
    });
  }
  add(upper.concat(lower), 'major', 60 * 60000, 2);
  add(riseSet, 'minor', 30 * 60000, 1);
  return ws.sort(function (x, y) { return x.a - y.a; });
}

/** A Date as local HH:MM. */
function hmt(d) {
  function two(n) { return (n < 10 ? '0' : '') + n; }
  return two(d.getHours()) + ':' + two(d.getMinutes());
}

if (typeof module !== 'undefined') module.exports = { windowsFor: windowsFor, hmt: hmt, moonAt: moonAt, horizon: horizon };
