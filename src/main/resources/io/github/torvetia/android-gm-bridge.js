  // The bridge to Java. Scripts queue requests {id, script, op, data} with rising decimal ids;
  // Java pulls them when it pumps this instance: it sends [token, replies, values, batch, true,
  // valueResets] through exchangeWire (in chunks) and reads the answer {token, requests, batch,
  // errors, logs, logDrops, hidden} back through readWire. A batch of requests, error counts and
  // logs is sent again, unchanged, until Java acknowledges its number, so nothing is lost when an
  // answer never reaches Java; Java drops requests whose id it has already handled.
  var WIRE_CHARS = 576 * 1024;
  var scripts = [];
  var queue = [];
  var pending = {};
  var events = {};
  var sequence = 0;
  var batch = 0;
  var outbox = null;
  var errorCounts = {};
  var logs = [];
  var logDrops = {};
  var incoming = {};
  var outgoing = {};
  var woken = false;

  function wake() {
    if (woken || typeof options.wake !== 'function') return;
    woken = true;
    try {
      options.wake();
    } catch (e) {
    }
  }

  // Queues an operation for Java. The promise settles with Java's final reply; replies marked
  // "more" (progress, data chunks, ready) go to onEvent first.
  function request(script, op, data, onEvent) {
    var id = String(++sequence);
    queue.push({ id: id, script: script.config.id, op: op, data: data });
    wake();
    var promise = new SafePromise(function (resolve) {
      pending[id] = { resolve: resolve, event: onEvent };
    });
    promise.id = id;
    return promise;
  }

  // Stops waiting for a request and asks Java to abort it.
  function cancel(script, id) {
    delete pending[id];
    request(script, 'abort', { id: id });
  }

  // Counts an error by its category, as Java's error log groups them.
  function fail(script, error) {
    var category = error && typeof error.name === 'string' ? error.name : 'Error';
    var counts = errorCounts[script.config.id] || (errorCounts[script.config.id] = {});
    counts[category] = (counts[category] || 0) + 1;
    wake();
  }

  function guard(script, fn, self, args) {
    try {
      return safeApply(fn, self, args || []);
    } catch (error) {
      fail(script, error);
    }
  }

  // At most 100 lines a batch; a line over 8192 characters keeps 8179 and a marker, as Java's
  // module log clips it. The rest of a full batch is counted as dropped.
  function log(script, text) {
    text = String(text);
    if (text.length > 8192) text = text.slice(0, 8179) + '\u2026 [truncated]';
    if (logs.length >= 100) logDrops[script.config.id] = (logDrops[script.config.id] || 0) + 1;
    else logs.push({ id: script.config.id, text: text });
    wake();
  }

  function scriptById(id) {
    for (var i = 0; i < scripts.length; i++) if (scripts[i].config.id === id) return scripts[i];
    return null;
  }

  function deliver(reply) {
    var waiting = reply.id !== undefined ? pending[reply.id] : undefined;
    if (waiting && reply.more) {
      if (waiting.event) waiting.event(reply);
      return;
    }
    if (waiting) {
      delete pending[reply.id];
      waiting.resolve(reply);
    }
    // A final reply can carry an event too (closeTab answers with tabClosed).
    if (reply.event && events[reply.event]) events[reply.event](reply);
  }

  function nextBatch(acknowledged) {
    if (outbox && acknowledged >= outbox.batch) outbox = null;
    if (!outbox && (queue.length || logs.length || safeKeys(errorCounts).length || safeKeys(logDrops).length)) {
      var errors = [];
      for (var id in errorCounts) {
        for (var category in errorCounts[id]) errors.push({ id: id, category: category, count: errorCounts[id][category] });
      }
      var drops = [];
      for (var dropped in logDrops) drops.push({ id: dropped, count: logDrops[dropped] });
      outbox = { batch: ++batch, requests: queue.splice(0, 16), errors: errors.slice(0, 16), logs: logs, logDrops: drops };
      errorCounts = {};
      logs = [];
      logDrops = {};
    }
    woken = false;
    var sent = outbox || { batch: batch, requests: [] };
    return { token: token, requests: sent.requests, batch: sent.batch, errors: sent.errors, logs: sent.logs,
      logDrops: sent.logDrops, hidden: typeof document === 'object' && document.visibilityState === 'hidden' };
  }

  function exchange(payload) {
    var replies = payload[1], values = payload[2], resets = payload[5] || [];
    for (var id in values) {
      var script = scriptById(id);
      if (script) receiveValues(script, values[id], resets.indexOf(id) >= 0);
    }
    for (var i = 0; i < replies.length; i++) {
      try {
        deliver(replies[i]);
      } catch (e) {
      }
    }
    return safeJSON.stringify(nextBatch(payload[3]));
  }

  runtime.exchangeWire = function (wireToken, id, offset, chunk, last) {
    if (wireToken !== token) return null;
    // A repeated final chunk (its answer was lost on the way) gets the same answer again.
    if (last && outgoing[id] !== undefined) {
      var again = runtime.readWire(wireToken, id, 0);
      again.next = offset + chunk.length;
      return again;
    }
    var text = offset === 0 ? '' : incoming[id];
    if (text === undefined || text.length !== offset) return null;
    text += chunk;
    var next = text.length;
    if (!last) {
      incoming[id] = text;
      return { next: next };
    }
    delete incoming[id];
    var payload = safeJSON.parse(text);
    if (payload[0] !== token) return null;
    var answer = exchange(payload);
    outgoing = {};
    outgoing[id] = answer;
    var reply = runtime.readWire(wireToken, id, 0);
    reply.next = next;
    return reply;
  };

  runtime.readWire = function (wireToken, id, offset) {
    var answer = wireToken === token ? outgoing[id] : undefined;
    if (answer === undefined) return null;
    var chunk = answer.slice(offset, offset + WIRE_CHARS);
    var done = offset + chunk.length >= answer.length;
    return { offset: offset, chunk: chunk, done: done };
  };

  // Each script's state and menu commands, for the page panel.
  runtime.snapshot = function (snapshotToken) {
    if (snapshotToken !== token) return null;
    return {
      scripts: scripts.map(function (script) {
        return { id: script.config.id, status: script.status, error: script.error,
          menus: script.menus.map(function (menu) {
            return { id: menu.id, title: menu.title, hint: menu.hint, autoClose: menu.autoClose };
          }) };
      })
    };
  };

  // Runs a menu command; true when the script has it.
  runtime.command = function (id, operation) {
    var script = scriptById(id);
    if (!script) return false;
    for (var i = 0; i < script.menus.length; i++) {
      if (script.menus[i].id === String(operation)) {
        guard(script, script.menus[i].callback, null, [{ type: 'command' }]);
        return true;
      }
    }
    return false;
  };

  runtime.stringify = function (value) {
    return value == null ? null : safeJSON.stringify(value);
  };
