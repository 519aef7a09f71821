// windowsFor's rules, run with node's own test runner: node --test src/test/js/
process.env.TZ = 'UTC';
const test = require('node:test');
const assert = require('node:assert');
const page = require('../../main/assets/web/moon.js');

global.cfg = { lat: 51.5, lon: 0 };

/** The major window whose centre lies nearest `hour` (local), and the moon's altitude there. */
function majorNear(day, hour) {
  const target = new Date(day.getFullYear(), day.getMonth(), day.getDate(), hour).getTime();
  const days = [-1, 0, 1].map((k) => new Date(day.getFullYear(), day.getMonth(), day.getDate() + k));
  const w = [].concat(...days.map(page.windowsFor)).filter((x) => x.l === 'major')
      .map((x) => ({ mid: (x.a.getTime() + x.b.getTime()) / 2, w: x }))
      .sort((x, y) => Math.abs(x.mid - target) - Math.abs(y.mid - target))[0];
  const at = new Date(w.mid);
  return { hours: Math.abs(w.mid - target) / 36e5, alt: page.horizon(page.moonAt(at), at).alt };
}

test('upper transit near midnight at full moon and near noon at new moon', () => {
  // Full moon 2024-01-25 17:54 UTC, new moon 2024-01-11 11:57 UTC.
  const full = new Date(2024, 0, 25), fresh = new Date(2024, 0, 11);
  // That night's upper transit falls just after the day's end.
  const nearMidnight = majorNear(full, 24);
  assert.ok(nearMidnight.hours < 1.5 && nearMidnight.alt > 0, JSON.stringify(nearMidnight));
  const nearNoon = majorNear(fresh, 12);
  assert.ok(nearNoon.hours < 1.5 && nearNoon.alt > 0, JSON.stringify(nearNoon));
});

test('majors last two hours, minors one, stars stay within 1 to 3, sorted by start', () => {
  for (let k = 0; k < 30; k++) {
    const ws = page.windowsFor(new Date(2024, 5, 1 + k));
    assert.ok(ws.some((w) => w.l === 'major'));
    ws.forEach((w, i) => {
      assert.strictEqual(w.b - w.a, w.l === 'major' ? 2 * 36e5 : 36e5);
      assert.ok(w.stars >= (w.l === 'major' ? 2 : 1) && w.stars <= 3);
      if (i) assert.ok(ws[i - 1].a <= w.a);
    });
  }
});
