/*cp:__INHERIT_SECRET__*/(function () {
  // Page primitives. Registered first in the page world, before any page script, this keeps
  // what the page-world userscripts need (the wake binding and console.debug) out of the page's
  // reach: the binding is taken off window and both stay behind a non-enumerable accessor that
  // answers only the stage secret. The flush script removes the accessor after the userscripts.
  var key = __PAGE_PRIM_KEY__, secret = __PAGE_STAGE_SECRET__, binding = __WAKE_BINDING__;
  if (Object.prototype.hasOwnProperty.call(window, key)) return;
  var prims = { wake: window[binding], debug: console.debug, JSON: { parse: JSON.parse, stringify: JSON.stringify } };
  try {
    delete window[binding];
  } catch (e) {
  }
  Object.defineProperty(window, key, {
    configurable: true, enumerable: false,
    value: function (asked) { return asked === secret ? prims : null; }
  });
})();
