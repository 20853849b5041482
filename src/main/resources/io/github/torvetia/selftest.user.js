// ==UserScript==
// @name 内置自动测试
// @namespace chrome-userscripts-selftest
// @version 1
// @include __INCLUDE__
// @run-at document-end
// @connect localhost
// @require data:application/javascript;base64,dmFyIHNlbGZ0ZXN0UmVxdWlyZSA9IDc7
// @resource sample data:text/plain;charset=utf-8;base64,6LWE5rqQIOS4reaWhw==
// @grant GM_info
// @grant GM_getValue
// @grant GM_setValue
// @grant GM_deleteValue
// @grant GM_listValues
// @grant GM_addValueChangeListener
// @grant GM_removeValueChangeListener
// @grant GM.getValue
// @grant GM.setValue
// @grant GM.deleteValue
// @grant GM.listValues
// @grant GM.getValues
// @grant GM.setValues
// @grant GM.deleteValues
// @grant GM_addStyle
// @grant GM_addElement
// @grant GM_getResourceText
// @grant GM_getResourceURL
// @grant GM.registerMenuCommand
// @grant GM_xmlhttpRequest
// @grant GM.xmlHttpRequest
// @grant GM_download
// @grant GM.download
// @grant GM_cookie
// @grant GM.cookie
// @grant GM.getTab
// @grant GM.saveTab
// @grant GM.getTabs
// @grant GM_openInTab
// @grant GM_notification
// @grant GM.notification
// @grant GM.setClipboard
// @grant GM_log
// @grant window.onurlchange
// ==/UserScript==
// The built-in self test's main suite (ScriptSelfTest). Each case runs in turn and lands in the
// "__report" value as {ok, message, durationMs}; "__done" ends the run. Checks of what happens
// outside the page (tabs, notifications, clipboard, logs) ask the Java side through
// "__browserProbe" and wait for its "__browserReply". Some cases continue after a reload or a
// history round trip, keeping their state in "__phase".
(async () => {
  const ROOT = __ROOT__;
  const SAVE_PICKER = __SAVE_PICKER__;
  const HEAVY = __HEAVY__;
  const SYSTEM = __SYSTEM__;
  const GROUPS = __GROUPS__;
  const PREFIX = 'chrome-userscripts-selftest-' + ROOT.split('/').filter(Boolean).pop();
  const want = (group) => GROUPS.includes('all') || GROUPS.includes(group);
  const status = document.getElementById('status');
  const lines = document.getElementById('results');
  const report = GM_getValue('__report', {});
  const sleep = (ms) => new Promise((resolve) => setTimeout(resolve, ms));
  const check = (ok, message) => { if (!ok) throw new Error(message); };
  const until = async (test, ms, message) => {
    for (const end = Date.now() + ms; Date.now() < end; await sleep(100)) if (await test()) return;
    throw new Error(message + '（超时）');
  };
  status.dataset.started = '1';

  async function run(id, fn) {
    const started = Date.now();
    let result;
    try {
      result = { ok: true, message: String(await fn() || '通过') };
    } catch (error) {
      result = { ok: false, message: String(error && error.message || error) };
    }
    result.durationMs = Date.now() - started;
    report[id] = result;
    lines.textContent += (result.ok ? '✓ ' : '✗ ') + id + '：' + result.message + '\n';
    await GM.setValue('__report', report);
  }

  function request(details) {
    return new Promise((resolve, reject) => GM_xmlhttpRequest(Object.assign({
      onload: resolve, onerror: (r) => reject(new Error(r.error || '请求失败')),
      ontimeout: () => reject(new Error('请求超时')),
    }, details)));
  }

  let probeSequence = GM_getValue('__probeSequence', 0);
  // Asks the Java side to check op; resolves once it answers that it holds.
  async function probe(op, ms = 15000) {
    const sequence = ++probeSequence;
    await GM.setValue('__probeSequence', sequence);
    await GM.setValue('__browserProbe', { sequence, op });
    await until(() => (GM_getValue('__browserReply') || {}).sequence === sequence, ms, '本机检查 ' + op);
    const reply = GM_getValue('__browserReply');
    check(reply.ok, op + '：' + reply.detail);
  }

__FRAME_STAGE__

__DOWNLOAD_CHECK__

__BROWSER_CHECK__

__LIFECYCLE_CHECK__

  const phase = GM_getValue('__phase', 'start');
  if (phase === 'start') {
    status.textContent = '正在运行…';
    if (want('core')) {
      await run('inject', async () => {
        const token = Math.random().toString(36).slice(2);
        await GM.setValue('__inject', token);
        check(await GM.getValue('__inject') === token, 'GM 往返不一致');
        return '脚本已注入并经原生通信保存数据';
      });
      await run('info', () => {
        check(GM_info.script.name === '内置自动测试' && GM_info.script.version === '1', '脚本信息不符');
        check(GM_info.platform.os === 'android' && GM_info.injectInto === 'content', '浏览器信息不符');
        check(GM_info.scriptMetaStr.includes('@namespace chrome-userscripts-selftest'), '元数据不符');
        return GM_info.scriptHandler + ' ' + GM_info.version;
      });
      await run('dom', () => {
        const style = GM_addStyle('#selftest-dom{display:none}');
        const element = GM_addElement(document.body, 'div', { id: 'selftest-dom', textContent: 'dom' });
        check(style.isConnected && element.isConnected, '元素未加入文档');
        check(getComputedStyle(element).display === 'none', '样式未生效');
        element.remove();
        style.remove();
      });
    }
    if (want('frames')) {
      await frameStage();
      await run('iframe_churn', async () => {
        for (let round = 0; round < 12; round++) {
          const frame = document.createElement('iframe');
          frame.src = ROOT.replace('127.0.0.1', 'localhost') + 'frame?case=churn';
          document.body.appendChild(frame);
          await sleep(round % 3 === 0 ? 0 : 150);
          frame.remove();
        }
        const token = 'churn-' + Date.now();
        await GM.setValue('__churn', token);
        check(await GM.getValue('__churn') === token, '频繁插拔后原生通信异常');
        return '12 次插拔后主文档通信正常';
      });
    }
    if (want('storage_net')) {
      await storageCases();
      await downloadCases();
      await networkCases();
      await browserCases();
    }
    await GM.setValue('__phase', 'reload');
    if (want('lifecycle') || want('storage_net')) {
      await beforeReload();
      location.reload();
      return;
    }
  }
  if (phase === 'reload') {
    await GM.setValue('__phase', 'history');
    if (want('frames')) await frameStage();
    await afterReload();
    if (want('lifecycle')) {
      await lifecycleCases();
      return;
    }
  }
  if (phase === 'history') await historyReturned();
  await finishRun();

  async function storageCases() {
    await run('storage', async () => {
      await GM.setValue('text', '中文');
      GM_setValue('object', { a: [1, { b: '二' }] });
      const copy = GM_getValue('object');
      copy.a.push(3);
      check(GM_getValue('object').a.length === 2, '读取的不是副本');
      check(GM_listValues().includes('object') && GM_getValue('text') === '中文', '读写不符');
      GM_deleteValue('object');
      await GM.deleteValue('text');
      check(GM_getValue('object', 'gone') === 'gone' && await GM.getValue('text') === undefined, '删除未生效');
    });
    await run('storage_numbers', async () => {
      const values = { nan: NaN, inf: Infinity, ninf: -Infinity, zero: 0, big: 2 ** 53 - 1, tiny: 5e-324 };
      for (const [key, value] of Object.entries(values)) await GM.setValue('n_' + key, value);
      for (const [key, value] of Object.entries(values)) check(Object.is(await GM.getValue('n_' + key), value), key + ' 不一致');
      await GM.deleteValues(Object.keys(values).map((key) => 'n_' + key));
    });
    await run('batch', async () => {
      await GM.setValues({ b1: 1, b2: '二', b3: [3] });
      const read = await GM.getValues(['b1', 'b2', 'b3', 'missing']);
      check(read.b1 === 1 && read.b2 === '二' && read.b3[0] === 3 && !('missing' in read), '批量读取不符');
      const fallback = await GM.getValues({ b1: 0, missing: 'default' });
      check(fallback.missing === 'default' && fallback.b1 === 1, '默认值不符');
      await GM.deleteValues(['b1', 'b2', 'b3']);
      check((await GM.listValues()).every((key) => !key.startsWith('b')), '批量删除未生效');
    });
    await run('listener', async () => {
      const seen = [];
      const id = GM_addValueChangeListener('watched', (key, before, after, remote) => seen.push([before, after, remote]));
      await GM.setValue('watched', 1);
      await GM.setValue('watched', 2);
      GM_removeValueChangeListener(id);
      await GM.setValue('watched', 3);
      await GM.deleteValue('watched');
      check(seen.length === 2 && seen[1][0] === 1 && seen[1][1] === 2 && seen[1][2] === false, '回调不符：' + JSON.stringify(seen));
    });
    await run('resources', () => {
      check(typeof selftestRequire !== 'undefined' && selftestRequire === 7, '@require 未运行');
      check(GM_getResourceText('sample') === '资源 中文', '资源文本不符');
      check(GM_getResourceURL('sample').startsWith('data:text/plain'), '资源地址不符');
    });
    await run('menu', async () => {
      let called = false;
      await GM.registerMenuCommand('自动测试菜单', () => { called = true; }, { id: 'selftest-menu', autoClose: false, title: '自动验证回调' });
      await until(() => called, 20000, '原生未调用菜单');
      return '菜单出现在页面面板并回调到脚本';
    });
    if (HEAVY) await run('storage_capacity', async () => {
      const big = 'x'.repeat(4 * 1024 * 1024);
      await GM.setValue('capacity', big);
      const many = {};
      for (let index = 0; index < 200; index++) many['key' + index] = index;
      await GM.setValues(many);
      check((await GM.getValue('capacity')).length === big.length, '大值长度不符');
      check((await GM.getValues(Object.keys(many))).key199 === 199, '多键写入不符');
      await GM.deleteValues(Object.keys(many));
    });
    await run('tabdata', async () => {
      await GM.saveTab({ selftest: '标签页' });
      check((await GM.getTab()).selftest === '标签页', '标签页数据不符');
      check(Object.values(await GM.getTabs()).some((value) => value && value.selftest === '标签页'), '全部标签页数据不符');
    });
    await run('cookie_modern', async () => {
      await GM.cookie.set({ name: 'selftest_modern', value: '1', path: '/' });
      check((await GM.cookie.list({ name: 'selftest_modern' })).some((item) => item.value === '1'), '写入的 Cookie 未列出');
      await GM.cookie.delete({ name: 'selftest_modern' });
      check((await GM.cookie.list({ name: 'selftest_modern' })).length === 0, 'Cookie 未删除');
    });
    await run('cookie_legacy', async () => {
      const details = { name: 'selftest_legacy', value: 'a', path: '/' };
      const error = await new Promise((resolve) => { GM_cookie.set(details, resolve); details.value = 'changed'; });
      check(!error, String(error));
      const listed = await new Promise((resolve) => GM_cookie.list({ name: 'selftest_legacy' }, (items) => resolve(items || [])));
      check(listed.length === 1 && listed[0].value === 'a', '回调参数不是快照');
      await new Promise((resolve) => GM_cookie.delete({ name: 'selftest_legacy' }, resolve));
    });
    await run('cookie_scope', async () => {
      let foreign = [];
      try {
        foreign = await GM.cookie.list({ url: 'https://example.com/' });
      } catch (error) {
        foreign = [];
      }
      check(foreign.length === 0, '读取了其他站点的 Cookie');
      return '仅限当前站点';
    });
  }

  async function networkCases() {
    if (HEAVY) await run('xhr_capacity', async () => {
      const body = '大'.repeat(512 * 1024);
      const echoed = await request({ method: 'POST', url: ROOT + 'echo-large', data: body });
      check(echoed.responseText === body, '大请求正文不一致');
      const binary = await request({ url: ROOT + 'large-binary', responseType: 'arraybuffer' });
      const bytes = new Uint8Array(binary.response);
      check(bytes.length === 1024 * 1024 + 3 && bytes[256] === 7 && bytes[1024 * 1024 + 2] === ((1024 * 1024 + 2) * 31 + 7) % 256, '分块响应不一致');
    });
    await run('xhr_json', async () => {
      const response = await GM.xmlHttpRequest({ url: ROOT.replace('127.0.0.1', 'localhost') + 'json', responseType: 'json' });
      check(response.response.ok === true && response.response.source === 'builtin', 'JSON 不符');
      const broken = await request({ url: ROOT + 'invalid-json', responseType: 'json' });
      check(broken.response === undefined, '无效 JSON 未返回 undefined');
    });
    await run('xhr_post', async () => {
      const response = await request({ method: 'PATCH', url: ROOT + 'echo', data: '中文正文 😀' });
      check(response.responseText === '中文正文 😀', '正文不一致');
    });
    await run('xhr_identity', async () => {
      const response = await request({ method: 'PROPFIND', url: ROOT + 'request-info', headers: { 'X-Selftest': '1' }, responseType: 'json' });
      const info = response.response;
      check(info.method === 'PROPFIND' && info.headers['x-selftest'] === '1', '方法或请求头不符');
      check(/Chrome|Android/.test(info.headers['user-agent'] || ''), '缺少浏览器标识');
    });
    await run('xhr_stream_body', async () => {
      const response = await GM.xmlHttpRequest({ url: ROOT + 'large-binary', responseType: 'stream' });
      const reader = response.response.getReader();
      let total = 0;
      for (let chunk = await reader.read(); !chunk.done; chunk = await reader.read()) total += chunk.value.length;
      check(total === 1024 * 1024 + 3, '流式正文长度不符');
      const slow = GM_xmlhttpRequest({ url: ROOT + 'slow', onload: () => { throw new Error('已取消的请求仍完成'); } });
      slow.abort();
    });
    await run('xhr_legacy', async () => {
      const events = [];
      await new Promise((resolve) => GM_xmlhttpRequest({ url: ROOT + 'json',
        onreadystatechange: (r) => events.push('state' + r.readyState), onload: () => events.push('load'),
        onloadend: () => { events.push('end'); resolve(); } }));
      check(events.includes('state2') && events.indexOf('load') < events.indexOf('end') && events.includes('state4'), events.join(','));
    });
    await run('xhr_options', async () => {
      const details = { url: ROOT + 'request-info', method: 'POST', data: 'before', context: { token: 7 }, responseType: 'json' };
      const pending = request(details);
      details.data = 'after';
      const response = await pending;
      check(response.context.token === 7 && response.response.body === 'before', '参数或上下文不是快照');
    });
    await run('xhr_document', async () => {
      const response = await request({ url: ROOT + 'xml', responseType: 'document' });
      check(response.response.querySelector('value').textContent === '中文', 'XML 文档不符');
    });
    await run('xhr_error', async () => {
      const response = await request({ url: ROOT + 'missing' });
      check(response.status === 404, '状态码 ' + response.status);
    });
    await run('xhr_abort', async () => {
      let aborted = false, loaded = false;
      const handle = GM_xmlhttpRequest({ url: ROOT + 'slow', onabort: () => { aborted = true; }, onload: () => { loaded = true; } });
      await sleep(200);
      handle.abort();
      await sleep(3000);
      check(aborted && !loaded, '取消未生效');
    });
  }

  async function beforeReload() {
    await GM.setValue('__reloadToken', 'reload-' + Date.now());
    await GM.setValue('__reloadExpect', GM_getValue('__reloadToken'));
    if (want('storage_net') && SYSTEM) await noticeBeforeReload();
  }

  async function afterReload() {
    if (want('lifecycle')) {
      await run('reload', () => {
        check(GM_getValue('__reloadToken') === GM_getValue('__reloadExpect'), '刷新后数据不一致');
      });
    }
    if (want('storage_net')) {
      if (HEAVY) await run('capacity_restore', async () => {
        const value = await GM.getValue('capacity');
        check(value && value.length === 4 * 1024 * 1024, '刷新后大值不符');
        await GM.deleteValue('capacity');
      });
      if (SYSTEM) await noticeAfterReload();
    }
  }

  async function finishRun() {
    status.textContent = '测试完成，请返回模块设置查看报告。';
    await GM.setValue('__phase', 'done');
    await GM.setValue('__done', true);
  }
})();
