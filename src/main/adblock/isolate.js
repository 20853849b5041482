// What the JavaScriptSandbox isolate lacks and the bundled packages expect, set up before they
// load: a "global" (fast-text-encoding installs TextEncoder and TextDecoder on it), "self", and
// timers. ubo-core defers its index optimisation to a timer; those tasks wait here until Java
// asks for maintenance().
export const timers = new Map();
let nextTimer = 0;
globalThis.global = globalThis;
globalThis.self = globalThis;
globalThis.setTimeout = (fn) => { timers.set(++nextTimer, fn); return nextTimer; };
globalThis.clearTimeout = (id) => { timers.delete(id); };
