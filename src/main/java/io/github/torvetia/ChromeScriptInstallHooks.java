/*
 * Hooks a resolved host navigation-intercept method so that qualifying navigations to a userscript
 * install link open the module's installer instead of loading. install resolves the required
 * method and every field before hooking, so a missing binding throws and no hook is placed. In the
 * before-call hook, calls off the main thread pass through. Navigation flags and the transition
 * are checked by ScriptInstallLink, and the URL must be valid and map to an install address. The
 * original call is skipped only when the UI supplies an opener.
 */
package io.github.torvetia;

import android.os.Looper;
import android.util.Log;

import io.github.torvetia.HookInstaller.Call;
import io.github.torvetia.HookInstaller.Callback;

import java.lang.reflect.Method;

final class ChromeScriptInstallHooks {
    static void install(ClassLoader classLoader, NativeScriptUi ui) throws Exception {
        Method setResult = ChromeHostResolver.require("install_result");
        Method intercept = ChromeHostResolver.require("install_intercept");
        String[] fields = {
                "nav_primary",
                "nav_same_document",
                "nav_renderer",
                "nav_gesture",
                "nav_transition",
                "nav_url",
                "nav_contents",
                "url_valid",
                "url_spec"
        };
        // Each requireField call makes a missing field fail the install here, not inside the hook.
        for (String key : fields) {
            ChromeHostResolver.requireField(key);
        }

        Callback callback = new Callback("install_link") {
            @Override
            protected void beforeCall(Call call) {
                try {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        return;
                    }
                    Object params = call.args[0];
                    if (!ScriptInstallLink.navigation(
                            (Boolean) ChromeHostResolver.get("nav_primary", params),
                            (Boolean) ChromeHostResolver.get("nav_same_document", params),
                            (Boolean) ChromeHostResolver.get("nav_renderer", params),
                            (Boolean) ChromeHostResolver.get("nav_gesture", params),
                            (Boolean) call.args[2],
                            (Boolean) call.args[3],
                            (Integer) ChromeHostResolver.get("nav_transition", params))) {
                        return;
                    }
                    Object navigation = ChromeHostResolver.get("nav_url", params);
                    if (!ChromeHost.urlValid(navigation)) {
                        return;
                    }
                    String spec = ChromeHost.urlSpec(navigation);
                    String address = ScriptInstallLink.address(spec);
                    if (address == null) {
                        return;
                    }
                    Runnable open = ui.linkInstaller(
                            ChromeHostResolver.get("nav_contents", params), address);
                    if (open == null) {
                        return;
                    }
                    // Skips the hooked method and passes TRUE to the object in args[5] through the
                    // resolved install_result method; the opener is posted so the hook returns
                    // first.
                    call.setResult(null);
                    setResult.invoke(call.args[5], Boolean.TRUE);
                    ui.post(open);
                    Log.i("Torvetia", "US_INSTALL_LINK_INTERCEPTED");
                } catch (Throwable error) {
                    HookInstaller.error(error);
                    Log.i("Torvetia", "US_INSTALL_LINK_FAILED type=" + error.getClass().getName());
                }
            }
        };
        HookInstaller.method(intercept, callback);
        Log.i("Torvetia", "US_INSTALL_LINK_HOOK_READY");
    }
}
