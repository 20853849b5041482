  // What the page can only start and the Java side must confirm: tabs opened and closed,
  // notifications shown, replaced, clicked and timed out, the clipboard, and GM_log lines.
  async function browserCases() {
    await run('tabs_lifecycle', async () => {
      const first = GM_openInTab(ROOT + 'tab', { active: false });
      await probe('tab:first');
      let closed = false;
      first.onclose = () => { closed = true; };
      first.close();
      await until(() => closed, 10000, '关闭回调');
      const second = GM_openInTab(ROOT + 'tab', true);
      await probe('tab:second');
      let external = false;
      second.onclose = () => { external = true; };
      await probe('tab:external-close');
      await until(() => external, 10000, '外部关闭回调');
      await probe('tab:all-closed');
    });
    if (SYSTEM) {
      await run('notifications', async () => {
        GM_notification({ text: 'Chrome Userscripts first', tag: 'selftest' });
        await probe('notice:first');
        const second = GM_notification({ text: 'Chrome Userscripts second', tag: 'selftest' });
        await probe('notice:second');
        second.remove();
        await probe('notice:empty');
        GM_notification({ text: 'Chrome Userscripts timeout', timeout: 4000 });
        await probe('notice:timeout');
        await probe('notice:empty', 20000);
      });
      await run('notification_click', async () => {
        status.textContent = '请点击通知“Chrome Userscripts click”';
        let clicked = false, done = null;
        GM_notification({ text: 'Chrome Userscripts click', onclick: (event) => { clicked = true; event.preventDefault(); },
          ondone: (value) => { done = value; } });
        await probe('notice:click');
        await until(() => done !== null, 60000, '等待点击通知');
        status.textContent = '正在运行…';
        check(clicked && done === true, '点击或完成回调不符');
      });
      await run('clipboard', async () => {
        await probe('clipboard:begin');
        try {
          await GM.setClipboard('Chrome Userscripts clipboard 中文 😀', 'text');
          await probe('clipboard:text');
          await GM.setClipboard('<b>Chrome Userscripts clipboard 中文 😀</b>', 'html');
          await probe('clipboard:html');
        } finally {
          await probe('clipboard:restore');
        }
      });
    }
    await run('gm_log', async () => {
      GM_log('selftest-plain');
      GM_log({ selftest: '中文😀' });
      GM_log('selftest-large ' + 'x'.repeat(10000));
      await probe('log');
    });
  }

  // A notification left showing when the page reloads is gone afterwards.
  async function noticeBeforeReload() {
    GM_notification({ text: 'Chrome Userscripts leave', tag: 'selftest-leave' });
    await probe('notice:leave');
  }

  async function noticeAfterReload() {
    await run('notification_leave', () => probe('notice:empty'));
  }
