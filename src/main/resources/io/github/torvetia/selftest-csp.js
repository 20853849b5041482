// Built-in self test on the strict-CSP page: the script runs before the page's own script file,
// which reports which realms' globals it could see. Page and auto scripts must be seen, an
// isolated one must not. The result goes to "__execution".
const realm = __REALM__;
(realm === 'content' ? window : unsafeWindow)['__selftestCsp_' + realm] = 42;
const finish = () => {
  const data = document.documentElement.dataset;
  const seen = data[realm + 'Seen'];
  const ok = data.siteRan === 'yes' && data.inlineRan === undefined && seen === (realm === 'content' ? 'false' : 'true');
  GM.setValue('__execution', { ok, message: ok ? '严格 CSP 下运行正常（' + realm + '）'
    : '站点脚本=' + data.siteRan + '，内联脚本=' + data.inlineRan + '，页面可见=' + seen });
};
if (document.readyState === 'complete') finish();
else window.addEventListener('load', finish, { once: true });
