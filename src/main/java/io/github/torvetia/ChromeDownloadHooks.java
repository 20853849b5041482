/*
 * Hooks two host methods so Chrome downloads can be handed to the module's UI. The canDownload
 * hook keeps Chrome's true result unless ui.externalDownload accepts the request, in which case it
 * returns false. The download-home hook is scoped: callers bracket a menu call with enterMenuScope
 * and exitMenuScope, which keep a per-thread stack of activities, and the hook redirects only when
 * its activity is the one on top of that stack.
 */
package io.github.torvetia;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;

final class ChromeDownloadHooks {
    /**
     * Set only after the download-home hook is installed, so enterMenuScope pushes nothing before
     * then.
     */
    private static volatile boolean homeHooked;
    private static final ThreadLocal<ArrayDeque<Object>> MENU_CALLS = new ThreadLocal<>();

    /**
     * Enter and exit must pair on the same thread with the same item value; the thread-local is
     * dropped once the stack empties.
     */
    static void enterMenuScope(Object activity, Object item) {
        if (homeHooked && Boolean.TRUE.equals(item)) {
            ArrayDeque<Object> calls = MENU_CALLS.get();
            if (calls == null) { calls = new ArrayDeque<>(); MENU_CALLS.set(calls); }
            calls.push(activity);
        }
    }

    static void exitMenuScope(Object item) {
        if (Boolean.TRUE.equals(item)) {
            ArrayDeque<Object> calls = MENU_CALLS.get();
            if (calls != null && !calls.isEmpty()) {
                calls.pop();
                if (calls.isEmpty()) MENU_CALLS.remove();
            }
        }
    }

    static void installMenu(NativeScriptUi ui) {
        // Its result is not used; the entry is resolved before the hook is installed and
        // homeHooked is set.
        ChromeHostResolver.require("menu_click");
        HookInstaller.method(ChromeHostResolver.require("download_home"),
                new HookInstaller.Callback("download_home") {
            @Override protected void beforeCall(HookInstaller.Call hook) {
                ArrayDeque<Object> calls = MENU_CALLS.get();
                // Identity comparison: the argument must be the very object pushed by the
                // innermost scope, on the main thread, and the UI must accept it before the result
                // is forced to true.
                if (calls != null && !calls.isEmpty() && calls.peek() == hook.args[0] &&
                        Looper.myLooper() == Looper.getMainLooper() &&
                        hook.args[0] instanceof Activity &&
                        ui.openDownloaderDownloads((Activity) hook.args[0]))
                    hook.setResult(true);
            }
        });
        homeHooked = true;
    }

    static void install(ClassLoader loader, NativeScriptUi ui) throws Exception {
        Class<?> delegate = Class.forName(
                "org.chromium.components.embedder_support.delegate.WebContentsDelegateAndroid",
                false, loader);
        Class<?> tabDelegate = Class.forName(
                "org.chromium.chrome.browser.tab.TabWebContentsDelegateAndroidImpl",
                false, loader);
        Class<?> gurl = Class.forName("org.chromium.url.GURL", false, loader);
        Field tabField = ChromeHostResolver.requireField("download_tab");
        // Looked up by exact signature and its boolean return checked, since the hook reads and
        // rewrites the result as a Boolean.
        Method method = delegate.getDeclaredMethod("canDownload", gurl, String.class);
        if (method.getReturnType() != boolean.class)
            throw new NoSuchMethodException("Download callback result changed");
        HookInstaller.method(method, new HookInstaller.Callback("download_delegate") {
            @Override protected void afterCall(HookInstaller.Call hook) throws Throwable {
                // Only successful calls that returned true on the main thread from a tab delegate
                // are considered; the result is flipped to false when the external handler accepts
                // the URL.
                if (!hook.hasThrowable() && Boolean.TRUE.equals(hook.getResult()) &&
                        Looper.myLooper() == Looper.getMainLooper() &&
                        tabDelegate.isInstance(hook.thisObject)) {
                    Object tab = tabField.get(hook.thisObject);
                    if (tab != null) {
                        String url = ChromeHost.urlSpec(hook.args[0]);
                        Object contents = HostReflection.callMethod(tab, "getWebContents");
                        if (ui.externalDownload(contents, url, (String) hook.args[1]))
                            hook.setResult(false);
                    }
                }
            }
        });
    }
}
