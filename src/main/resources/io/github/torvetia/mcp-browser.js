// The page side of the MCP browser tools. BrowserMcpBridge evaluates this object literal in the
// page and calls one member on it, e.g. (<this>).snapshot(80, true); each member returns a plain
// value that Runtime.evaluate hands back by value. Snapshot refs (e1..eN) stay valid in the page
// until the next snapshot.
({
  refs() {
    const key = Symbol.for('torvetia.mcp.refs');
    if (!window[key]) Object.defineProperty(window, key, { value: new Map(), configurable: true });
    return window[key];
  },
  interactive: 'a[href],button,input,select,textarea,summary,[role=button],[role=link],[role=checkbox],' +
    '[role=tab],[role=menuitem],[contenteditable=""],[contenteditable=true],[onclick],[tabindex]',
  visible(element) {
    const box = element.getBoundingClientRect();
    const style = getComputedStyle(element);
    return box.width > 0 && box.height > 0 && style.visibility !== 'hidden' && style.display !== 'none';
  },
  label(element) {
    const text = element.getAttribute('aria-label') || element.innerText || element.value ||
      element.getAttribute('placeholder') || element.getAttribute('title') || element.getAttribute('alt') || '';
    return String(text).replace(/\s+/g, ' ').trim().slice(0, 120);
  },
  position() {
    return { scrollX: Math.round(scrollX), scrollY: Math.round(scrollY) };
  },
  snapshot(maxElements, includeText) {
    const refs = this.refs();
    refs.clear();
    const elements = [];
    for (const element of document.querySelectorAll(this.interactive)) {
      if (elements.length >= maxElements) break;
      if (!this.visible(element)) continue;
      const ref = 'e' + (elements.length + 1);
      refs.set(ref, element);
      const box = element.getBoundingClientRect();
      const item = { ref, tag: element.tagName.toLowerCase(), text: this.label(element),
        x: Math.round(box.left + box.width / 2), y: Math.round(box.top + box.height / 2) };
      if (element.getAttribute('role')) item.role = element.getAttribute('role');
      if (element.href) item.href = String(element.href);
      if (element.type) item.type = String(element.type);
      elements.push(item);
    }
    const result = Object.assign({ url: location.href, title: document.title, elements }, this.position());
    if (includeText) result.text = (document.body ? document.body.innerText : '').replace(/\s+/g, ' ').trim().slice(0, 4000);
    return result;
  },
  find(ref, selector) {
    const element = ref ? this.refs().get(ref) : document.querySelector(selector);
    if (!element || !element.isConnected) {
      throw new Error(ref ? '元素 ' + ref + ' 已失效，请重新获取快照' : '找不到元素：' + selector);
    }
    return element;
  },
  locate(ref, selector) {
    const element = this.find(ref, selector);
    element.scrollIntoView({ block: 'center', inline: 'center' });
    const box = element.getBoundingClientRect();
    return { x: box.left + box.width / 2, y: box.top + box.height / 2,
      tag: element.tagName.toLowerCase(), text: this.label(element) };
  },
  clearValue(element) {
    if (!element) return;
    if ('value' in element) element.value = '';
    else if (element.isContentEditable) element.textContent = '';
    element.dispatchEvent(new Event('input', { bubbles: true }));
  },
  prepInput(ref, selector, clear) {
    const element = this.find(ref, selector);
    element.focus();
    if (clear) this.clearValue(element);
    return { focused: document.activeElement === element };
  },
  clearActive() {
    this.clearValue(document.activeElement);
    return { cleared: true };
  },
  scrollToTarget(ref, selector) {
    this.find(ref, selector).scrollIntoView({ block: 'center' });
    return this.position();
  },
  scrollBy(x, y) {
    window.scrollBy(x, y);
    return this.position();
  },
  scrollDirection(direction, amount) {
    const step = amount > 0 ? amount : Math.round(innerHeight * 0.8);
    const moves = { up: [0, -step], down: [0, step], left: [-step, 0], right: [step, 0] };
    const move = moves[direction];
    if (!move) throw new Error('direction 必须是 up、down、left 或 right');
    window.scrollBy(move[0], move[1]);
    return this.position();
  }
})
