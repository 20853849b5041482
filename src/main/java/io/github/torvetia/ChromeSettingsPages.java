/*
 * Renders this module's own pages inside the host's settings screen by reusing one host fragment
 * class and hooking its methods, and tells those fragments apart from the host's by a route string
 * in the fragment arguments. open and openFromPanel start such a fragment, and install hooks
 * title, view creation, state saving, lifecycle and back handling. The view hook attaches a Page
 * to each of these fragments as an extra instance field, which later hooks read back. install must
 * run before any page is shown, or the host draws its own empty fragment.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.window.OnBackInvokedCallback;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class ChromeSettingsPages {
    /**
     * Argument key that holds the page route; ours() needs it present, so the host's own uses of
     * the same fragment class are left alone.
     */
    static final String ROUTE = "io.github.torvetia.PAGE";
    /**
     * Every route shares this single host fragment class, and only the ROUTE argument tells the
     * pages apart.
     */
    static final String FRAGMENT = "org.chromium.chrome.browser.settings.search.EmptyFragment";
    /**
     * Key of the extra instance field holding a fragment's Page, set by the view hook and removed
     * on destroy.
     */
    private static final String PAGE = "io.github.torvetia.page_state";
    private final ClassLoader loader;
    private final NativeScriptUi ui;
    /**
     * Weak keys let fragments be collected without removal here, and hasAttachedPage prunes the
     * ones still present.
     */
    private final Set<Object> fragments = Collections.newSetFromMap(new WeakHashMap<>());

    ChromeSettingsPages(ClassLoader loader, NativeScriptUi ui) {
        this.loader = loader;
        this.ui = ui;
    }

    /**
     * Drops each tracked fragment whose activity is null or destroyed, then reports whether any
     * remain. A lookup failure caused by IllegalStateException counts as detached, and any other
     * failure is rethrown.
     */
    boolean hasAttachedPage() {
        fragments.removeIf(fragment -> {
            try {
                Activity activity =
                    (Activity) ChromeHostResolver.call("fragment_activity", fragment);
                return activity == null || activity.isDestroyed();
            } catch (HostReflection.Failure e) {
                if (e.getCause() instanceof IllegalStateException) return true;
                throw e;
            }
        });
        return !fragments.isEmpty();
    }

    /**
     * Resolved with a null receiver, so the navigation helper comes from the context alone.
     */
    private Object navigation(Context context) {
        return ChromeHostResolver.call("settings_navigation", null, context);
    }

    static Bundle args(String page) {
        Bundle arguments = new Bundle();
        arguments.putString(ROUTE, page);
        return arguments;
    }

    /**
     * The page is ignored, so every route maps to FRAGMENT.
     */
    static String fragment(String page) {
        return FRAGMENT;
    }

    void open(Activity activity, String page) {
        open(activity, args(page));
    }

    /**
     * The fragment class is looked up through the host's class loader from the route, and the
     * bundle goes to the host unchanged.
     */
    void open(Activity activity, Bundle arguments) {
        ChromeHostResolver.call(
                "settings_open",
                navigation(activity),
                activity,
                HostReflection.findClass(fragment(arguments.getString(ROUTE)), loader),
                arguments,
                true);
    }

    /**
     * Starts the host settings activity by explicit class name, with extras naming the fragment,
     * its arguments and standalone mode, instead of going through the navigation helper.
     */
    void openFromPanel(Activity activity, String page) {
        Intent intent =
                new Intent()
                        .setClassName(
                                activity,
                                "org.chromium.chrome.browser.settings.SettingsActivity");
        intent.putExtra("show_fragment", fragment(page));
        intent.putExtra("show_fragment_args", args(page));
        intent.putExtra("show_fragment_standalone", true);
        activity.startActivity(intent);
    }

    /**
     * The class name must match exactly, so a subclass of the host fragment is not treated as one
     * of these pages.
     */
    static boolean ours(Object fragment) {
        if (fragment == null || !FRAGMENT.equals(fragment.getClass().getName())) return false;
        Bundle arguments = (Bundle) HostReflection.callMethod(fragment, "getArguments");
        return arguments != null && arguments.containsKey(ROUTE);
    }

    /**
     * Null before the view hook has run for this fragment, and again after destroy removes the
     * field.
     */
    private Page page(Object fragment) {
        return (Page) HostReflection.getAdditionalInstanceField(fragment, PAGE);
    }

    static String title(Bundle arguments) {
        // A missing or unknown route falls back to "torvetia". "editor" reads as editing only when
        // a scriptId argument is present.
        return switch (arguments.getString(ROUTE, "")) {
            case "module" -> "模块设置";
            case "module_log", "request_log" -> "模块日志";
            case "adblock" -> "广告拦截";
            case "adblock_subscriptions" -> "订阅来源";
            case "adblock_rules" -> "自定义规则";
            case "adblock_sites" -> "站点例外";
            case "adblock_requests" -> "拦截记录";
            case "adblock_selftest" -> "广告拦截测试";
            case "scripts" -> "用户脚本";
            case "editor" -> arguments.containsKey("scriptId") ? "编辑脚本" : "安装脚本";
            case "detail" -> "脚本详情";
            case "selftest" -> "用户脚本测试";
            case "backups" -> "备份与恢复";
            case "chrome_settings", "downloader_settings" -> "Chrome 设置";
            case "script_settings" -> "脚本设置";
            case "mcp" -> "MCP";
            case "hooks" -> "Hook 状态";
            case "tests" -> "自动测试";
            default -> "torvetia";
        };
    }

    /**
     * Resolves every named hook and the lifecycle_fragment field before installing any callback.
     */
    void install() {
        String[] hooks = {
                "settings_title",
                "settings_title_factory",
                "settings_view",
                "settings_created",
                "settings_save",
                "fragment_activity",
                "lifecycle_resume",
                "lifecycle_pause",
                "lifecycle_destroy",
                "settings_back_activity",
                "settings_back_host",
                "settings_navigation",
                "settings_open",
                "settings_close"
        };
        for (String hook : hooks) ChromeHostResolver.require(hook);
        ChromeHostResolver.requireField("lifecycle_fragment");

        // For these fragments, builds a title object from the host's factory, sets its text from
        // the route, and returns it in place of the host's title.
        HookInstaller.find(
                FRAGMENT,
                loader,
                ChromeHostResolver.require("settings_title").getName(),
                new HookInstaller.Callback("settings_title_view") {
                    @Override
                    protected void beforeCall(HookInstaller.Call call) {
                        if (!ours(call.thisObject)) return;
                        Object title = ChromeHostResolver.call("settings_title_factory", null);
                        HostReflection.callMethod(
                                title,
                                "set",
                                title((Bundle) HostReflection.callMethod(call.thisObject, "getArguments")));
                        call.setResult(title);
                    }
                });
        // The Page is stored before ui.page builds the view, so later hooks and the view code can
        // find it, and the built view replaces the host's.
        HookInstaller.find(
                FRAGMENT,
                loader,
                ChromeHostResolver.require("settings_view").getName(),
                LayoutInflater.class,
                ViewGroup.class,
                Bundle.class,
                new HookInstaller.Callback("settings_view") {
                    @Override
                    protected void beforeCall(HookInstaller.Call call) {
                        if (!ours(call.thisObject)) return;
                        Page page = new Page(call.thisObject);
                        HostReflection.setAdditionalInstanceField(call.thisObject, PAGE, page);
                        call.setResult(ui.page(page));
                    }
                });
        // The host's view-created logic is skipped, since the view came from ui.page.
        HookInstaller.find(
                FRAGMENT,
                loader,
                ChromeHostResolver.require("settings_created").getName(),
                View.class,
                Bundle.class,
                new HookInstaller.Callback("settings_view_created") {
                    @Override
                    protected void beforeCall(HookInstaller.Call call) {
                        if (ours(call.thisObject)) call.setResult(null);
                    }
                });
        // Runs the page's own state saver and skips the host's save for these fragments.
        HookInstaller.find(
                FRAGMENT,
                loader,
                ChromeHostResolver.require("settings_save").getName(),
                Bundle.class,
                new HookInstaller.Callback("settings_save") {
                    @Override
                    protected void beforeCall(HookInstaller.Call call) {
                        if (!ours(call.thisObject)) return;
                        Page page = page(call.thisObject);
                        if (page != null) page.saveState.run();
                        call.setResult(null);
                    }
                });

        // One callback per event runs after the host's lifecycle code and does nothing if that
        // code threw; the fragment is read from the lifecycle_fragment field of the call's
        // receiver.
        for (String event : new String[] {"resume", "pause", "destroy"}) {
            HookInstaller.method(
                    ChromeHostResolver.require("lifecycle_" + event),
                    new HookInstaller.Callback("settings_" + event) {
                        @Override
                        protected void afterCall(HookInstaller.Call call) {
                            if (call.hasThrowable()) return;
                            Object fragment =
                                    ChromeHostResolver.get("lifecycle_fragment", call.thisObject);
                            if (!ours(fragment)) return;
                            Page page = page(fragment);
                            if (page == null) return;
                            // Only resume marks the page active; pause and destroy both clear it.
                            page.active = "resume".equals(event);
                            // Resume refreshes and registers the back callback, while pause and
                            // destroy save state and unregister it. Destroy also drops the stored
                            // Page, so a later page() returns null.
                            if (page.active) {
                                page.refresh.run();
                                page.guardBack();
                            } else {
                                page.saveState.run();
                                page.unregisterBack();
                                if ("destroy".equals(event)) {
                                    HostReflection.removeAdditionalInstanceField(fragment, PAGE);
                                }
                            }
                        }
                    });
        }

        // Both host back paths receive the fragment as the first argument.
        for (String hook : new String[] {
                "settings_back_activity",
                "settings_back_host"
        }) {
            HookInstaller.method(
                    ChromeHostResolver.require(hook),
                    new HookInstaller.Callback(hook) {
                        @Override
                        protected void beforeCall(HookInstaller.Call call) {
                            if (!ours(call.args[0])) return;
                            Page page = page(call.args[0]);
                            // A page that is already leaving, or does not handle back, lets the
                            // host's back run normally.
                            if (page == null || page.leaving || !page.handlesBack()) return;
                            call.setResult(null);
                            page.close.run();
                        }
                    });
        }
    }

    /**
     * Per-fragment state shared between the hooks, reached through the PAGE field.
     */
    final class Page {
        final Object fragment;
        final Activity activity;
        final Bundle args;
        /**
         * Both default to no-ops until reassigned, so the lifecycle and save hooks can run them
         * without null checks.
         */
        Runnable refresh = () -> {};
        Runnable saveState = () -> {};
        /**
         * Starts as finish, and both the host back hooks and the registered back callback call
         * through this field, so reassigning it changes both.
         */
        Runnable close;
        OnBackInvokedCallback back;
        boolean active;
        /**
         * Opt-in back handling; the editor route handles back even when this is false.
         */
        boolean interceptBack;
        /**
         * Set by finish so that no back path intercepts again while the page closes.
         */
        boolean leaving;

        /**
         * The activity and arguments are read once here, when the view hook creates the page.
         */
        Page(Object fragment) {
            this.fragment = fragment;
            fragments.add(fragment);
            activity = (Activity) ChromeHostResolver.call("fragment_activity", fragment);
            args = (Bundle) HostReflection.callMethod(fragment, "getArguments");
            close = this::finish;
        }

        /**
         * leaving is set and the callback removed before closing, so a back press during the close
         * reaches the host.
         */
        void finish() {
            leaving = true;
            unregisterBack();
            ChromeHostResolver.call("settings_close", navigation(activity), fragment);
        }

        /**
         * OnBackInvokedDispatcher exists only from API 33, and back stays null below that.
         */
        void unregisterBack() {
            if (back == null || Build.VERSION.SDK_INT < 33) return;
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(back);
            back = null;
        }

        /**
         * Registers at most once, because a non-null back returns early; below API 33 only the
         * host back hooks handle back.
         */
        void guardBack() {
            if (!handlesBack() || leaving || back != null || Build.VERSION.SDK_INT < 33) return;
            // Calls close lazily, so a close reassigned after registration still takes effect.
            back = () -> close.run();
            // Priority just above the default so this page sees back before the host.
            activity.getOnBackInvokedDispatcher()
                    .registerOnBackInvokedCallback(1, back);
        }

        boolean handlesBack() {
            return interceptBack || "editor".equals(args.getString(ROUTE));
        }

        /**
         * Opens a dialog on the page's activity, with the false flag passed to ui.dialog
         * unchanged.
         */
        Dialog dialog(String title) {
            return ui.dialog(activity, title, false);
        }
    }
}
