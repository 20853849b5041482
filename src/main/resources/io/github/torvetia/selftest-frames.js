// Built-in frame test: the same script runs in the suite's frames (same-origin, cross-origin and
// the nested one inside it), publishes "__frame_<name>" with this document's token and the
// page's frame generation, and offers one menu command (the same id in every frame) whose call
// writes the token back to "__menu_<name>", so each call must reach its own frame.
if (window !== top) {
  const params = new URLSearchParams(location.search);
  const name = params.get('case');
  const generation = params.get('generation') || '';
  const token = Math.random().toString(36).slice(2) + Date.now().toString(36);
  if (['same', 'cross', 'nested'].includes(name)) {
    GM.registerMenuCommand(name, () => GM.setValue('__menu_' + name, token), { id: 'frame-menu', autoClose: false });
    const report = () => {
      const ok = document.documentElement.dataset.siteRan === 'yes'
        && (name === 'cross') === (location.hostname === 'localhost');
      GM.setValue('__frame_' + name, { ok, document: token, generation,
        message: ok ? name + ' 框架注入并与原生通信' : name + ' 框架页面状态不符：' + location.host });
    };
    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', report, { once: true });
    else report();
  }
}
