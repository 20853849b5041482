  // The GM_* functions of one script: the synchronous and callback forms. A script gets those it
  // @grants (GM_info always); Java checks the grant again for every operation.
  function gmFunctions(script) {
    var values = valueApi(script);
    function quiet(promise) {
      promise.catch(function (error) { fail(script, error); });
    }
    function later(promise, callback) {
      promise.then(function (result) {
        if (typeof callback === 'function') guard(script, callback, null, [result]);
      }, function (error) { fail(script, error); });
    }
    return {
      GM_info: scriptInfo(script),
      GM_getValue: values.getValue,
      GM_getValues: values.getValues,
      GM_listValues: values.listValues,
      GM_setValue: function (name, value) { quiet(values.setValue(name, value)); },
      GM_setValues: function (entries) { quiet(values.setValues(entries)); },
      GM_deleteValue: function (name) { quiet(values.deleteValue(name)); },
      GM_deleteValues: function (names) { quiet(values.deleteValues(names)); },
      GM_addValueChangeListener: values.addValueChangeListener,
      GM_removeValueChangeListener: values.removeValueChangeListener,
      GM_xmlhttpRequest: function (details) {
        var result = xmlHttpRequest(script, details);
        result.catch(function () {});
        return { abort: result.abort };
      },
      GM_download: function (details, name) {
        var result = download(script, details, name);
        result.catch(function () {});
        return { abort: result.abort };
      },
      GM_cookie: cookieApi(script, true),
      GM_notification: function (details, title, image, onclick) {
        var result = notification(script, details, title, image, onclick);
        result.catch(function () {});
        return { remove: result.remove };
      },
      GM_openInTab: function (url, more) { return openInTab(script, url, more); },
      GM_setClipboard: function (data, info, callback) { later(setClipboard(script, data, info), callback); },
      GM_getTab: function (callback) { later(tabData(script, 'getTab'), callback); },
      GM_saveTab: function (value, callback) { later(tabData(script, 'saveTab', value), callback); },
      GM_getTabs: function (callback) { later(tabData(script, 'getTabs'), callback); },
      GM_registerMenuCommand: function (caption, callback, more) { return registerMenuCommand(script, caption, callback, more); },
      GM_unregisterMenuCommand: function (id) { unregisterMenuCommand(script, id); },
      GM_addStyle: addStyle,
      GM_addElement: addElement,
      GM_getResourceText: function (name) {
        var found = resource(script, name);
        return found ? found.text : null;
      },
      GM_getResourceURL: function (name) {
        var found = resource(script, name);
        return found ? found.url : null;
      },
      GM_log: function () {
        log(script, Array.prototype.map.call(arguments, function (value) {
          return typeof value === 'string' ? value : safeJSON.stringify(value);
        }).join(' '));
      },
      GM_mcp: mcpApi(script)
    };
  }
