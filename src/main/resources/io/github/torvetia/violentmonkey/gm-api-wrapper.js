  // The GM.* object (promise forms), and running each script: its @require files and source
  // become one function whose parameters are the granted GM names, unsafeWindow and window;
  // the function runs at the script's @run-at point. install() starts them; with deferInstall
  // the bootstrap calls it after announcing this runtime, otherwise it runs at once.
  function gmObject(script, functions) {
    var values = valueApi(script);
    var promised = {
      info: functions.GM_info,
      getValue: function (name, fallback) { return SafePromise.resolve(values.getValue(name, fallback)); },
      getValues: function (names) { return SafePromise.resolve(values.getValues(names)); },
      listValues: function () { return SafePromise.resolve(values.listValues()); },
      setValue: values.setValue,
      setValues: values.setValues,
      deleteValue: values.deleteValue,
      deleteValues: values.deleteValues,
      addValueChangeListener: function (name, callback) { return SafePromise.resolve(values.addValueChangeListener(name, callback)); },
      removeValueChangeListener: function (id) { return SafePromise.resolve(values.removeValueChangeListener(id)); },
      xmlHttpRequest: function (details) { return xmlHttpRequest(script, details); },
      download: function (details, name) { return download(script, details, name); },
      cookie: cookieApi(script, false),
      notification: function (details, title, image, onclick) { return notification(script, details, title, image, onclick); },
      openInTab: function (url, more) { return SafePromise.resolve(openInTab(script, url, more)); },
      setClipboard: function (data, info) { return setClipboard(script, data, info); },
      getTab: function () { return tabData(script, 'getTab'); },
      saveTab: function (value) { return tabData(script, 'saveTab', value); },
      getTabs: function () { return tabData(script, 'getTabs'); },
      registerMenuCommand: function (caption, callback, more) { return SafePromise.resolve(registerMenuCommand(script, caption, callback, more)); },
      unregisterMenuCommand: function (id) { return SafePromise.resolve(unregisterMenuCommand(script, id)); },
      addStyle: function (css) { return SafePromise.resolve(addStyle(css)); },
      addElement: function (parent, tag, attributes) { return SafePromise.resolve(addElement(parent, tag, attributes)); },
      getResourceText: function (name) { return SafePromise.resolve(functions.GM_getResourceText(name)); },
      getResourceUrl: function (name) { return SafePromise.resolve(functions.GM_getResourceURL(name)); },
      log: function () { return SafePromise.resolve(safeApply(functions.GM_log, null, arguments)); },
      mcp: functions.GM_mcp
    };
    promised.xmlhttpRequest = promised.xmlHttpRequest;
    var gm = { info: promised.info };
    for (var name in promised) {
      if (script.config.grants.indexOf('GM.' + name) >= 0) gm[name] = promised[name];
    }
    return gm;
  }

  function run(script) {
    var config = script.config;
    if (config.environmentError) {
      script.status = 'error';
      script.error = config.environmentError;
      return;
    }
    var functions = gmFunctions(script);
    var names = ['GM', 'GM_info', 'unsafeWindow', 'window'];
    var args = [gmObject(script, functions), functions.GM_info,
      typeof window === 'object' ? window : globalThis, scriptWindow(script)];
    for (var name in functions) {
      if (name !== 'GM_info' && config.grants.indexOf(name) >= 0) {
        names.push(name);
        args.push(functions[name]);
      }
    }
    var code = (config.requires || []).concat([config.source]).join('\n;\n');
    var body = config.topLevelAwait ? 'return (async () => {\n' + code + '\n})();' : code + '\n';
    var compiled;
    try {
      compiled = safeApply(safeFunction, null, names.concat([body]));
    } catch (error) {
      script.status = 'error';
      script.error = String(error && error.name || 'Error') + ': ' + String(error && error.message || error);
      fail(script, error);
      return;
    }
    whenReady(config.runAt, function () {
      script.status = 'injected';
      var result = guard(script, compiled, args[3], args);
      if (result && typeof result.then === 'function') result.then(null, function (error) { fail(script, error); });
    });
  }

  scripts = configs.map(function (config) {
    return { config: config, status: 'pending', error: '', menus: [], values: Object.assign({}, config.values || {}),
      writing: {}, valueListeners: [], urlListeners: [], onurlchange: null };
  });

  var installed = false;
  runtime.install = function () {
    if (installed) return;
    installed = true;
    scripts.forEach(run);
  };
  if (!options.deferInstall) runtime.install();
