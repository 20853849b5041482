// The scriptlets that "##+js(...)" filters call, the project's own plain versions. engine.js puts
// the source of each one a page needs into the program that scriptlet-bootstrap.js runs there, so
// each function stands alone: it uses nothing outside itself.

// A scriptlet value: the named constants filters use, a number, or the text itself.
function setConstant(chain, raw) {
  const values = { true: true, false: false, null: null, undefined: undefined, '': '', emptyObj: {}, emptyArr: [],
    noopFunc: function () {}, trueFunc: function () { return true; }, falseFunc: function () { return false; } };
  const value = Object.prototype.hasOwnProperty.call(values, raw) ? values[raw]
    : /^-?\d+(\.\d+)?$/.test(raw) ? Number(raw) : raw;
  const define = (owner, names) => {
    const name = names[0];
    if (names.length === 1) {
      Object.defineProperty(owner, name, { configurable: false, get: () => value, set: () => {} });
      return;
    }
    let inner = owner[name];
    if (inner instanceof Object) {
      define(inner, names.slice(1));
      return;
    }
    // The parent does not exist yet: fix the value once the page creates it.
    Object.defineProperty(owner, name, { configurable: true, get: () => inner, set: (next) => {
      inner = next;
      if (next instanceof Object) define(next, names.slice(1));
    } });
  };
  define(window, String(chain).split('.'));
}

function setLocalStorageItem(key, raw) {
  const values = { true: 'true', false: 'false', null: 'null', '': '', emptyObj: '{}', emptyArr: '[]' };
  if (raw === '$remove$') localStorage.removeItem(key);
  else localStorage.setItem(key, Object.prototype.hasOwnProperty.call(values, raw) ? values[raw] : /^\d+$/.test(raw) ? raw : '');
}

// Removes the listed (dotted) properties from every object JSON.parse returns.
function jsonPrune(props) {
  const paths = String(props || '').split(/\s+/).filter(Boolean).map((path) => path.split('.'));
  const parse = JSON.parse;
  const prune = (value, path) => {
    if (!(value instanceof Object)) return;
    if (path.length === 1) delete value[path[0]];
    else prune(value[path[0]], path.slice(1));
  };
  JSON.parse = function () {
    const value = parse.apply(this, arguments);
    paths.forEach((path) => prune(value, path));
    return value;
  };
}

// Answers matching fetch calls with an empty response instead of sending them.
function noFetchIf(conditions) {
  const needles = String(conditions || '').split(/\s+/).filter(Boolean).map((condition) => {
    const pair = /^(\w+):(.*)$/.exec(condition) || [null, 'url', condition];
    const text = pair[2];
    return { key: pair[1], test: /^\/.+\/$/.test(text) ? new RegExp(text.slice(1, -1)) : { test: (value) => value.includes(text) } };
  });
  const fetch = window.fetch;
  window.fetch = function (resource, init) {
    const details = Object.assign({ url: String(resource instanceof Request ? resource.url : resource) }, init || {});
    if (needles.every((needle) => needle.test.test(String(details[needle.key] || '')))) {
      return Promise.resolve(new Response('', { status: 200, statusText: 'OK' }));
    }
    return fetch.apply(this, arguments);
  };
}

function abortOnPropertyRead(chain) {
  const names = String(chain).split('.');
  const last = names.pop();
  let owner = window;
  for (const name of names) owner = owner && owner[name];
  if (owner instanceof Object) {
    Object.defineProperty(owner, last, { configurable: false, get: () => { throw new ReferenceError(last); }, set: () => {} });
  }
}

function abortOnPropertyWrite(name) {
  let value = window[name];
  Object.defineProperty(window, name, { configurable: false, get: () => value, set: () => { throw new ReferenceError(name); } });
}

// Removes the attributes from matching elements, now and whenever the document changes.
function removeAttr(attributes, selector) {
  const names = String(attributes).split('|');
  const clean = () => document.querySelectorAll(selector || names.map((name) => '[' + name + ']').join(','))
    .forEach((element) => names.forEach((name) => element.removeAttribute(name)));
  clean();
  new MutationObserver(clean).observe(document, { subtree: true, childList: true, attributes: true });
}

function removeClass(classes, selector) {
  const names = String(classes).split('|');
  const clean = () => document.querySelectorAll(selector || names.map((name) => '.' + name).join(','))
    .forEach((element) => element.classList.remove(...names));
  clean();
  new MutationObserver(clean).observe(document, { subtree: true, childList: true, attributes: true });
}

function noSetTimeoutIf(needle, delay) {
  const setTimeout = window.setTimeout;
  window.setTimeout = function (handler, wait) {
    const text = String(handler);
    if ((!needle || text.includes(needle)) && (delay === undefined || delay === '' || Number(delay) === Number(wait))) return 0;
    return setTimeout.apply(this, arguments);
  };
}

function preventAddEventListener(type, needle) {
  const add = EventTarget.prototype.addEventListener;
  EventTarget.prototype.addEventListener = function (eventType, listener) {
    if ((!type || eventType === type) && (!needle || String(listener).includes(needle))) return;
    return add.apply(this, arguments);
  };
}

function noWindowOpenIf(needle) {
  const open = window.open;
  window.open = function (url) {
    if (!needle || String(url).includes(needle)) return null;
    return open.apply(this, arguments);
  };
}

export const scriptletLibrary = new Map([
  ['set-constant', setConstant],
  ['set-local-storage-item', setLocalStorageItem],
  ['json-prune', jsonPrune],
  ['no-fetch-if', noFetchIf],
  ['abort-on-property-read', abortOnPropertyRead],
  ['abort-on-property-write', abortOnPropertyWrite],
  ['remove-attr', removeAttr],
  ['remove-class', removeClass],
  ['no-setTimeout-if', noSetTimeoutIf],
  ['prevent-addEventListener', preventAddEventListener],
  ['no-window-open-if', noWindowOpenIf],
]);

// Short names filters use for them.
export const scriptletNames = new Map([
  ['set', 'set-constant'],
  ['aopr', 'abort-on-property-read'],
  ['aopw', 'abort-on-property-write'],
  ['ra', 'remove-attr'],
  ['rc', 'remove-class'],
  ['nostif', 'no-setTimeout-if'],
  ['prevent-setTimeout', 'no-setTimeout-if'],
  ['aeld', 'prevent-addEventListener'],
  ['addEventListener-defuser', 'prevent-addEventListener'],
  ['nowoif', 'no-window-open-if'],
  ['prevent-window-open', 'no-window-open-if'],
  ['prevent-fetch', 'no-fetch-if'],
]);
