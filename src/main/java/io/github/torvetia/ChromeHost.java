/*
 * Wraps reflective access to Chrome tabs, web contents, frames, URLs and navigation handles in
 * small typed helpers. Most helpers forward a named entry to ChromeHostResolver and convert the
 * result. The rest call methods by name through a private per-class cache that searches each class
 * and its superclasses. Classes are loaded, uninitialized, from the class loader of an object the
 * caller already holds.
 */
package io.github.torvetia;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ChromeHost {
    private ChromeHost() {}

    static Class<?> type(Object loaderSource, String name) throws ClassNotFoundException {
        return Class.forName(name, false, loaderSource.getClass().getClassLoader());
    }

    /**
     * Per-class cache of resolved methods keyed by candidate names and parameter types; concurrent
     * maps allow lookups from any thread.
     */
    private static final Map<Class<?>, Map<String,Method>> methods = new ConcurrentHashMap<>();

    /**
     * Tries each name in order, walking up from type through its superclasses, and caches the
     * first declared match after making it accessible. Example: names {getNativePointer,
     * getNativePtr} with no parameters give the key "getNativePointer/getNativePtr[]". A miss is
     * not cached and is searched again on the next call.
     */
    private static Method method(Class<?> type, String[] names, Class<?> ... parameters)
            throws NoSuchMethodException {
        String key = String.join("/", names) + Arrays.toString(parameters);
        Map<String,Method> cache = methods.computeIfAbsent(type, ignored -> new ConcurrentHashMap<>());
        Method method = cache.get(key);
        if (method != null) return method;
        for (String name : names) {
            for (Class<?> declaring = type; declaring != null;
                    declaring = declaring.getSuperclass()) {
                try {
                    method = declaring.getDeclaredMethod(name, parameters);
                    method.setAccessible(true); cache.put(key, method); return method;
                } catch (NoSuchMethodException ignored) {
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + ": " + String.join("/", names));
    }

    static boolean destroyed(Object tab) {
        return (Boolean) HostReflection.callMethod(tab, "isDestroyed");
    }

    static boolean incognito(Object tab) {
        return (Boolean) HostReflection.callMethod(tab, "isIncognito");
    }

    static Object mainFrame(Object contents) throws Exception {
        return ChromeHostResolver.call("main_frame", contents);
    }

    static long nativePointer(Object contents) throws Exception {
        // Either method name works, and any Number return is widened to long.
        return ((Number) method(contents.getClass(),
                new String[] {"getNativePointer", "getNativePtr"})
                .invoke(contents)).longValue();
    }

    static boolean active(Object host) throws Exception {
        // The lifecycle value is read as a Number, so any boxed integral type is accepted.
        return ((Number) ChromeHostResolver.call("frame_lifecycle", host)).intValue() == 1;
    }

    static String urlSpec(Object url) {
        return url == null ? null : (String) ChromeHostResolver.get("url_spec", url);
    }

    static boolean urlValid(Object url) {
        return url != null && Boolean.TRUE.equals(ChromeHostResolver.get("url_valid", url));
    }

    static String frameUrl(Object host) {
        return urlSpec(ChromeHostResolver.call("frame_url", host));
    }

    static boolean matchesFrame(Object host, int process, int frame) throws Exception {
        Object id = ChromeHostResolver.call("frame_id", host);
        // Builds a fresh id of the same class from (process, frame) and relies on that class's
        // equals; a null id never matches.
        return id != null && id.getClass()
                .getConstructor(int.class, int.class).newInstance(process, frame).equals(id);
    }

    static boolean committedNavigation(Object handle) {
        // A null flag counts as false for primary and committed, and as no error.
        return Boolean.TRUE.equals(ChromeHostResolver.get("nav_primary", handle)) &&
                Boolean.TRUE.equals(ChromeHostResolver.get("nav_committed", handle)) &&
                !Boolean.TRUE.equals(ChromeHostResolver.get("nav_error", handle));
    }

    static Object committedPage(Object handle) {
        return ChromeHostResolver.get("nav_page", handle);
    }

    /**
     * Picks the contents whose observer_proxy is the source itself, compared by identity; if
     * several match, the last in iteration order wins, and a non-iterable list gives null.
     */
    static Object observerOwner(Object source) {
        Object observers = ChromeHostResolver.get("observer_list", source);
        if (!(observers instanceof Iterable)) return null;
        Object owner = null;
        for (Object observer : (Iterable<?>) observers) {
            if (observer == null) continue;
            Object contents = ChromeHostResolver.get("observer_contents", observer);
            if (contents != null &&
                    ChromeHostResolver.call("observer_proxy", null, contents) == source)
                owner = contents;
        }
        return owner;
    }

    static void evaluate(Object host, String expression, Object callback) {
        ChromeHostResolver.call("frame_evaluate", host, expression, callback);
    }

    static Activity activity(Object contents) throws Exception {
        Activity activity = (Activity) ChromeHostResolver.call("activity_from_contents", null, contents);
        // A finishing or destroyed window is treated the same as a missing activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            throw new IllegalStateException("Chrome 窗口已关闭");
        return activity;
    }

    static Object model(Activity activity) throws Exception {
        return ChromeHostResolver.call("selector_model",
                ChromeHostResolver.call("tab_selector", activity), false);
    }

    static Object activeTab(Activity activity) throws Exception {
        return ChromeHostResolver.call("activity_tab", activity);
    }

    static boolean foreground(Activity activity, Object contents) throws Exception {
        Object tab = activeTab(activity);
        // Requires window focus and that the active, open tab's contents is this exact object.
        return activity.hasWindowFocus() && tab != null && !ScriptBrowser.closed(tab) &&
                HostReflection.callMethod(tab, "getWebContents") == contents;
    }

    static Object open(Activity activity, String target, Object opener, int referrer,
            boolean background) throws Exception {
        Object creator = ChromeHostResolver.call("tab_creator", activity, false);
        // LoadUrlParams comes from the activity's class loader, and the creator is fetched again
        // on every call.
        Object params = type(activity, "org.chromium.content_public.browser.LoadUrlParams")
                .getConstructor(String.class, int.class).newInstance(target, 0);
        return ChromeHostResolver.call("create_tab", creator, params,
                background ? 4 : 5, opener, referrer);
    }

    static int tabId(Object tab) {
        return (Integer) HostReflection.callMethod(tab, "getId");
    }

    static void selectTab(Object model, int index) throws Exception {
        // Resolved through the method cache, so repeated selections reuse the same Method.
        method(model.getClass(), new String[] {"setIndex"}, int.class).invoke(model, index);
    }

    static void closeTab(Object tab) throws Exception {
        // closeTabFromNative is static on TabImpl, hence the null receiver; both classes come from
        // the tab's loader.
        method(type(tab, "org.chromium.chrome.browser.tab.TabImpl"),
                new String[] {"closeTabFromNative"},
                type(tab, "org.chromium.chrome.browser.tab.Tab")).invoke(null, tab);
    }
}
