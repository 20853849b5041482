// Built-in self test, top-level await (ScriptSelfTest.executionSource): the @require ran first,
// with its own await, and a GM value makes the round trip through Java before the result goes to
// "__execution".
const realm = __REALM__;
executionOrder.push('script');
const token = Math.random().toString(36).slice(2);
await GM.setValue('__awaitToken', token);
const stored = await GM.getValue('__awaitToken');
const ok = executionOrder.join(',') === 'require-start,require-end,script' && dependencyValue === 41 && stored === token;
await GM.setValue('__execution', { ok, message: ok ? '依赖先完成顶层 await，GM 往返正常（' + realm + '）'
  : '顺序=' + executionOrder.join(',') + '，依赖值=' + dependencyValue + '，往返=' + (stored === token) });
