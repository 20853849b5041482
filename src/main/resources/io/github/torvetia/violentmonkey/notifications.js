  // GM_notification. Java shows it and answers once it is closed: whether it was clicked, and
  // a link token when it has a URL to open, which is opened unless onclick prevented it.
  function notification(script, details, title, image, onclick) {
    if (typeof details !== 'object') details = { text: details, title: title, image: image, onclick: onclick };
    var data = {};
    ['text', 'title', 'tag', 'url', 'zombieUrl', 'image'].forEach(function (name) {
      if (details[name] != null) data[name] = String(details[name]);
    });
    ['timeout', 'zombieTimeout'].forEach(function (name) {
      if (details[name] != null) data[name] = Number(details[name]);
    });
    if (details.silent) data.silent = true;
    var shown = request(script, 'notification', data);
    var closed = shown.then(function (reply) {
      if (reply.error) {
        if (typeof details.onerror === 'function') guard(script, details.onerror, null, [reply.error]);
        throw new Error(reply.error);
      }
      var prevented = false;
      if (reply.result && typeof details.onclick === 'function') {
        guard(script, details.onclick, null, [{ preventDefault: function () { prevented = true; } }]);
      }
      if (reply.result && reply.link && !prevented) request(script, 'notificationOpen', { token: reply.link });
      if (typeof details.ondone === 'function') guard(script, details.ondone, null, [!!reply.result]);
      return !!reply.result;
    });
    closed.remove = function () {
      request(script, 'notificationRemove', { id: shown.id });
    };
    return closed;
  }
