// Decides in the page whether a userscript runs on a URL, exactly as UserScript.matches,
// ScriptUrlPattern and ScriptExclusions do in Java. The early bootstrap inserts this expression
// where it says __URL_PATTERN__. Regular expressions arrive compiled: config.regexPrograms maps
// each /regex/ rule to its RE2 program (UserscriptPatternProgram), which run() executes.
// ASCII only: the finished bootstrap must be.
(function () {
  'use strict';
  // As Java's pattern: its '.' stops at line terminators, '[^/]' does not.
  var MATCH = /^(\*|https?):\/\/([^\/]+)(\/[^\n\r\u0085\u2028\u2029]*)$/;
  var HOST = /^(\[[0-9A-Fa-f:.]+\]|([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\.)*[A-Za-z]([A-Za-z0-9-]*[A-Za-z0-9])?\.?|[0-9]+(\.[0-9]+){3})$/;

  // The parts java.net.URI gives: scheme, lower-cased host, port, raw path and raw query.
  // Characters java.net.URI refuses, or a host it cannot name, make the URL no web URL.
  function parse(url) {
    if (/[\x00-\x20"<>\\^`{|}\x7f]/.test(String(url))) return null;
    var m = /^([A-Za-z][A-Za-z0-9+.\-]*):\/\/([^\/?#]*)([^?#]*)(?:\?([^#]*))?(?:#[\s\S]*)?$/.exec(String(url));
    if (!m) return null;
    var scheme = m[1].toLowerCase();
    if (scheme !== 'http' && scheme !== 'https') return null;
    var authority = m[2];
    if (authority.indexOf('@') >= 0) return null;
    var host = authority;
    var port = -1;
    var close = authority.lastIndexOf(']');
    var colon = authority.lastIndexOf(':');
    if (colon > close) {
      host = authority.substring(0, colon);
      var digits = authority.substring(colon + 1);
      if (digits !== '') {
        if (!/^[0-9]+$/.test(digits)) return null;
        port = parseInt(digits, 10);
      }
    }
    if (!HOST.test(host)) return null;
    return { scheme: m[1], host: host.toLowerCase(), port: port, path: m[3],
      query: m[4] === undefined ? null : m[4] };
  }

  function target(u) {
    return (u.path === '' ? '/' : u.path) + (u.query === null ? '' : '?' + u.query);
  }

  // '*' matches any run, nothing else is special; the first part must start the string and,
  // with a '*', the last part must end it.
  function glob(pattern, text) {
    var parts = pattern.split('*');
    if (parts.length > 1 && !text.endsWith(parts[parts.length - 1])) return false;
    var at = 0;
    for (var i = 0; i < parts.length; i++) {
      var n = text.indexOf(parts[i], at);
      if (n < 0 || (i === 0 && n !== 0)) return false;
      at = n + parts[i].length;
    }
    return parts.length > 1 || at === text.length;
  }

  function hostTail(host, pattern, dotStar, star) {
    if (dotStar) return host.length > pattern.length + 1 && host.startsWith(pattern) && host.charAt(pattern.length) === '.';
    if (star) return host.startsWith(pattern);
    return host === pattern;
  }

  function matchHost(pattern, host) {
    if (pattern === '*') return true;
    var label = pattern.startsWith('*.');
    if (label) pattern = pattern.substring(2);
    var dotStar = pattern.endsWith('.*');
    var star = !dotStar && pattern.endsWith('*');
    if (dotStar) pattern = pattern.substring(0, pattern.length - 2);
    else if (star) pattern = pattern.substring(0, pattern.length - 1);
    if (pattern === '') return false;
    if (hostTail(host, pattern, dotStar, star)) return true;
    if (!label) return false;
    for (var i = host.indexOf('.'); i >= 0; i = host.indexOf('.', i)) {
      i++;
      if (hostTail(host.substring(i), pattern, dotStar, star)) return true;
    }
    return false;
  }

  // An @match or @exclude-match rule.
  function matchRule(rule, u) {
    if (rule === '<all_urls>') return true;
    var m = MATCH.exec(rule);
    if (!m) return false;
    if (m[1] !== '*' && m[1].toLowerCase() !== u.scheme.toLowerCase()) return false;
    return matchHost(m[2].toLowerCase(), u.host) && glob(m[3], target(u));
  }

  function isRegex(source) {
    return source.length > 1 && source.charAt(0) === '/' && source.charAt(source.length - 1) === '/';
  }

  // A glob @include or @exclude: '*' is any run without a newline, ASCII letters ignore case,
  // and the whole URL must match.
  var globs = {};
  function globPattern(source) {
    if (!globs[source]) {
      var body = '';
      for (var i = 0; i < source.length; i++) {
        var c = source.charAt(i);
        if (c === '*') body += '[^\\n]*';
        else if (/[A-Za-z]/.test(c)) body += '[' + c.toLowerCase() + c.toUpperCase() + ']';
        else body += c.replace(/[\\^$.|?+()[\]{}\/-]/g, '\\$&');
      }
      globs[source] = new RegExp('^' + body + '$');
    }
    return globs[source];
  }

  // Flags of the RE2 empty-width assertions that hold between runes before and after.
  function emptyFlags(before, after) {
    var flags = 0;
    if (before < 0) flags |= 0x04 | 0x01;
    else if (before === 10) flags |= 0x01;
    if (after < 0) flags |= 0x08 | 0x02;
    else if (after === 10) flags |= 0x02;
    flags |= word(before) !== word(after) ? 0x10 : 0x20;
    return flags;
  }

  function word(rune) {
    return (rune >= 48 && rune <= 57) || (rune >= 65 && rune <= 90) || (rune >= 97 && rune <= 122) || rune === 95;
  }

  // Finds a match anywhere in text with a program of [op, out, args...] instructions (entry in
  // slot 0): 0 match, 1 fail, 2 empty step, 3 branch, 4 empty-width assertion, 5 rune ranges.
  // Every thread advances one rune at a time, so the work is linear in the text.
  function run(program, text) {
    var runes = [];
    for (var ch of String(text)) runes.push(ch.codePointAt(0));
    var seen = new Int32Array(program.length);
    var current = [];
    for (var pos = 0; pos <= runes.length; pos++) {
      var stamp = pos + 1;
      var flags = emptyFlags(pos > 0 ? runes[pos - 1] : -1, pos < runes.length ? runes[pos] : -1);
      var next = [];
      var stack = current.concat([program[0][1]]);
      while (stack.length) {
        var pc = stack.pop();
        if (seen[pc] === stamp) continue;
        seen[pc] = stamp;
        var inst = program[pc + 1];
        switch (inst[0]) {
          case 0: return true;
          case 2: stack.push(inst[1]); break;
          case 3: stack.push(inst[2], inst[1]); break;
          case 4: if ((inst[2] & ~flags) === 0) stack.push(inst[1]); break;
          case 5:
            if (pos < runes.length) {
              for (var r = 2; r < inst.length; r += 2) {
                if (runes[pos] >= inst[r] && runes[pos] <= inst[r + 1]) { next.push(inst[1]); break; }
              }
            }
            break;
        }
      }
      current = next;
    }
    return false;
  }

  // An @include or @exclude; null when its regex has no program, which makes the script run
  // nowhere, as a pattern Java could not compile does.
  function pattern(source, url, programs) {
    if (!isRegex(source)) return globPattern(source).test(url);
    var program = programs[source];
    return program ? run(program, url) : null;
  }

  // A rule of the user's exclusions (ScriptExclusions), already normalized by Java.
  function excluded(rule, u, url, programs) {
    if (isRegex(rule)) return pattern(rule, url, programs) !== false;
    var m = /^(\*|https?):\/\/([^\/]+)(\/.*)$/i.exec(rule);
    if (!m) return false;
    if (m[1] !== '*' && m[1].toLowerCase() !== u.scheme.toLowerCase()) return false;
    var authority = m[2];
    var port = -1;
    var colon = authority.lastIndexOf(':');
    if (colon > authority.lastIndexOf(']')) {
      if (authority.substring(colon + 1) !== '*') port = parseInt(authority.substring(colon + 1), 10);
      authority = authority.substring(0, colon);
    }
    var subdomains = authority.startsWith('*.');
    var host = subdomains ? authority.substring(2) : authority;
    if (host !== '*' && host !== u.host && (!subdomains || !u.host.endsWith('.' + host))) return false;
    var effective = u.port !== -1 ? u.port : u.scheme.toLowerCase() === 'https' ? 443 : 80;
    if (port !== -1 && port !== effective) return false;
    return glob(m[3], target(u));
  }

  return {
    parse: parse,
    // Whether the script with this config runs on url: its @match or @include, none of its
    // @exclude-match or @exclude, none of the user's exclusions, and not a disabled site.
    matches: function (config, url) {
      var u = parse(url);
      if (!u) return false;
      var info = config.info || {};
      var programs = config.regexPrograms || {};
      var includes = (info.includes || []).map(function (p) { return pattern(p, url, programs); });
      var excludes = (info.excludes || []).map(function (p) { return pattern(p, url, programs); });
      if (includes.indexOf(null) >= 0 || excludes.indexOf(null) >= 0) return false;
      var wanted = (info.matches || []).some(function (r) { return matchRule(r, u); }) || includes.indexOf(true) >= 0;
      if (!wanted || excludes.indexOf(true) >= 0) return false;
      if ((info.excludeMatches || []).some(function (r) { return matchRule(r, u); })) return false;
      if ((config.excludeMatch || []).some(function (r) { return excluded(r, u, url, programs); })) return false;
      return (config.disabledSites || []).indexOf(u.host) < 0;
    }
  };
})()
