/*
 * Wires the module's user interface into the host browser's activities, app menu and settings
 * screen. installLifecycle builds activity callbacks that record the last resumed activity,
 * forward launch and new intents to the script UI, and start ad-block and script observation on
 * resume. It also hooks intent delivery to reused activities. install runs six hook groups one
 * after another, and a failure in any group only marks that group unavailable. The menu and
 * settings groups look up host members through ChromeHostResolver keys and check every key before
 * attaching a hook. Work done inside hooks goes through safely or visible, which log failures
 * instead of passing them to the host.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public final class ChromeUiHooks {
    /**
     * Item id for the injected user-script menu row; the ad-block row uses the next integer, and
     * menu_click relies on both ids to decide which clicks to consume.
     */
    private static final int MENU_ID = 13566209;
    private static final int ADBLOCK_MENU_ID = MENU_ID + 1;
    /**
     * Key of the injected settings category; looking it up with preference_find lets repeated
     * settings_main calls skip insertion.
     */
    private static final String CATEGORY_KEY = "chrome_probe_module";
    /**
     * Same labels, in the same order, as the names passed to installGroup in install; each is the
     * group name handed to HookStatus.unavailable on failure.
     */
    static final String[] GROUPS = {"\u7f51\u9875\u83dc\u5355", "\u7f51\u7ad9\u63a7\u4ef6", "\u4e0b\u8f7d\u5185\u5bb9", "\u8bbe\u7f6e", "\u811a\u672c\u5b89\u88c5", "\u4e0b\u8f7d"};
    /**
     * Weak so a recorded activity can still be collected, and volatile because lifecycle callbacks
     * write it while other code reads it through lastResumedActivity.
     */
    private static volatile WeakReference<Activity> lastResumed = new WeakReference<>(null);

    private ChromeUiHooks() {
    }

    /**
     * Returns null when nothing was recorded, the activity was collected, or it is finishing or
     * destroyed.
     */
    static Activity lastResumedActivity() {
        Activity activity = lastResumed.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    /**
     * The returned callbacks take effect only once the caller registers them, but the
     * callActivityOnNewIntent hook below is attached as soon as this method runs.
     */
    static Application.ActivityLifecycleCallbacks installLifecycle(
        NativeScriptUi ui,
        ScriptEngine engine,
        AdBlockService adblock
    ) {
        // Main-looper handler, so the delayed observation below runs on the UI thread whatever
        // thread the hook fires on.
        Handler main = new Handler(Looper.getMainLooper());
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // The starting intent of every created activity goes to the script UI, so intents
                // that launch a new activity are seen as well as the ones delivered later through
                // onNewIntent.
                safely(() -> ui.notificationIntent(activity.getIntent()));
            }

            @Override public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Recorded before the observers run, so lastResumedActivity points at this
                // activity even if an observer throws.
                lastResumed = new WeakReference<>(activity);
                safely(() -> {
                    // Both observers share one safely block, so an exception from the ad-block
                    // call skips the script engine for this resume.
                    adblock.observeActivity(activity);
                    engine.observeActivity(activity);
                });
            }

            @Override public void onActivityPaused(Activity activity) {
            }

            @Override public void onActivityStopped(Activity activity) {
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override public void onActivityDestroyed(Activity activity) {
                safely(() -> {
                    // Picker cleanup comes first; if it throws, ui.destroy is skipped for this
                    // activity.
                    ScriptDownloadPicker.destroyed(activity);
                    ui.destroy(activity);
                });
            }
        };
        // Instrumentation.callActivityOnNewIntent delivers onNewIntent to an activity that is
        // already running, so reused activities are caught here and not through onActivityCreated.
        HookInstaller.all(
                Instrumentation.class,
                "callActivityOnNewIntent",
                new HookInstaller.Callback("ui_intent") {
                    @Override
                    protected void beforeCall(HookInstaller.Call call) {
                        // The argument list is scanned by type rather than by position, and only
                        // the first Intent found is forwarded.
                        for (Object argument : call.args) {
                            if (argument instanceof Intent) {
                                safely(() -> ui.notificationIntent((Intent) argument));
                                return;
                            }
                        }
                    }

                    @Override
                    protected void afterCall(HookInstaller.Call call) {
                        // Skips calls that threw and calls whose first argument is not an
                        // Activity.
                        if (call.hasThrowable() || call.args.length == 0 || !(call.args[0] instanceof Activity)) {
                            return;
                        }
                        Activity activity = (Activity) call.args[0];
                        // A weak reference keeps the pending post from holding a closing activity,
                        // and the alive check is repeated when the post runs.
                        WeakReference<Activity> reference = new WeakReference<>(activity);
                        // Observation runs 300 ms after the new intent is delivered, on the main
                        // thread, using the same ordering as onActivityResumed.
                        main.postDelayed(() -> {
                            Activity current = reference.get();
                            if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                                safely(() -> {
                                    adblock.observeActivity(current);
                                    engine.observeActivity(current);
                                });
                            }
                        }, 300L);
                    }
                }
        );
        return callbacks;
    }

    /**
     * Each group is isolated by installGroup, so an exception in one, such as a missing menu key,
     * does not stop the later groups from installing.
     */
    static void install(ClassLoader classLoader, NativeScriptUi ui) {
        installGroup("\u7f51\u9875\u83dc\u5355", () -> installMenu(classLoader, ui));
        installGroup("\u7f51\u7ad9\u63a7\u4ef6", () -> ChromePageInfoHooks.install(ui));
        installGroup("\u4e0b\u8f7d\u5185\u5bb9", () -> ChromeDownloadHooks.installMenu(ui));
        installGroup("\u8bbe\u7f6e", () -> installSettings(classLoader, ui));
        installGroup("\u811a\u672c\u5b89\u88c5", () -> {
            // Checked exceptions are wrapped because Runnable cannot throw them; installGroup then
            // records the wrapper under this group's name.
            try {
                ChromeScriptInstallHooks.install(classLoader, ui);
            } catch (Exception e) {
                throw new IllegalStateException("Script install hook unavailable", e);
            }
        });
        installGroup("\u4e0b\u8f7d", () -> {
            try {
                ChromeDownloadHooks.install(classLoader, ui);
            } catch (Exception e) {
                throw new IllegalStateException("Download hook unavailable", e);
            }
        });
    }

    private static void installMenu(ClassLoader classLoader, NativeScriptUi ui) {
        // Every menu method and field key is resolved up front, so a host missing any of them
        // fails the whole group before either hook is attached.
        for (String key : new String[]{
            "menu_build", "menu_group", "menu_builder", "menu_model", "menu_set", "menu_click"
        }) {
            ChromeHostResolver.require(key);
        }
        for (String field : new String[]{
            "menu_context", "menu_items", "menu_handler", "menu_model_values", "menu_row_model",
            "menu_key_id", "menu_key_title", "menu_key_description", "menu_key_icon"
        }) {
            ChromeHostResolver.requireField(field);
        }
        Class<?> menuItem = ChromeHostResolver.requireField("menu_row_model").getDeclaringClass();
        HookInstaller.method(ChromeHostResolver.require("menu_build"), new HookInstaller.Callback("menu_build") {
            @Override
            protected void afterCall(HookInstaller.Call call) {
                // Only successful builds with a result are changed.
                if (call.hasThrowable() || call.getResult() == null) {
                    return;
                }
                safely(() -> {
                    // Rows are added only when menu_group returns 0 and ChromePageInfoHooks allows
                    // the app menu.
                    if (((Integer) ChromeHostResolver.call("menu_group", call.thisObject)) != 0
                            || !ChromePageInfoHooks.shouldShowAppMenu(ui)) {
                        return;
                    }
                    Context context = (Context) ChromeHostResolver.get("menu_context", call.thisObject);
                    List<Object> items = (List<Object>) ChromeHostResolver.get("menu_items", call.getResult());
                    // A null target reads the key object without an instance; it is the map key
                    // under which each row stores its item id.
                    Object keyId = ChromeHostResolver.get("menu_key_id", null);
                    for (Object row : items) {
                        Map<?, ?> values = (Map<?, ?>) ChromeHostResolver.get("menu_model_values", ChromeHostResolver.get("menu_row_model", row));
                        // Only MENU_ID is checked, because both rows are always inserted together
                        // in the loop below.
                        if (Integer.valueOf(MENU_ID).equals(values.get(keyId))) {
                            // Entries are already present in this menu
                            return;
                        }
                    }
                    int[] menuIds = {MENU_ID, ADBLOCK_MENU_ID};
                    for (int menuId : menuIds) {
                        // The title string is used for both the title and the description keys.
                        String title = menuId == MENU_ID ? "\u7528\u6237\u811a\u672c" : "\u5e7f\u544a\u62e6\u622a";
                        Object parameters = ChromeHostResolver.call("menu_builder", null,
                                ChromeHostResolver.get("menu_handler", call.thisObject),
                                menuId,
                                true);
                        Object model = ChromeHostResolver.call("menu_model", parameters);
                        ChromeHostResolver.call("menu_set", model,
                                ChromeHostResolver.get("menu_key_title", null), title);
                        ChromeHostResolver.call("menu_set", model,
                                ChromeHostResolver.get("menu_key_description", null), title);
                        ChromeHostResolver.call("menu_set", model,
                                ChromeHostResolver.get("menu_key_icon", null),
                                ChromeUiIcon.menu(context, menuId == ADBLOCK_MENU_ID));
                        // With 10 rows, the script row goes to index 3 and the ad-block row to
                        // index 4, right after it. With 2 rows, min(3, 2) appends the script row,
                        // and then min(4, 3) appends the ad-block row after it.
                        int index = Math.min(menuId == MENU_ID ? 3 : 4, items.size());
                        items.add(index, HostReflection.newInstance(menuItem, model, 0));
                    }
                });
            }
        });
        HookInstaller.method(ChromeHostResolver.require("menu_click"), new HookInstaller.Callback("menu_click") {
            @Override
            protected void beforeCall(HookInstaller.Call call) {
                // Every other id is bracketed by ChromeDownloadHooks enter and exit calls on
                // args[1], so the scope opened here is closed in afterCall.
                int id = (Integer) call.args[0];
                if (id != MENU_ID && id != ADBLOCK_MENU_ID) {
                    ChromeDownloadHooks.enterMenuScope(call.thisObject, call.args[1]);
                    return;
                }
                // Setting the result before the call makes the host treat the click as handled.
                // The panel opens later through ui.post, after the menu callback returns.
                call.setResult(true);
                Activity host = (Activity) call.thisObject;
                // visible checks that the host is still alive when the posted action runs, and
                // shows a toast if opening the panel throws.
                ui.post(() -> visible(host, () -> {
                    if (id == MENU_ID) {
                        ui.panel(host);
                    } else {
                        ui.adblockPanel(host);
                    }
                }));
            }

            @Override
            protected void afterCall(HookInstaller.Call call) {
                // Runs for every click; the scope is exited only for ids that entered one in
                // beforeCall, keeping the two calls paired.
                int id = (Integer) call.args[0];
                if (id != MENU_ID && id != ADBLOCK_MENU_ID) {
                    ChromeDownloadHooks.exitMenuScope(call.args[1]);
                }
            }
        });
        Log.i("Torvetia", "US_MENU_HOOK_READY");
    }

    private static void installSettings(ClassLoader classLoader, NativeScriptUi ui) {
        // As in installMenu, all settings keys are checked before the first hook so the group
        // fails as a whole.
        for (String key : new String[]{
            "settings_main", "settings_screen", "fragment_context", "preference_find",
            "preference_add", "preference_key", "preference_title", "preference_summary",
            "preference_order", "preference_extras"
        }) {
            ChromeHostResolver.require(key);
        }
        for (String field : new String[]{"preference_order_value", "preference_children", "preference_fragment"}) {
            ChromeHostResolver.requireField(field);
        }
        ui.pages.install();
        // Resolved once at install time; a failure here throws inside installGroup and marks the
        // settings group unavailable.
        Class<?> preference = HostReflection.findClass(
            "org.chromium.components.browser_ui.settings.ChromeBasePreference",
            classLoader
        );
        HookInstaller.method(ChromeHostResolver.require("settings_main"), new HookInstaller.Callback("settings_main") {
            @Override
            protected void afterCall(HookInstaller.Call call) {
                if (call.hasThrowable()) {
                    return;
                }
                safely(() -> {
                    Object screen = ChromeHostResolver.call("settings_screen", call.thisObject);
                    // A fragment without a preference screen is left untouched.
                    if (screen == null) {
                        return;
                    }
                    Context context = (Context) ChromeHostResolver.call("fragment_context", call.thisObject);
                    // An existing category means this screen was already populated by an earlier
                    // settings_main call.
                    if (ChromeHostResolver.call("preference_find", screen, CATEGORY_KEY) != null) {
                        return;
                    }
                    Class<?> category = HostReflection.findClass(
                        "org.chromium.components.browser_ui.settings.ChromeBasePreferenceCategory",
                        classLoader
                    );
                    Object group = HostReflection.newInstance(category, context);
                    ChromeHostResolver.call("preference_key", group, CATEGORY_KEY);
                    ChromeHostResolver.call("preference_title", group, "torvetia");
                    // beforeBasics moves the later preferences down, so the new category takes the
                    // basics section's order slot and appears just before it.
                    ChromeHostResolver.call("preference_order", group, beforeBasics(screen));
                    ChromeHostResolver.call("preference_add", screen, group);
                    // Entry orders 0, 1 and 2 are relative to the category; the page keys
                    // "scripts", "adblock" and "module" name both the preference and its target
                    // page.
                    addSetting(preference, group, context, "scripts", "\u7528\u6237\u811a\u672c",
                        "\u7ba1\u7406\u3001\u5bfc\u5165\u548c\u7f16\u8f91\u7528\u6237\u811a\u672c", 0);
                    addSetting(preference, group, context, "adblock", "\u5e7f\u544a\u62e6\u622a",
                        "\u7f51\u7edc\u8fc7\u6ee4\u3001\u5143\u7d20\u9690\u85cf\u548c\u8ba2\u9605", 1);
                    addSetting(preference, group, context, "module", "\u6a21\u5757\u8bbe\u7f6e",
                        "\u811a\u672c\u8bbe\u7f6e\u3001\u5907\u4efd\u4e0e\u6062\u590d\u3001\u8c03\u8bd5", 2);
                    Log.i("Torvetia", "US_SETTINGS_ENTRY_ADDED");
                });
            }
        });
        // Both host activities get the same onActivityResult hook and are registered with
        // ScriptDownloadPicker.
        for (String host : new String[]{
            "org.chromium.chrome.browser.settings.SettingsActivity",
            "org.chromium.chrome.browser.ChromeTabbedActivity"
        }) {
            HookInstaller.find(host, classLoader, "onActivityResult", int.class, int.class, Intent.class,
                new HookInstaller.Callback(host.endsWith("SettingsActivity") ? "settings_result_activity"
                    : "settings_result_host") {
                    @Override
                    protected void beforeCall(HookInstaller.Call call) {
                        safely(() -> {
                            // The picker gets the first chance at each result; ui.activityResult
                            // sees only results the picker did not claim. If either claims it,
                            // setResult(null) stops the host's own onActivityResult from running.
                            if (ScriptDownloadPicker.result(
                                (Activity) call.thisObject,
                                (Integer) call.args[0],
                                (Integer) call.args[1],
                                (Intent) call.args[2]
                            ) || ui.activityResult(
                                (Activity) call.thisObject,
                                (Integer) call.args[0],
                                (Integer) call.args[1],
                                (Intent) call.args[2]
                            )) {
                                call.setResult(null);
                            }
                        });
                    }
                });
            ScriptDownloadPicker.host(HostReflection.findClass(host, classLoader));
        }
        Log.i("Torvetia", "US_SETTINGS_HOOK_READY");
    }

    private static int beforeBasics(Object screen) {
        // A missing basics section throws inside safely, so the category is logged as failed and
        // never added to the screen.
        Object basics = ChromeHostResolver.call("preference_find", screen, "basics_section");
        if (basics == null) {
            throw new IllegalStateException("Missing Chrome basics section");
        }
        int basicsOrder = (Integer) ChromeHostResolver.get("preference_order_value", basics);
        List<Object> children = (List<Object>) ChromeHostResolver.get("preference_children", screen);
        for (Object child : children) {
            int order = (Integer) ChromeHostResolver.get("preference_order_value", child);
            // With basics at order 5 and children at 3, 5, 7 and Integer.MAX_VALUE, these become
            // 3, 6, 8 and MAX_VALUE, and 5 is returned. MAX_VALUE is the AndroidX default order
            // for unordered preferences, and skipping it also avoids overflow on +1.
            if (order >= basicsOrder && order < Integer.MAX_VALUE) {
                ChromeHostResolver.call("preference_order", child, order + 1);
            }
        }
        return basicsOrder;
    }

    private static void addSetting(
        Class<?> preference,
        Object group,
        Context context,
        String page,
        String title,
        String summary,
        int order
    ) {
        // An existing preference with this key inside the category is left as is.
        if (ChromeHostResolver.call("preference_find", group, page) != null) {
            return;
        }
        // Built through the (Context, AttributeSet) constructor with a null attribute set, as when
        // a preference is created in code.
        Object item = HostReflection.newInstance(
            preference,
            new Class<?>[]{Context.class, AttributeSet.class},
            new Object[]{context, null}
        );
        ChromeHostResolver.call("preference_key", item, page);
        ChromeHostResolver.call("preference_title", item, title);
        ChromeHostResolver.call("preference_summary", item, summary);
        ChromeHostResolver.call("preference_order", item, order);
        ChromeHostResolver.set("preference_fragment", item, ChromeSettingsPages.fragment(page));
        // The page key is also placed in the preference extras under io.github.torvetia.PAGE,
        // alongside the fragment class name set above.
        Bundle extras = (Bundle) ChromeHostResolver.call("preference_extras", item);
        extras.putString("io.github.torvetia.PAGE", page);
        ChromeHostResolver.call("preference_add", group, item);
    }

    /**
     * Runs the action only while the host is alive; any throwable is logged and reported to the
     * user in a long toast on the host.
     */
    private static void visible(Activity host, Runnable action) {
        try {
            if (!host.isFinishing() && !host.isDestroyed()) {
                action.run();
            }
        } catch (Throwable error) {
            log(error);
            Toast.makeText(host, "\u7528\u6237\u811a\u672c\u754c\u9762\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6a21\u5757\u65e5\u5fd7", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Catches Throwable, including Errors, so failures in hook bodies never reach the host code
     * that called the hook.
     */
    private static void safely(Runnable action) {
        try {
            action.run();
        } catch (Throwable error) {
            log(error);
        }
    }

    /**
     * On failure the group is marked unavailable under its display name and the error is logged,
     * and install continues with the next group.
     */
    private static void installGroup(String name, Runnable action) {
        try {
            action.run();
        } catch (Throwable throwable) {
            HookStatus.unavailable(name, throwable, false);
            log(throwable);
        }
    }

    /**
     * Reports through HookInstaller.error, then logs the exception class and, for linkage errors,
     * the message naming the missing class or member.
     */
    private static void log(Throwable error) {
        HookInstaller.error(error);
        Log.i("Torvetia", "US_UI_FAILED type=" + error.getClass().getName());
        if (error instanceof LinkageError) {
            Log.i("Torvetia", "US_UI_LINKAGE " + error.getMessage());
        }
        for (StackTraceElement element : error.getStackTrace()) {
            // Only stack frames from the module's own package are logged, which keeps the host's
            // frames out of the trace.
            if (element.getClassName().startsWith("io.github.torvetia")) {
                Log.i("Torvetia", "US_UI_AT " + element);
            }
        }
    }
}
