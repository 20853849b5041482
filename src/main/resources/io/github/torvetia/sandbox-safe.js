  // Built-ins captured when the runtime is built, at document start, before page code or a
  // userscript can replace them; the runtime's own code uses these.
  var safeJSON = { parse: JSON.parse, stringify: JSON.stringify };
  var safeKeys = Object.keys;
  var SafePromise = Promise;
  var safeApply = Function.prototype.call.bind(Function.prototype.apply);
  var safeTimeout = typeof setTimeout === 'function' ? setTimeout : function (fn) { SafePromise.resolve().then(fn); };
  var safeFunction = Function;
  var safeHas = Function.prototype.call.bind(Object.prototype.hasOwnProperty);

  function own(object, name) {
    return object != null && safeHas(object, name);
  }

  // Base64 and UTF-8, as the bridge carries bytes: request bodies, response chunks, downloads.
  var B64 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';
  function toBase64(bytes) {
    var out = '';
    for (var i = 0; i < bytes.length; i += 3) {
      var n = bytes[i] << 16 | (i + 1 < bytes.length ? bytes[i + 1] << 8 : 0) | (i + 2 < bytes.length ? bytes[i + 2] : 0);
      out += B64.charAt(n >> 18 & 63) + B64.charAt(n >> 12 & 63)
        + (i + 1 < bytes.length ? B64.charAt(n >> 6 & 63) : '=') + (i + 2 < bytes.length ? B64.charAt(n & 63) : '=');
    }
    return out;
  }

  function fromBase64(text) {
    text = String(text).replace(/[^A-Za-z0-9+\/]/g, '');
    var bytes = new Uint8Array(text.length * 3 >> 2);
    for (var i = 0, at = 0, n = 0, bits = 0; i < text.length; i++) {
      n = n << 6 | B64.indexOf(text.charAt(i));
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        bytes[at++] = n >> bits & 255;
      }
    }
    return bytes;
  }

  function utf8Decode(bytes) {
    var out = '';
    for (var i = 0; i < bytes.length; ) {
      var b = bytes[i++], code = b, extra = 0;
      if (b >= 0xf0) { code = b & 7; extra = 3; } else if (b >= 0xe0) { code = b & 15; extra = 2; } else if (b >= 0xc0) { code = b & 31; extra = 1; }
      for (; extra > 0 && i < bytes.length; extra--) code = code << 6 | bytes[i++] & 63;
      out += String.fromCodePoint(code > 0x10ffff ? 0xfffd : code);
    }
    return out;
  }

  function concatBytes(chunks) {
    var length = 0;
    for (var i = 0; i < chunks.length; i++) length += chunks[i].length;
    var all = new Uint8Array(length);
    for (var j = 0, at = 0; j < chunks.length; j++) {
      all.set(chunks[j], at);
      at += chunks[j].length;
    }
    return all;
  }

  // Bytes of a body a script hands over: a string, a buffer or view, a Blob, or a form.
  function bodyBytes(body) {
    if (body instanceof ArrayBuffer) return SafePromise.resolve({ bytes: new Uint8Array(body) });
    if (ArrayBuffer.isView(body)) return SafePromise.resolve({ bytes: new Uint8Array(body.buffer, body.byteOffset, body.byteLength) });
    if (typeof Blob === 'function' && body instanceof Blob) {
      return body.arrayBuffer().then(function (buffer) { return { bytes: new Uint8Array(buffer), type: body.type }; });
    }
    if (typeof FormData === 'function' && body instanceof FormData) {
      var form = new Response(body);
      return form.arrayBuffer().then(function (buffer) {
        return { bytes: new Uint8Array(buffer), type: form.headers.get('content-type') };
      });
    }
    if (typeof URLSearchParams === 'function' && body instanceof URLSearchParams) {
      return SafePromise.resolve({ text: body.toString(), type: 'application/x-www-form-urlencoded;charset=UTF-8' });
    }
    return SafePromise.resolve({ text: String(body) });
  }
