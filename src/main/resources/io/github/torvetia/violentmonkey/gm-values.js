  // Script values. Each script keeps its own copy of the stored values, encoded as Java stores
  // them ('{"value":...}', '{}' for undefined, or 'nNaN', 'nInfinity', 'n-Infinity'), so reads
  // answer at once. Writes change the copy, tell the listeners and go to Java as one "values"
  // request per script and batch; Java's patches from other frames and tabs arrive with each
  // exchange, except for keys this frame is still writing.
  function encodeValue(value) {
    if (typeof value === 'number' && !isFinite(value)) return 'n' + String(value);
    return value === undefined ? '{}' : safeJSON.stringify({ value: value });
  }

  function decodeValue(encoded) {
    if (encoded == null) return undefined;
    if (encoded.charAt(0) === 'n') return Number(encoded.slice(1));
    return safeJSON.parse(encoded).value;
  }

  function changed(script, name, before, after, remote) {
    if (before === after) return;
    script.valueListeners.forEach(function (listener) {
      if (listener.key === name) {
        guard(script, listener.callback, null, [name, decodeValue(before), decodeValue(after), remote]);
      }
    });
  }

  function receiveValues(script, patch, reset) {
    var store = script.values;
    if (reset) {
      for (var name in store) {
        if (!own(patch, name) && !script.writing[name]) {
          var old = store[name];
          delete store[name];
          changed(script, name, old, undefined, true);
        }
      }
    }
    for (var key in patch) {
      if (script.writing[key]) continue;
      var before = store[key];
      if (patch[key] === null) delete store[key];
      else store[key] = patch[key];
      changed(script, key, before, store[key], true);
    }
  }

  // Sets (encoded string) or removes (null) keys, locally at once and in Java with the next batch.
  function writeValues(script, entries) {
    var set = {}, remove = [];
    for (var key in entries) {
      var before = script.values[key];
      if (entries[key] === null) {
        delete script.values[key];
        remove.push(key);
      } else {
        script.values[key] = entries[key];
        set[key] = entries[key];
      }
      script.writing[key] = (script.writing[key] || 0) + 1;
      changed(script, key, before, script.values[key], false);
    }
    return request(script, 'values', { set: set, remove: remove }).then(function (reply) {
      for (var name in entries) {
        if (--script.writing[name] === 0) delete script.writing[name];
      }
      if (reply.error) {
        // Java sends the stored values back with a refused write.
        if (reply.values) receiveValues(script, reply.values, true);
        throw new Error(reply.error);
      }
      var patch = reply.valuePatch || {};
      for (var stored in patch) {
        if (script.writing[stored]) continue;
        if (patch[stored] === null) delete script.values[stored];
        else script.values[stored] = patch[stored];
      }
    });
  }

  function valueApi(script) {
    return {
      getValue: function (name, fallback) {
        var encoded = script.values[String(name)];
        return encoded === undefined ? fallback : decodeValue(encoded);
      },
      getValues: function (names) {
        var result = {};
        if (Array.isArray(names)) {
          names.forEach(function (name) {
            if (script.values[name] !== undefined) result[name] = decodeValue(script.values[name]);
          });
        } else {
          for (var name in names) {
            result[name] = script.values[name] === undefined ? names[name] : decodeValue(script.values[name]);
          }
        }
        return result;
      },
      listValues: function () {
        return safeKeys(script.values);
      },
      setValue: function (name, value) {
        var entries = {};
        entries[String(name)] = encodeValue(value);
        return writeValues(script, entries);
      },
      setValues: function (values) {
        var entries = {};
        for (var name in values) entries[name] = encodeValue(values[name]);
        return writeValues(script, entries);
      },
      deleteValue: function (name) {
        var entries = {};
        entries[String(name)] = null;
        return writeValues(script, entries);
      },
      deleteValues: function (names) {
        var entries = {};
        names.forEach(function (name) { entries[String(name)] = null; });
        return writeValues(script, entries);
      },
      addValueChangeListener: function (name, callback) {
        script.listenerIds = (script.listenerIds || 0) + 1;
        var id = String(script.listenerIds);
        script.valueListeners.push({ id: id, key: String(name), callback: callback });
        return id;
      },
      removeValueChangeListener: function (id) {
        script.valueListeners = script.valueListeners.filter(function (listener) { return listener.id !== String(id); });
      }
    };
  }
