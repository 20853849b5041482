// Ad-block self test, the page part (AdBlockSelfTest): served as the fixture page's test.js after
// redirect-selftest.js. Once the tab's filtering is connected it checks, in the page, what the
// rules did: scriptlets (before the page, in frames), requests blocked, allowed, rewritten and
// redirected, in the page and in frames, and elements hidden. Results are left in
// window.__adblockSelfTest = {root, done, results: {id: {ok, message, durationMs}}, fatal}, which
// the Java side reads and compares with the server's request log.
(async () => {
  const root = location.href.slice(0, location.href.lastIndexOf('/') + 1);
  const crossRoot = root.replace('://127.0.0.1:', '://localhost:');
  const state = window.__adblockSelfTest = { root, done: false, results: {} };
  const status = document.getElementById('status');
  const sleep = (ms) => new Promise((resolve) => setTimeout(resolve, ms));
  const t = {
    check(ok, message) { if (!ok) throw new Error(message); },
    async text(path) {
      const response = await fetch(path, { cache: 'no-store', signal: AbortSignal.timeout(6000) });
      t.check(response.ok, 'HTTP ' + response.status);
      return response.text();
    },
    element(tag, attributes, ready, failed, ms) {
      return new Promise((resolve, reject) => {
        const element = document.createElement(tag);
        const timer = setTimeout(() => reject(new Error(attributes.src + ' 超时')), ms || 6000);
        element.addEventListener(ready, () => { clearTimeout(timer); resolve(element); }, { once: true });
        if (failed) element.addEventListener(failed, () => { clearTimeout(timer); reject(new Error(attributes.src + ' 加载失败')); }, { once: true });
        Object.assign(element, attributes);
        (tag === 'script' ? document.head : document.body).append(element);
      });
    },
    script(path) { return t.element('script', { src: path }, 'load', 'error'); },
    frame(path) { return t.element('iframe', { src: path }, 'load', null); },
    // A media element settles either way: a redirected placeholder may not play.
    media(tag, path) {
      return t.element(tag, { src: path, preload: 'auto', muted: true }, 'loadedmetadata', null, 6000)
        .catch(() => null);
    },
    // Messages posted by frames whose data has the given key, one per frame kind.
    frames(key, sources, ms) {
      const seen = {};
      return new Promise((resolve) => {
        const listener = (event) => {
          if (!event.data || !event.data[key]) return;
          seen[event.data[key]] = event.data;
          if (['same', 'cross', 'nested'].every((kind) => seen[kind])) done();
        };
        const done = () => {
          removeEventListener('message', listener);
          resolve(seen);
        };
        addEventListener('message', listener);
        setTimeout(done, ms);
        sources.forEach((src) => { const frame = document.createElement('iframe'); frame.src = src; document.body.append(frame); });
      });
    },
    hidden(selector) {
      const element = document.querySelector(selector);
      return !!element && getComputedStyle(element).display === 'none';
    }
  };

  async function run(id, fn) {
    const started = Date.now();
    try {
      await fn(t);
      state.results[id] = { ok: true, message: '通过', durationMs: Date.now() - started };
    } catch (error) {
      state.results[id] = { ok: false, message: String(error && error.message || error), durationMs: Date.now() - started };
    }
    status.textContent = Object.keys(state.results).length + ' 项已完成…';
  }

  try {
    for (const end = Date.now() + 30000; ; await sleep(300)) {
      const ready = await (await fetch('state', { cache: 'no-store' })).json();
      if (ready.ready) break;
      if (Date.now() > end) throw new Error('过滤连接未就绪');
    }
    status.textContent = '正在运行…';
    await run('web_scriptlet_early', () => {
      const first = window.__adblockFirst || {};
      t.check(first.early && first.excepted && first.storage, '页面脚本之前的 scriptlet 不符：' + JSON.stringify(first));
    });
    await run('web_scriptlet_rules', async () => {
      t.check(!('abAdField' in JSON.parse('{"abAdField":1,"keep":2}')), 'json-prune 未生效');
      t.check(await (await fetch('scriptlet-fetch', { cache: 'no-store' })).text() === '', 'no-fetch-if 未生效');
    });
    await run('web_scriptlet_frames', async () => {
      const seen = await t.frames('adblockFrame', ['scriptlet-frame?case=same', crossRoot + 'scriptlet-frame?case=cross'], 12000);
      for (const kind of ['same', 'cross', 'nested']) {
        const frame = seen[kind];
        t.check(frame && frame.early && frame.excepted && frame.storage, kind + ' 框架 scriptlet 不符');
      }
    });
    await run('web_oopif_churn', async () => {
      for (let round = 0; round < 10; round++) {
        const frame = document.createElement('iframe');
        frame.src = crossRoot + 'churn-frame?round=' + round;
        document.body.append(frame);
        await sleep(round % 2 ? 120 : 0);
        frame.remove();
      }
      t.check(document.querySelector('.ab-keep') !== null, '页面状态异常');
    });
    const filterFrames = await t.frames('adblockFilterFrame', ['filter-frame?case=same', crossRoot + 'filter-frame?case=cross'], 20000);
    await run('web_frame_network', () => {
      for (const kind of ['same', 'cross', 'nested']) {
        t.check(filterFrames[kind] && filterFrames[kind].network, kind + ' 框架网络过滤不符：' + (filterFrames[kind] || {}).networkError);
      }
    });
    await run('web_frame_cosmetic', () => {
      for (const kind of ['same', 'cross', 'nested']) {
        t.check(filterFrames[kind] && filterFrames[kind].cosmetics, kind + ' 框架元素隐藏不符：' + (filterFrames[kind] || {}).cosmeticsError);
      }
    });
    await run('web_allow', async () => {
      t.check(await t.text('allowed') === 'fixture-ok', '正常请求被拦截');
      t.check(await t.text('exception') === 'fixture-ok', '例外规则未放行');
    });
    await run('web_block', async () => {
      let blocked = false;
      try {
        await t.text('blocked-v2');
      } catch (error) {
        blocked = error instanceof TypeError;
      }
      t.check(blocked, '请求未被拦截');
      await t.text('blocked-v1').catch(() => null);
    });
    await run('web_rewrite', async () => {
      t.check(await t.text('rewrite?track=1&keep=2') === 'keep=2', '参数未移除');
    });
    for (const id of Object.keys(adblockRedirectChecks)) await run(id, adblockRedirectChecks[id]);
    await run('web_cosmetic', async () => {
      const dynamic = document.createElement('div');
      dynamic.className = 'ab-dynamic';
      dynamic.textContent = 'dynamic';
      document.body.append(dynamic);
      for (const end = Date.now() + 12000; !['.ab-static', '.ab-dynamic', '.ab-procedural'].every(t.hidden); await sleep(100)) {
        t.check(Date.now() < end, '元素隐藏超时');
      }
      t.check(!t.hidden('.ab-keep'), '例外元素被隐藏');
    });
  } catch (error) {
    state.fatal = String(error && error.message || error);
  }
  state.done = true;
  status.textContent = '测试完成，请返回模块设置查看报告。';
})();
