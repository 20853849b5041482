  // GM_cookie and GM.cookie: list, set and delete. Java decides which cookies a script may see
  // and change, and answers with the list or an error.
  function cookie(script, method, details) {
    return request(script, 'cookie', { method: method, details: details || {} }).then(answer);
  }

  function cookieApi(script, callbacks) {
    var api = {};
    ['list', 'set', 'delete'].forEach(function (method) {
      api[method] = callbacks ? function (details, callback) {
        cookie(script, method, details).then(function (result) {
          if (typeof callback === 'function') guard(script, callback, null, method === 'list' ? [result, undefined] : [undefined]);
        }, function (error) {
          if (typeof callback === 'function') guard(script, callback, null, method === 'list' ? [undefined, error.message] : [error.message]);
        });
      } : function (details) {
        return cookie(script, method, details);
      };
    });
    return api;
  }
