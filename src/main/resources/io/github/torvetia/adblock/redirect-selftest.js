// Ad-block self test, redirect part: requests whose rules redirect them to a built-in resource.
// AdBlockTestFixture serves the real content for each of these paths, so a request that reached
// the server shows up in its log; the page checks what arrived instead. Loaded before
// selftest.js, which runs these checks with its helpers.
var adblockRedirectChecks = {
  web_redirect: async function (t) {
    await t.script('redirect.js');
    t.check(!window.__originalAdScript, '原始脚本已执行');
  },
  web_redirect_sdk: async function (t) {
    for (const path of ['sdk-gpt.js', 'sdk-ga.js', 'sdk-ima.js', 'sdk-ads.js']) await t.script(path);
    t.check(!window.__originalAdScript, '原始脚本已执行');
    t.check(typeof window.googletag === 'object' && typeof window.ga === 'function'
      && typeof window.google === 'object' && typeof window.adsbygoogle === 'object', '替代脚本未提供接口');
  },
  web_redirect_documents: async function (t) {
    await t.frame('empty-frame.html');
    for (const path of ['vast2.xml', 'vast3.xml', 'vast4.xml', 'vmap.xml']) {
      const text = await t.text(path);
      t.check(text.startsWith('<?xml') && !text.includes('original-ad-content'), path + ' 未替换');
    }
  },
  web_redirect_media: async function (t) {
    for (const path of ['silent.mp3', 'silent-long.mp3']) await t.media('audio', path);
    await t.media('video', 'blank.mp4');
  },
  web_redirect_range: async function (t) {
    await t.media('video', 'blank.mp4');
  }
};
