(function () {
  // The early bootstrap, registered for each prepared script (Page.addScriptToEvaluateOnNewDocument,
  // in the page world or the script's own isolated world). In a document whose URL the script
  // matches, it builds the runtime, announces it to Java with console.debug(announce, URL,
  // runtime, timeOrigin), then starts the script. The runtime wakes Java through the Runtime
  // binding with the announce token. ASCII only.
  var pageWorld = __PAGE_WORLD__;
  var announce = __ANNOUNCE__;
  var prims = null;
  if (pageWorld) {
    var get = Object.prototype.hasOwnProperty.call(window, __PAGE_PRIM_KEY__) ? window[__PAGE_PRIM_KEY__] : null;
    prims = typeof get === 'function' ? get(__PAGE_STAGE_SECRET__) : null;
  }
  var binding = prims ? prims.wake : window[__WAKE_BINDING__];
  var debug = prims ? prims.debug : console.debug;
  var parse = prims ? prims.JSON.parse : JSON.parse;
  function notifyNative() {
    if (typeof binding === 'function') binding(announce);
  }
  var config = parse(__SCRIPT_CONFIG__);
  var pattern = __URL_PATTERN__;
  if (!pattern.matches(config, location.href)) return;
  var runtime = __RUNTIME__;
  debug.call(console, announce, location.href, runtime, performance.timeOrigin);
  runtime.install();
})();
