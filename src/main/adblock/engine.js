// The ad-block engine that AdBlockEngine loads into its JavaScriptSandbox isolate: the project's
// own glue, ChromeAdblock, over @gorhill/ubo-core (network filtering, the filter parser, compiled
// lists, public suffix list, punycode), with core-js for URL and fast-text-encoding for
// TextEncoder, which the isolate lacks. The Maven build bundles it with esbuild into
// io/github/torvetia/adblock/engine.js; the bundle's last value is "ready".
//
// Every ChromeAdblock method answers a JSON text (errors as {"error": ...}), except
// readExportSlice, which answers the slice itself. Network filters go to ubo-core's engine;
// cosmetic and scriptlet filters are kept here by host. A list compiled once can be exported
// (readExportSlice) and added again later from Java's cache (addCompiledChunk).
import { timers } from './isolate.js';
import 'fast-text-encoding';
import 'core-js/actual/url';
import 'core-js/actual/url-search-params';
import * as sfp from '@gorhill/ubo-core/js/static-filtering-parser.js';
import { CompiledListReader, CompiledListWriter } from '@gorhill/ubo-core/js/static-filtering-io.js';
import { FilteringContext } from '@gorhill/ubo-core/js/filtering-context.js';
import snfe from '@gorhill/ubo-core/js/static-net-filtering.js';
import publicSuffixList from '@gorhill/ubo-core/lib/publicsuffixlist/publicsuffixlist.js';
import punycode from '@gorhill/ubo-core/lib/punycode.js';
import redirectableResources from '@gorhill/ubo-core/js/redirect-resources.js';
import { scriptletLibrary, scriptletNames } from './scriptlets.js';

// The preparser's environment: Chromium on a phone.
const ENV = ['chromium', 'mobile', 'ublock'];
const MAX_ORIGINS = 4;
const CSS_CHUNK = 64;

let config = {};
let generation = 0;
let cosmetics = [];
let scriptlets = [];
let origins = new Map();
let sourceCounts = {};
let ruleCounts = {};
let responseModifiers = false;
let exported = '';

// Redirect tokens (names and aliases) to the canonical resource name.
const redirectNames = new Map();
for (const [name, details] of redirectableResources) {
  redirectNames.set(name, name);
  for (const alias of [].concat(details.alias || [])) redirectNames.set(alias, name);
}
const redirectEngine = {
  hasToken: (token) => redirectNames.has(token),
  tokenToURL: (fctxt, token) => redirectNames.get(token),
};

function hostnameOf(url) {
  try {
    return new URL(url).hostname.toLowerCase();
  } catch (e) {
    return '';
  }
}

// The host and each of its parent domains, then its entity ("example.*").
function hostKeys(host) {
  const keys = [];
  for (let at = host; at; at = at.includes('.') ? at.slice(at.indexOf('.') + 1) : '') keys.push(at);
  const domain = publicSuffixList.getDomain(host);
  const suffix = publicSuffixList.getPublicSuffix(host);
  if (domain && suffix && domain.length > suffix.length) keys.push(domain.slice(0, -suffix.length) + '*');
  return keys;
}

// A filter's list of hostnames: {hosts, not}. An empty hosts list is generic.
function filterHosts(parser) {
  const hosts = [];
  const not = [];
  const domains = parser.getExtFilterDomainIterator();
  for (let step = domains.next(); step && !step.done; step = domains.next()) {
    if (!step.value.bad) (step.value.not ? not : hosts).push(step.value.hn);
  }
  return { hosts, not };
}

// Origins are found by the filter's text, or by its pattern alone, since the engine reports a
// network filter with its options rewritten ("$xmlhttprequest" as "$xhr").
function originKeys(raw) {
  const pattern = raw.replace(/\$[^$\/]*$/, '');
  return pattern === raw ? [raw] : [raw, pattern];
}

function remember(raw, origin) {
  for (const key of originKeys(raw)) {
    let list = origins.get(key);
    if (list === undefined) origins.set(key, (list = []));
    if (list.length < MAX_ORIGINS) list.push(origin);
  }
}

// A list's text for this environment: lines in branches of !#if it drops are emptied, so the
// lines keep their numbers.
function kept(text) {
  const bounds = sfp.utils.preparser.splitter(text, ENV);
  let out = '';
  for (let index = 0; index + 1 < bounds.length; index++) {
    const slice = text.slice(bounds[index], bounds[index + 1]);
    out += (index & 1) === 0 ? slice : slice.replace(/[^\n]/g, '');
  }
  return out;
}

// An !#include names a file beside its list: no other address, no way out of the folder.
function includeURL(listURL, path) {
  if (path.includes('..')) throw new Error('!#include may not reach a parent directory: ' + path);
  if (/^[a-z][a-z0-9+.-]*:/i.test(path) || path.startsWith('/')) throw new Error('!#include outside the list folder: ' + path);
  return listURL.slice(0, listURL.lastIndexOf('/') + 1) + path;
}

// The lines of a list with its included documents in place, each run of lines with the document
// it comes from and the number of its first line there.
function expand(list) {
  const documents = list.documents || [];
  const seen = new Set();
  const parts = [];
  const visit = (text, url, resource) => {
    const lines = kept(text).split(/\r?\n/);
    let start = 0;
    lines.forEach((line, index) => {
      const include = /^!#include +(\S+)/.exec(line);
      if (!include) return;
      parts.push({ lines: lines.slice(start, index), resource, first: start + 1 });
      start = index + 1;
      let childURL;
      try {
        childURL = includeURL(url, include[1]);
      } catch (error) {
        return;
      }
      const child = documents.find((document) => document.url === childURL || document.finalURL === childURL);
      if (child === undefined || seen.has(child.url)) return;
      seen.add(child.url);
      visit(child.text || '', child.finalURL || child.url, child.url);
    });
    parts.push({ lines: lines.slice(start), resource, first: start + 1 });
  };
  visit(list.text || '', list.finalURL || list.id, list.finalURL || list.id);
  return parts;
}

function compile(list) {
  const writer = new CompiledListWriter();
  const compiler = snfe.createCompiler();
  const parser = new sfp.AstFilterParser({ maxTokenLength: snfe.MAX_TOKEN_LENGTH, trustedSource: list.trusted === true });
  const chunk = { id: list.id, compiled: '', cosmetics: [], scriptlets: [], origins: [], count: 0, responseModifiers: false,
    kinds: { networkRules: 0, cosmeticRules: 0, scriptletRules: 0, diagnosticCount: 0 } };
  for (const { lines, resource, first } of expand(list)) {
    for (let index = 0; index < lines.length; index++) {
      const line = lines[index].trim();
      if (line === '' || line.startsWith('!')) continue;
      parser.parse(line);
      // A line the parser rejects is a diagnostic even when it is not called a filter.
      if (parser.isFilter() === false && !parser.hasError()) continue;
      let accepted = false;
      let kind = 'diagnosticCount';
      if (parser.hasError()) {
        // Counted as a diagnostic below.
      } else if (parser.isNetworkFilter()) {
        accepted = compiler.compile(parser, writer);
        kind = 'networkRules';
        if (accepted && /\$(.*,)?~?(csp|permissions)\b/.test(line)) chunk.responseModifiers = true;
      } else if (parser.isScriptletFilter()) {
        const args = parser.getScriptletArgs();
        const { hosts, not } = filterHosts(parser);
        chunk.scriptlets.push({ hosts, not, exception: parser.isException(), args, raw: line });
        accepted = true;
        kind = 'scriptletRules';
      } else if (parser.isCosmeticFilter() && parser.result.compiled !== undefined) {
        const { hosts, not } = filterHosts(parser);
        const selector = parser.result.compiled;
        // A generic filter's first class or id, hashed once here for the page's report to meet.
        const token = hosts.length === 0 ? /^([.#][A-Za-z0-9_-]+)/.exec(selector) : null;
        chunk.cosmetics.push({ hosts, not, exception: parser.isException(), selector, token: token ? hash(token[1]) : null, raw: line });
        accepted = true;
        kind = 'cosmeticRules';
      }
      // A filter that has an error or that no part of the engine takes is a diagnostic.
      chunk.kinds[accepted ? kind : 'diagnosticCount']++;
      if (!accepted) continue;
      chunk.count++;
      chunk.origins.push([line, { source: list.id, resource, line: first + index, raw: line }]);
    }
  }
  chunk.compiled = writer.toString();
  return chunk;
}

function add(chunk) {
  snfe.fromCompiled(new CompiledListReader(chunk.compiled));
  cosmetics.push(...chunk.cosmetics);
  scriptlets.push(...chunk.scriptlets);
  for (const [raw, origin] of chunk.origins) remember(raw, origin);
  sourceCounts[chunk.id] = (sourceCounts[chunk.id] || 0) + chunk.count;
  for (const [kind, count] of Object.entries(chunk.kinds)) ruleCounts[kind] = (ruleCounts[kind] || 0) + count;
  responseModifiers = responseModifiers || chunk.responseModifiers;
}

// Whether a host-scoped filter applies on host: one of its hosts is the host, a parent or its
// entity, and none of its negated ones; a generic filter applies unless negated there.
function applies(filter, keys) {
  if (filter.not.some((host) => keys.includes(host))) return false;
  return filter.hosts.length === 0 || filter.hosts.some((host) => keys.includes(host));
}

function origin(raw) {
  for (const key of originKeys(raw)) if (origins.has(key)) return origins.get(key);
  return [];
}

function context(request, type) {
  const fctxt = new FilteringContext();
  fctxt.setURL(request.url);
  fctxt.setDocOriginFromURL(request.originURL || request.topURL || request.url);
  fctxt.setType(type);
  fctxt.setMethod(request.method || 'GET');
  return fctxt;
}

function match(request, details) {
  const site = hostnameOf(request.topURL || request.originURL || '');
  if (site && (config.disabledSites || []).some((entry) => String(entry).toLowerCase() === site)) {
    return { action: 'allow', reason: 'site-exception', rule: '' };
  }
  const type = request.type || 'other';
  const fctxt = context(request, type);
  const verdict = snfe.matchRequest(fctxt);
  const log = verdict !== 0 ? snfe.toLogData() : undefined;
  const rule = log ? log.raw : '';
  const decision = { action: 'allow', reason: verdict === 2 ? 'exception' : 'no-match', rule };
  if (verdict === 1) {
    decision.action = 'block';
    decision.reason = 'filter';
    const redirects = snfe.redirectRequest(redirectEngine, fctxt);
    if (redirects !== undefined && fctxt.redirectURL !== undefined) {
      decision.action = 'redirect';
      decision.redirectResource = fctxt.redirectURL;
      decision.modifiers = redirects.map((directive) => ({ rule: directive.logData().raw, origins: origin(directive.logData().raw) }));
    }
  } else {
    const removed = snfe.filterQuery(fctxt);
    if (removed !== undefined && fctxt.redirectURL !== undefined && fctxt.redirectURL !== request.url) {
      decision.action = 'rewrite';
      decision.reason = 'removeparam';
      decision.rewriteURL = fctxt.redirectURL;
      decision.evaluatedURL = request.url;
      decision.modifiers = removed.map((directive) => ({ rule: directive.logData().raw, origins: origin(directive.logData().raw) }));
    }
    if (type === 'main_frame' || type === 'sub_frame') {
      const csp = snfe.matchAndFetchModifiers(fctxt, 'csp') || [];
      const permissions = snfe.matchAndFetchModifiers(fctxt, 'permissions') || [];
      const values = (list) => list.filter((item) => item.result === 1).map((item) => item.value);
      if (values(csp).length || values(permissions).length) {
        decision.responseModifiers = { csp: values(csp), permissions: values(permissions) };
      }
    }
  }
  if (details && rule) decision.origins = origin(rule);
  return decision;
}

// Cosmetic filters for a document: the host's own, and the generic ones whose first class or id
// the page reports among its hashes (or that have none), less the exceptions.
function cosmetic(request) {
  const keys = hostKeys(hostnameOf(request.url));
  const hashes = new Set(request.hashes || []);
  const excepted = new Set();
  for (const filter of cosmetics) {
    if (filter.exception && applies(filter, keys)) excepted.add(filter.selector);
  }
  const css = [];
  const procedural = [];
  for (const filter of cosmetics) {
    if (filter.exception || excepted.has(filter.selector) || !applies(filter, keys)) continue;
    if (filter.token !== null && !hashes.has(filter.token)) continue;
    if (filter.selector.startsWith('{')) procedural.push(JSON.parse(filter.selector));
    else css.push(filter.selector);
  }
  const rules = [];
  for (let at = 0; at < css.length && rules.length < 256; at += CSS_CHUNK) {
    rules.push(css.slice(at, at + CSS_CHUNK).join(',\n') + '\n{display:none!important;}');
  }
  return { documentId: request.documentId, url: request.url, sessionId: globalThis.__adblockSession,
    revision: generation, enabled: config.enabled === true, css: rules, procedural };
}

// The same string hash page.js reports for each class (".name") and id ("#name").
function hash(text) {
  let value = 5381;
  for (let index = 0; index < text.length; index++) value = (value * 33 + text.charCodeAt(index)) | 0;
  return value >>> 0;
}

function scriptletName(name) {
  const bare = name.replace(/\.js$/, '');
  return scriptletNames.get(bare) || bare;
}

// The scriptlet calls for a host: its own and the generic ones, less the exceptions (an empty
// exception turns them all off there).
function scriptletCalls(keys) {
  const excepted = new Set();
  for (const filter of scriptlets) {
    if (filter.exception && applies(filter, keys)) {
      excepted.add(filter.args.length === 0 ? '*' : JSON.stringify([scriptletName(filter.args[0]), ...filter.args.slice(1)]));
    }
  }
  if (excepted.has('*')) return [];
  const calls = [];
  const added = new Set();
  for (const filter of scriptlets) {
    if (filter.exception || filter.args.length === 0 || !applies(filter, keys)) continue;
    const call = [scriptletName(filter.args[0]), ...filter.args.slice(1)];
    const key = JSON.stringify(call);
    if (!excepted.has(key) && scriptletLibrary.has(call[0]) && !added.has(key)) {
      added.add(key);
      calls.push(call);
    }
  }
  return calls;
}

// A program for scriptlet-bootstrap.js: the scriptlets it needs and, per host key, the calls.
function program(table) {
  const used = new Set();
  for (const calls of Object.values(table)) for (const call of calls) used.add(call[0]);
  if (used.size === 0) return '';
  const library = [...used].map((name) => JSON.stringify(name) + ':' + scriptletLibrary.get(name).toString()).join(',\n');
  return 'var library = {' + library + '};\nvar table = ' + JSON.stringify(table) + ';\n'
    + 'run(library, table);\n';
}

function answer(fn) {
  return function () {
    try {
      return JSON.stringify(fn.apply(null, arguments) || {});
    } catch (error) {
      return JSON.stringify({ error: String(error && error.message || error) });
    }
  };
}

globalThis.ChromeAdblock = {
  beginPrepare: answer((psl, options) => {
    publicSuffixList.parse(psl, punycode.toASCII);
    snfe.reset();
    config = options || {};
    cosmetics = [];
    scriptlets = [];
    origins = new Map();
    sourceCounts = {};
    ruleCounts = {};
    responseModifiers = false;
    exported = '';
    return { started: true };
  }),
  addList: answer((list, capture) => {
    const chunk = compile(list);
    add(chunk);
    exported = capture ? JSON.stringify(chunk) : '';
    return { count: chunk.count, exportLength: exported.length };
  }),
  addCompiledChunk: answer((chunk) => {
    add(chunk);
    return { count: chunk.count };
  }),
  readExportSlice: (offset, length) => exported.slice(offset, offset + length),
  clearExport: answer(() => {
    exported = '';
  }),
  finishPrepare: answer(() => {
    snfe.freeze();
    generation++;
    return { ready: true, enabled: config.enabled === true, generation, scriptletsPerHost: true,
      hasResponseModifiers: responseModifiers, sourceCounts, filters: snfe.getFilterCount(), ...ruleCounts };
  }),
  configure: answer((options) => {
    config = options || {};
    generation++;
    return { enabled: config.enabled === true, generation };
  }),
  match: answer((request, details) => match(request, details)),
  matchPopup: answer((request) => {
    const fctxt = context(request, 'popup');
    const verdict = snfe.matchRequest(fctxt, 0b0001);
    return { action: verdict === 1 ? 'block' : 'allow', kind: 'popup', rule: verdict !== 0 ? snfe.toLogData().raw : '' };
  }),
  cosmetic: answer((request) => cosmetic(request)),
  scriptletsForHost: answer((host) => ({ MAIN: program({ '*': scriptletCalls(hostKeys(host)) }), ISOLATED: '' })),
  // !#include lines in the parts of a list this environment keeps, resolved beside the list.
  includes: answer((raw, originURL) => ({
    urls: kept(raw).split(/\r?\n/).map((line) => /^!#include +(\S+)/.exec(line))
      .filter(Boolean).map((include) => includeURL(originURL, include[1])),
  })),
  // An included list may only be redirected within its own folder.
  includeRedirect: answer((requestURL, finalURL) => {
    const folder = requestURL.slice(0, requestURL.lastIndexOf('/') + 1);
    if (!finalURL.startsWith(folder) || finalURL.slice(folder.length).includes('..')) {
      throw new Error('included list redirected out of its folder: ' + finalURL);
    }
    return { allowed: true };
  }),
  // Adds "host##selector" to the user's rules.
  appendRule: answer((customRules, request) => {
    const host = hostnameOf(request.url);
    const selector = String(request.selector || '').trim();
    const parser = new sfp.AstFilterParser({ trustedSource: true });
    const rule = host + '##' + selector;
    parser.parse(rule);
    if (!host || !selector || !parser.isCosmeticFilter() || parser.hasError()) throw new Error('invalid selector: ' + selector);
    const text = String(customRules || '');
    return { rule, customRules: text + (text === '' || text.endsWith('\n') ? '' : '\n') + rule + '\n' };
  }),
  maintenance: answer(() => {
    for (const [id, fn] of [...timers]) {
      timers.delete(id);
      fn();
    }
    return { pending: timers.size };
  }),
};
