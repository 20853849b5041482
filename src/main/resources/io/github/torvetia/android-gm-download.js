  // GM_download. A URL is fetched by Java; a Blob, File, blob: or data: URL is the page's own
  // data: up to 4 MiB goes inline in base64, more goes in 1 MiB chunks ("downloadChunk") once
  // Java answers "downloadReady". The final reply carries the saved file or the error.
  var INLINE_BYTES = 4 * 1024 * 1024;
  var CHUNK_BYTES = 1024 * 1024;

  function download(script, details, name) {
    if (typeof details !== 'object' || details instanceof Blob) details = { url: details, name: name };
    var state = { aborted: false, id: null };
    function call(handler, value) {
      if (typeof details[handler] === 'function') guard(script, details[handler], null, [value]);
    }
    var source = details.url;
    var local = typeof source === 'object' ? SafePromise.resolve(source)
      : /^(blob|data):/i.test(String(source)) ? fetch(String(source)).then(function (r) { return r.blob(); }) : null;
    var prepared = (local ? local.then(function (blob) {
      return blob.arrayBuffer().then(function (buffer) { return { bytes: new Uint8Array(buffer), mime: blob.type }; });
    }) : SafePromise.resolve(null)).then(function (blob) {
      if (state.aborted) return null;
      var data = { name: String(details.name || ''), saveAs: !!details.saveAs,
        progress: typeof details.onprogress === 'function', timeout: Number(details.timeout || 0) };
      if (details.headers) data.headers = details.headers;
      if (details.anonymous) data.anonymous = true;
      if (details.method) data.method = String(details.method);
      if (details.data != null) data.data = String(details.data);
      if (details.user !== undefined) data.user = String(details.user);
      if (details.password !== undefined) data.password = String(details.password);
      if (blob) {
        data.mime = blob.mime || 'application/octet-stream';
        if (blob.bytes.length <= INLINE_BYTES) data.base64 = toBase64(blob.bytes);
        else data.streamSize = blob.bytes.length;
      } else data.url = String(source);
      var done = request(script, 'download', data, function (event) {
        if (event.event === 'downloadProgress') {
          call('onprogress', { loaded: event.loaded, total: event.total, lengthComputable: event.total > 0 });
        } else if (event.event === 'downloadReady' && data.streamSize !== undefined) {
          for (var offset = 0; offset < blob.bytes.length; offset += CHUNK_BYTES) {
            var piece = blob.bytes.subarray(offset, offset + CHUNK_BYTES);
            request(script, 'downloadChunk', { transfer: done.id, offset: offset, base64: toBase64(piece),
              last: offset + piece.length >= blob.bytes.length });
          }
        }
      });
      state.id = done.id;
      return done;
    });
    var finished = prepared.then(function (reply) {
      if (!reply || state.aborted) return null;
      if (reply.error) {
        var failure = { error: reply.error, details: reply.error };
        call(reply.timeout ? 'ontimeout' : 'onerror', failure);
        throw failure;
      }
      call('onload', reply.result);
      return reply.result;
    });
    finished.abort = function () {
      if (state.aborted) return;
      state.aborted = true;
      if (state.id) cancel(script, state.id);
      call('onabort', {});
    };
    return finished;
  }
