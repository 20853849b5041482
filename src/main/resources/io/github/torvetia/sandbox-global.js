  // The window a script sees. Without the window.close, window.focus or window.onurlchange
  // grants it is the realm's own window. With one of them it is a view of that window whose
  // close(), focus(), onurlchange and 'urlchange' listeners belong to the script; every other
  // name reads and writes the real window, with its methods called on the real window.
  function scriptWindow(script) {
    var real = typeof window === 'object' ? window : globalThis;
    var grants = script.config.grants || [];
    var close = grants.indexOf('window.close') >= 0, focus = grants.indexOf('window.focus') >= 0;
    var urls = grants.indexOf('window.onurlchange') >= 0;
    if (!close && !focus && !urls) return real;
    var bound = new Map();
    var overrides = {};
    if (close) overrides.close = function () { request(script, 'closeSelf', {}); };
    if (focus) overrides.focus = function () { request(script, 'focusSelf', {}); };
    if (urls) {
      overrides.addEventListener = function (type, listener, more) {
        if (type !== 'urlchange') return safeApply(real.addEventListener, real, arguments);
        if (script.urlListeners.indexOf(listener) < 0) script.urlListeners.push(listener);
      };
      overrides.removeEventListener = function (type, listener, more) {
        if (type !== 'urlchange') return safeApply(real.removeEventListener, real, arguments);
        var at = script.urlListeners.indexOf(listener);
        if (at >= 0) script.urlListeners.splice(at, 1);
      };
    }
    return new Proxy(real, {
      get: function (target, name) {
        if (urls && name === 'onurlchange') return script.onurlchange;
        if (own(overrides, name)) return overrides[name];
        var value = Reflect.get(target, name);
        // Interfaces (HTMLElement, Array...) keep their identity; methods get the real this.
        if (typeof value !== 'function' || /^[A-Z]/.test(String(value.name))) return value;
        if (!bound.has(value)) bound.set(value, value.bind(target));
        return bound.get(value);
      },
      set: function (target, name, value) {
        if (urls && name === 'onurlchange') {
          script.onurlchange = value;
          return true;
        }
        return Reflect.set(target, name, value);
      }
    });
  }
