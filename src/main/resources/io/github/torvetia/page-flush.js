/*cp:__INHERIT_SECRET__*/(function () {
  // Ends the page stage: registered after every page-world userscript of the document, it
  // removes the primitives' accessor, so page code that runs later cannot reach them.
  var key = __PAGE_PRIM_KEY__, secret = __PAGE_STAGE_SECRET__;
  var get = Object.prototype.hasOwnProperty.call(window, key) ? window[key] : null;
  if (typeof get === 'function' && get(secret)) delete window[key];
})();
