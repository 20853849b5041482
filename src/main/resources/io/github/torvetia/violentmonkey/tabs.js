  // GM_openInTab. Each tab gets a handle of this frame; Java reports "tabClosed" for it when
  // the tab goes away, whoever closed it.
  var tabs = {};
  var nextTab = 0;

  function openInTab(script, url, more) {
    var settings = typeof more === 'object' && more ? more : { active: more === undefined ? true : !more };
    var handle = key + ':' + (++nextTab);
    var tab = {
      closed: false, onclose: null,
      close: function () {
        if (!tab.closed) request(script, 'closeTab', { tab: handle });
      }
    };
    tabs[handle] = { script: script, tab: tab };
    request(script, 'openTab', { tab: handle, url: String(new URL(String(url), location.href)),
      active: settings.active !== false, insert: settings.insert !== false, setParent: !!settings.setParent })
      .then(function (reply) {
        if (reply.error) {
          delete tabs[handle];
          tab.closed = true;
          fail(script, new Error(reply.error));
        }
      });
    return tab;
  }

  events.tabClosed = function (event) {
    var entry = tabs[event.tab];
    if (!entry) return;
    delete tabs[event.tab];
    entry.tab.closed = true;
    if (typeof entry.tab.onclose === 'function') guard(entry.script, entry.tab.onclose, entry.tab, []);
  };
