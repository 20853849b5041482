(function () {
  // Runs the scriptlet program ChromeAdblock built for this host (AdBlockScriptlets registers it
  // for new documents). The program calls run(library, table): the table maps '*' or a host to
  // the calls [name, ...arguments] of the library's scriptlets. Nothing runs when filtering is
  // off, on a disabled site (the top document's exact host, as Java and the engine compare it), or
  // outside the test root when one is set. What ran is left under the config's key for Java to
  // read: {state: 'done', invoked, errors}. ASCII only.
  var config = __CONFIG__;
  var report = { state: 'running', invoked: 0, errors: 0 };
  var host = location.hostname.toLowerCase();
  var keys = ['*'];
  for (var at = host; at; at = at.indexOf('.') >= 0 ? at.slice(at.indexOf('.') + 1) : '') keys.push(at);
  var ancestors = location.ancestorOrigins;
  var site = ancestors && ancestors.length ? new URL(ancestors[ancestors.length - 1]).hostname.toLowerCase() : host;
  function active() {
    if (!config.enabled) return false;
    if (config.root && location.href.indexOf(config.root) !== 0) return false;
    return !config.disabledSites.some(function (entry) { return String(entry).toLowerCase() === site; });
  }
  function run(library, table) {
    if (!active()) return;
    keys.forEach(function (key) {
      (table[key] || []).forEach(function (call) {
        try {
          library[call[0]].apply(null, call.slice(1));
          report.invoked++;
        } catch (error) {
          report.errors++;
        }
      });
    });
  }
  try {
__PROGRAM__
  } catch (error) {
    report.errors++;
  }
  report.state = 'done';
  Object.defineProperty(globalThis, config.key, { value: report, configurable: true });
})();
