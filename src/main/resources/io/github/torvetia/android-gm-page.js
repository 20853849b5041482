  // Page helpers: styles and elements, @resource contents, GM_log, GM_info, the 'urlchange'
  // event that Java sends when the frame's URL changes within the document, and the moment a
  // script runs (@run-at).
  function addElement(parent, tag, attributes) {
    if (typeof parent === 'string') {
      attributes = tag;
      tag = parent;
      parent = null;
    }
    var element = document.createElement(tag);
    for (var name in attributes || {}) {
      if (name === 'textContent') element.textContent = attributes[name];
      else element.setAttribute(name, attributes[name]);
    }
    (parent || document.head || document.body || document.documentElement).appendChild(element);
    return element;
  }

  function addStyle(css) {
    return addElement('style', { textContent: String(css) });
  }

  function resource(script, name) {
    var resources = script.config.resources || {};
    return own(resources, name) ? resources[name] : null;
  }

  function scriptInfo(script) {
    var config = script.config;
    return {
      script: config.info, scriptMetaStr: config.meta, scriptHandler: 'Torvetia', version: version,
      uuid: config.uuid, injectInto: options.realm, platform: platform, isIncognito: false,
      scriptWillUpdate: !!config.updateUrl, scriptUpdateURL: config.updateUrl || null
    };
  }

  events.urlchange = function (event) {
    scripts.forEach(function (script) {
      var change = { type: 'urlchange', url: event.url, oldUrl: event.oldUrl };
      if (typeof script.onurlchange === 'function') guard(script, script.onurlchange, null, [change]);
      script.urlListeners.forEach(function (listener) {
        guard(script, typeof listener === 'function' ? listener : listener.handleEvent, listener, [change]);
      });
    });
  };

  // Runs fn when the document reaches the script's @run-at point: at once for document-start,
  // when <body> exists for document-body, at DOMContentLoaded for document-end, and a turn
  // after it for document-idle.
  function whenReady(runAt, fn) {
    if (runAt === 'document-start' || !options.waitForDom) return fn();
    if (runAt === 'document-body') {
      if (document.body) return fn();
      var observer = new MutationObserver(function () {
        if (!document.body) return;
        observer.disconnect();
        fn();
      });
      return observer.observe(document.documentElement || document, { childList: true, subtree: true });
    }
    var after = runAt === 'document-idle' ? function () { safeTimeout(fn, 0); } : fn;
    if (document.readyState !== 'loading') return after();
    document.addEventListener('DOMContentLoaded', after, { once: true });
  }
