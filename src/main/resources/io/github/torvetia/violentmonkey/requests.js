  // GM_xmlhttpRequest. Java makes the request ("xhr") and answers with events: "headers",
  // "upload" and "progress" (xhrEvent), the body in base64 chunks (xhrData, by offset), then a
  // final reply with the result or an error. The script's callbacks get a response object as
  // XMLHttpRequest's handlers would see it.
  function xmlHttpRequest(script, details) {
    details = details || {};
    var chunks = [], loaded = 0, head = null, state = { aborted: false, id: null, stream: null };
    var responseType = String(details.responseType || '');
    function response(readyState, result) {
      var info = result || head || {};
      var out = { readyState: readyState, status: info.status || 0, statusText: info.statusText || '',
        responseHeaders: info.responseHeaders || '', finalUrl: info.finalUrl || String(details.url),
        loaded: loaded, total: info.total || 0, lengthComputable: !!info.lengthComputable,
        context: details.context, response: null, responseText: '', responseXML: null };
      if (readyState === 4 && result) {
        var bytes = concatBytes(chunks);
        var mime = String(result.mime || '');
        var text = utf8Decode(bytes);
        out.responseText = text;
        if (responseType === 'arraybuffer') out.response = bytes.buffer;
        else if (responseType === 'blob') out.response = new Blob([bytes], { type: mime });
        else if (responseType === 'stream') out.response = state.stream;
        else if (responseType === 'json') {
          try {
            out.response = safeJSON.parse(text);
          } catch (e) {
            out.response = undefined;
          }
        } else if (responseType === 'document') {
          out.response = out.responseXML = new DOMParser().parseFromString(text, /xml/.test(mime) ? mime : 'text/html');
        } else out.response = text;
      }
      return out;
    }
    function call(name, value) {
      var handler = name === 'upload' ? details.upload && details.upload.onprogress : details[name];
      if (typeof handler === 'function') guard(script, handler, null, [value]);
    }
    var sent = bodyBytes(details.data == null ? '' : details.data).then(function (body) {
      if (state.aborted) return null;
      var headers = {};
      for (var name in details.headers || {}) headers[name] = String(details.headers[name]);
      if (body.type && !Object.keys(headers).some(function (h) { return h.toLowerCase() === 'content-type'; })) {
        headers['Content-Type'] = body.type;
      }
      var data = { url: String(details.url), method: String(details.method || 'GET').toUpperCase(),
        headers: headers, anonymous: !!details.anonymous, timeout: Number(details.timeout || 0),
        responseType: responseType, redirect: details.redirect || 'follow',
        upload: !!(details.upload && details.upload.onprogress) };
      if (details.overrideMimeType) data.overrideMimeType = String(details.overrideMimeType);
      if (details.user !== undefined) data.user = String(details.user);
      if (details.password !== undefined) data.password = String(details.password);
      if (details.data != null) {
        if (body.bytes) data.body = toBase64(body.bytes);
        else data.data = body.text;
      }
      if (responseType === 'stream' && typeof ReadableStream === 'function') {
        new ReadableStream({ start: function (controller) { state.stream = controller; } });
      }
      call('onloadstart', response(1));
      var done = request(script, 'xhr', data, function (event) {
        if (event.event === 'xhrEvent' && event.phase === 'headers') {
          head = event.result;
          call('onreadystatechange', response(2));
        } else if (event.event === 'xhrEvent' && event.phase === 'upload') {
          call('upload', { loaded: event.loaded, total: event.total, lengthComputable: event.total >= 0 });
        } else if (event.event === 'xhrData' && event.offset === loaded) {
          var bytes = fromBase64(event.base64);
          chunks.push(bytes);
          loaded += bytes.length;
          if (state.stream && state.stream.enqueue) state.stream.enqueue(bytes);
          call('onreadystatechange', response(3));
          call('onprogress', response(3));
        }
      });
      state.id = done.id;
      return done;
    });
    var finished = sent.then(function (reply) {
      if (!reply || state.aborted) return null;
      if (reply.error) {
        var failed = response(4);
        failed.error = reply.error;
        call(reply.timeout ? 'ontimeout' : 'onerror', failed);
        call('onloadend', failed);
        if (state.stream && state.stream.error) state.stream.error(new Error(reply.error));
        throw failed;
      }
      if (state.stream && state.stream.close) state.stream.close();
      var result = response(4, reply.result);
      call('onreadystatechange', result);
      call('onload', result);
      call('onloadend', result);
      return result;
    });
    finished.abort = function () {
      if (state.aborted) return;
      state.aborted = true;
      if (state.id) cancel(script, state.id);
      call('onabort', response(0));
      call('onloadend', response(0));
    };
    return finished;
  }
