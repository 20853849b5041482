// Built-in self test, document-start (ScriptSelfTest.earlySource): the script runs before the
// page's own scripts. In the page world it leaves __selftestEarly = 42 for the page to see; in
// an isolated world it must see neither the page's globals nor that one. The result goes to "__early".
const page = __PAGE__;
const early = document.readyState === 'loading' && !document.body;
if (page) unsafeWindow.__selftestEarly = 42;
const finish = () => {
  const seen = document.documentElement.dataset.earlySeen === 'true';
  const pageGlobal = (page ? unsafeWindow : window).__selftestPage;
  const ok = early && (page ? seen && pageGlobal === 41 : pageGlobal === undefined && window.__selftestEarly === undefined);
  GM.setValue('__early', { ok, message: ok
    ? (page ? '页面脚本之前运行，页面看到了 unsafeWindow 写入' : '页面脚本之前运行，隔离环境未混入页面全局')
    : '运行时机=' + early + '，页面可见=' + seen + '，页面全局=' + String(pageGlobal) });
};
if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', finish, { once: true });
else finish();
