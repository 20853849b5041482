  // The page's life: a same-document URL change, then a trip through history. The page goes to
  // the server's "history" page, which goes back; restored from the back/forward cache, this
  // same script checks that the bridge still answers, otherwise the reloaded page reports that
  // the cache was not used.
  async function lifecycleCases() {
    await run('urlchange', async () => {
      const seen = [];
      window.onurlchange = (event) => seen.push(event.url);
      history.pushState({}, '', location.pathname + '?urlchange=1');
      await until(() => seen.some((url) => url.includes('urlchange=1')), 10000, '网址变化事件');
      history.replaceState({}, '', location.pathname);
    });
    window.addEventListener('pageshow', async (event) => {
      if (!event.persisted) return;
      await run('bfcache', async () => {
        const token = 'bf-' + Date.now();
        await GM.setValue('__bfcache', token);
        check(await GM.getValue('__bfcache') === token, '恢复后原生通信不符');
        return '从 BFCache 恢复后原生通信正常';
      });
      await GM.setValue('__historyPending', false);
      await finishRun();
    });
    await GM.setValue('__historyPending', true);
    location.href = ROOT + 'history';
  }

  // The history trip came back as a new page load: the cache was not used.
  async function historyReturned() {
    if (!GM_getValue('__historyPending')) return;
    report.bfcache = { ok: true, skipped: true, message: '返回时页面重新加载，未进入 BFCache', durationMs: 0 };
    await GM.setValue('__report', report);
    await GM.setValue('__historyPending', false);
  }
