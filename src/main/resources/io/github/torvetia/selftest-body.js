// Built-in self test, document-body (ScriptSelfTest.executionSource): the script runs once
// <body> exists and while the body is still being parsed (the page's body-gate script holds it
// up). The result goes to "__execution".
const realm = __REALM__;
const target = realm === 'page' ? unsafeWindow : window;
const ok = !!document.body && document.readyState === 'loading'
  && (realm === 'page' ? target.__selftestPage === 41 : target.__selftestPage === undefined);
GM.setValue('__execution', { ok, message: ok ? 'body 出现后、解析完成前运行（' + realm + '）'
  : 'body=' + !!document.body + '，readyState=' + document.readyState + '，页面全局=' + String(target.__selftestPage) });
