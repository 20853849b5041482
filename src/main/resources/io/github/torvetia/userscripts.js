// The userscript runtime. ScriptEngine fills each slot below with the file of the same part
// (safe built-ins, the global wrapper, the bridge to Java, values, requests, page helpers,
// browser, downloads, cookies, tabs, notifications, the GM API and its wrapper), and
// ScriptEarlyRuntime calls the whole with its arguments:
//   key      the document-unique name of this runtime
//   token    the instance token Java checks on every exchange
//   configs  the scripts to run (ScriptEngine.configuration)
//   version  the script handler's version
//   platform GM_info.platform
//   options  {realm, private, early, waitForDom, deferInstall, wake}
// It returns the object Java calls through Runtime.callFunctionOn: exchangeWire, readWire,
// snapshot, command and stringify, plus install(), which the bootstrap calls once it has
// announced the object. The runtime is never stored on a global ("private"). ASCII only.
(function (key, token, configs, version, platform, options) {
  'use strict';
  var runtime = {};

__SAFE_GLOBALS__

__GLOBAL_WRAPPER__

__GM_HOST__

__GM_VALUES__

__GM_REQUESTS__

__GM_PAGE__

__GM_BROWSER__

__GM_DOWNLOAD__

__GM_COOKIE__

__GM_TABS__

__GM_NOTIFICATIONS__

__GM_API__

__GM_API_WRAPPER__

  return runtime;
})(__CONFIG__)
