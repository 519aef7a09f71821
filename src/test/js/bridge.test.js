// The bridge script as MainActivity injects it, run against a stand-in document: node --test src/test/js/
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');

const java = fs.readFileSync(path.join(__dirname,
    '../../main/java/com/prilalix/bitescribe/MainActivity.java'), 'utf8');
const literals = java.slice(java.indexOf('String BRIDGE_JS =')).split(';\n')[0]
    .match(/"(?:\\.|[^"\\])*"/g);
const BRIDGE_JS = literals.map((s) => JSON.parse(s)).join('');

/** Clicks a download link with `href` and returns what reached DXAndroid.saveFile. */
function download(href) {
  const saved = [], listeners = [];
  const document = { addEventListener: (type, fn) => listeners.push(fn) };
  const DXAndroid = { saveFile: (...args) => saved.push(args) };
  new Function('window', 'document', 'navigator', 'DXAndroid', BRIDGE_JS)({}, document, {}, DXAndroid);
  const a = { href, getAttribute: () => 'tides.ics' };
  listeners.forEach((fn) => fn({ target: { closest: () => a }, preventDefault() {}, stopPropagation() {} }));
  return saved;
}

test('a base64 data: download keeps its non-ASCII text', () => {
  const text = 'BEGIN:VCALENDAR\nSUMMARY:\u2605\u2605 MAJOR 06:00\u201308:00 \u00b7 Lac L\u00e9man\n';
  const saved = download('data:text/calendar;base64,' + Buffer.from(text, 'utf8').toString('base64'));
  assert.deepStrictEqual(saved, [['tides.ics', 'text/calendar', text]]);
});
