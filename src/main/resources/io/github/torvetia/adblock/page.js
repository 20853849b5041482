// The page side of element hiding and of the element picker. AdBlockCosmetics runs it in its own
// isolated world of each document and calls ChromeAdblockPage.install(binding, key). Messages go
// to Java through the binding as JSON ({type, id, documentId, ...}); Java answers a request with
// globalThis[key].reply(id, result, error) and drives the document with start, refresh, reset,
// heartbeat, dispose and action.
//
// A document reports the hashes of its class and id names; Java's engine answers with a plan:
// the CSS rules for the document's own sheet (applied by Java with the plan's ticket) and the
// procedural filters, which this file applies to matching elements itself.
var ChromeAdblockPage = {
  install: function (binding, key) {
    if (globalThis[key]) return;
    var send = globalThis[binding];
    var documentId = null;
    var nextId = 0;
    var waiting = {};
    var seen = new Set();
    var procedural = [];
    var hidden = new Set();
    var irreversible = false;
    var observer = null;
    var timer = 0;
    var picker = null;

    function post(message) {
      message.documentId = documentId;
      send(JSON.stringify(message));
    }

    function request(type, fields) {
      var id = ++nextId;
      var message = Object.assign({ type: type, id: id }, fields || {});
      return new Promise(function (resolve, reject) {
        waiting[id] = { resolve: resolve, reject: reject };
        post(message);
      });
    }

    // The same string hash engine.js compares: ".class" and "#id".
    function hash(text) {
      var value = 5381;
      for (var index = 0; index < text.length; index++) value = (value * 33 + text.charCodeAt(index)) | 0;
      return value >>> 0;
    }

    // Hashes of class and id names not reported before; at most 20000 a document.
    function survey(root) {
      var found = [];
      var elements = root.querySelectorAll ? root.querySelectorAll('[class],[id]') : [];
      for (var index = 0; index < elements.length && seen.size < 20000; index++) {
        var element = elements[index];
        var names = Array.prototype.map.call(element.classList, function (name) { return '.' + name; });
        if (element.id) names.push('#' + element.id);
        names.forEach(function (name) {
          var value = hash(name);
          if (!seen.has(value)) {
            seen.add(value);
            found.push(value);
          }
        });
      }
      return found;
    }

    function text(element) {
      return element.textContent || '';
    }

    function pattern(arg) {
      var regex = /^\/(.*)\/([imsu]*)$/.exec(arg);
      return regex ? new RegExp(regex[1], regex[2]) : { test: function (value) { return value.indexOf(arg) >= 0; } };
    }

    var OPERATORS = ['has-text', 'has', 'not', 'min-text-length', 'upward'];

    // Whether every operator of a compiled procedural filter, nested ones too, is one select runs.
    function known(filter) {
      return (filter.tasks || []).every(function (task) {
        return OPERATORS.indexOf(task[0]) >= 0 && (task[0] !== 'has' && task[0] !== 'not' || known(task[1]));
      });
    }

    // Elements a compiled procedural filter selects (one whose operators are all known).
    function select(filter, roots) {
      var elements = [];
      roots.forEach(function (root) {
        var found = filter.selector ? root.querySelectorAll(filter.selector) : [root];
        Array.prototype.forEach.call(found, function (element) { elements.push(element); });
      });
      (filter.tasks || []).forEach(function (task) {
        var op = task[0], arg = task[1];
        if (op === 'has-text') elements = elements.filter(function (element) { return pattern(arg).test(text(element)); });
        else if (op === 'has') elements = elements.filter(function (element) { return select(arg, [element]).length > 0; });
        else if (op === 'not') elements = elements.filter(function (element) { return select(arg, [element]).length === 0; });
        else if (op === 'min-text-length') elements = elements.filter(function (element) { return text(element).length >= Number(arg); });
        else if (op === 'upward') {
          elements = elements.map(function (element) {
            if (/^\d+$/.test(String(arg))) {
              for (var steps = Number(arg); element && steps > 0; steps--) element = element.parentElement;
              return element;
            }
            return element.parentElement && element.parentElement.closest(arg);
          }).filter(Boolean);
        }
      });
      return elements;
    }

    function applyProcedural() {
      // omitted: filters with an operator this file does not run, skipped.
      var stats = { rules: procedural.length, omitted: 0, errors: 0, message: '', irreversible: irreversible };
      procedural.forEach(function (filter) {
        if (!known(filter)) {
          stats.omitted++;
          return;
        }
        try {
          select(filter, [document]).forEach(function (element) {
            var action = filter.action && filter.action[0];
            if (action === 'remove') {
              element.remove();
              stats.irreversible = irreversible = true;
            } else if (action === 'style') {
              element.style.cssText += ';' + filter.action[1];
            } else {
              element.style.setProperty('display', 'none', 'important');
              hidden.add(element);
            }
          });
        } catch (error) {
          stats.errors++;
          stats.message = String(error && error.message || error);
        }
      });
      return stats;
    }

    function unhide() {
      hidden.forEach(function (element) { element.style.removeProperty('display'); });
      hidden.clear();
    }

    function query(fresh) {
      if (documentId === null) return Promise.resolve();
      if (fresh) seen.clear();
      return request('query', { url: location.href, hashes: survey(document) }).then(function (plan) {
        procedural = plan.procedural || [];
        unhide();
        var stats = applyProcedural();
        return request('apply', { ticket: plan.ticket }).then(function () {
          post({ type: 'status', status: { state: plan.enabled ? 'applied' : 'disabled', procedural: stats,
            truncatedSurvey: seen.size >= 20000 } });
        });
      }).catch(function (error) {
        post({ type: 'status', status: { state: 'error', message: String(error && error.message || error) } });
      });
    }

    // New class or id names ask for a new plan; any change runs the procedural filters again.
    function changed() {
      if (timer) return;
      timer = setTimeout(function () {
        timer = 0;
        var fresh = survey(document);
        if (fresh.length) {
          fresh.forEach(function (value) { seen.delete(value); });
          query(false);
        } else applyProcedural();
      }, 200);
    }

    // The element picker: a tap selects an element; its selector, how many elements it matches
    // and where it sits go to Java as picker events.
    function selector(element) {
      var parts = [];
      for (var at = element; at && at.nodeType === 1 && at !== document.documentElement; at = at.parentElement) {
        if (at.id) {
          parts.unshift('#' + CSS.escape(at.id));
          break;
        }
        var part = at.localName + Array.prototype.map.call(at.classList, function (name) { return '.' + CSS.escape(name); }).join('');
        parts.unshift(part);
        if (document.querySelectorAll(parts.join(' > ')).length === 1) break;
      }
      return parts.join(' > ');
    }

    function pickerState(state, extra) {
      var value = Object.assign({ state: state }, extra || {});
      if (picker && picker.element && state !== 'selecting') {
        var box = picker.element.getBoundingClientRect();
        value.selector = value.selector || selector(picker.element);
        value.selectionId = picker.selection;
        value.centerYRatio = (box.top + box.height / 2) / Math.max(1, innerHeight);
        try {
          value.count = document.querySelectorAll(value.selector).length;
          if (value.count === 0) value.error = 'The selector does not match any elements';
        } catch (error) {
          value.error = 'Invalid selector';
        }
      }
      post({ type: 'picker', state: value });
      return value;
    }

    function tapped(event) {
      event.preventDefault();
      event.stopPropagation();
      picker.element = event.target;
      picker.selection++;
      stopListening();
      pickerState('selected');
    }

    function stopListening() {
      document.removeEventListener('click', tapped, true);
    }

    // A selector the picker may preview or save; refusals are in the words AdBlockPanels
    // translates.
    function checked(value) {
      if (location.href !== picker.url) throw new Error('Document URL changed');
      var text = String(value || '').trim();
      if (!text) throw new Error('Empty selector');
      if (text.length > 4096) throw new Error('Selector is too long');
      var found;
      try {
        found = document.querySelectorAll(text);
      } catch (error) {
        throw new Error('Invalid selector');
      }
      for (var index = 0; index < found.length; index++) {
        if (found[index] === document.documentElement || found[index] === document.body) {
          throw new Error('The selector would hide the document or picker');
        }
      }
      return text;
    }

    function action(name, argument) {
      if (name === 'start' || name === 'reselect') {
        picker = picker || { element: null, selection: 0, preview: 0 };
        picker.element = null;
        picker.url = location.href;
        picker.preview++;
        document.addEventListener('click', tapped, true);
        if (name === 'reselect') request('clearPreview');
        return pickerState('selecting');
      }
      if (!picker) {
        if (name === 'cancel') return { state: 'cancelled' };
        throw new Error('Picker is not active');
      }
      if (name === 'parent' && picker.element && picker.element.parentElement
          && picker.element.parentElement !== document.documentElement) {
        picker.element = picker.element.parentElement;
        picker.selection++;
        return pickerState('selected');
      }
      if (name === 'preview') {
        var shown = checked(argument);
        var current = picker;
        var ticket = ++picker.preview;
        return request('preview', { selector: shown }).then(function () {
          // A later preview, unpreview, reselect or cancel supersedes this one.
          if (picker !== current || current.preview !== ticket) throw new Error('Preview was cancelled');
          return pickerState('preview', { selector: shown });
        });
      }
      if (name === 'unpreview') {
        picker.preview++;
        return request('clearPreview').then(function () { return pickerState('selected'); });
      }
      if (name === 'save') {
        return request('save', { selector: checked(argument) }).then(function (result) {
          request('clearPreview');
          picker = null;
          return Object.assign({ state: 'saved' }, result || {});
        });
      }
      if (name === 'cancel') {
        stopListening();
        picker = null;
        return { state: 'cancelled' };
      }
      return pickerState(picker.element ? 'selected' : 'selecting', picker.element ? {} : { error: 'Select an element first' });
    }

    globalThis[key] = {
      start: function (id) {
        documentId = id;
        if (!observer) {
          observer = new MutationObserver(changed);
          observer.observe(document, { subtree: true, childList: true, attributes: true, attributeFilter: ['class', 'id'] });
        }
        return query(true);
      },
      refresh: function () { return query(true); },
      reset: function () { return query(true); },
      heartbeat: function () { return documentId !== null && observer !== null; },
      dispose: function () {
        if (observer) observer.disconnect();
        observer = null;
        documentId = null;
        stopListening();
        unhide();
      },
      reply: function (id, result, error) {
        var entry = waiting[id];
        if (!entry) return;
        delete waiting[id];
        if (error === null) entry.resolve(result);
        else entry.reject(new Error(error));
      },
      action: action
    };
    post({ type: 'ready' });
  }
};
