package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** The module's pages and panel inside Chrome, built by NativeScriptUi as ChromeProbe sets it up. */
@RunWith(RobolectricTestRunner.class)
public class NativeScriptUiTest {
    /** Chrome's settings fragment, as far as a page reads it. */
    public static final class Fragment {
        final Bundle arguments;

        Fragment(Bundle arguments) {
            this.arguments = arguments;
        }

        public Bundle getArguments() {
            return arguments;
        }
    }

    /** Chrome's settings navigation: the pages opened and closed. */
    public static final class Navigation {
        final List<Bundle> opened = new java.util.ArrayList<>();
        int closed;

        public void open(android.content.Context context, Class<?> fragment, Bundle arguments, boolean addToBackStack) {
            opened.add(arguments);
        }

        public void close(Object fragment) {
            closed++;
        }
    }

    private static Activity activity;
    private static final Navigation navigation = new Navigation();

    public static Object settingsNavigation(android.content.Context context) {
        return navigation;
    }
    private ScriptStore store;
    private ScriptEngine engine;
    private AdBlockService adblock;
    private NativeScriptUi ui;
    private String scriptId;

    public static Activity fragmentActivity() {
        return activity;
    }

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ModuleLog log = new ModuleLog();
        store = new ScriptStore(app);
        scriptId = store.save(null, "// ==UserScript==\n// @name Reader Tweaks\n// @version 2.1\n"
                + "// @match https://example.com/*\n// ==/UserScript==\n", true);
        engine = new ScriptEngine(app, store, log);
        adblock = new AdBlockService(app, store, log);
        ui = new NativeScriptUi(app.getClassLoader(), store, engine, new ScriptSelfTest(app), adblock, log);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        navigation.opened.clear();
        navigation.closed = 0;
        ChromeStandIn.tab(activity, 3);
        ChromeStandIn.resolve(Map.of("fragment_activity", NativeScriptUiTest.class.getMethod("fragmentActivity"),
                "settings_navigation", NativeScriptUiTest.class.getMethod("settingsNavigation", android.content.Context.class),
                "settings_open", Navigation.class.getMethod("open", android.content.Context.class, Class.class,
                        Bundle.class, boolean.class),
                "settings_close", Navigation.class.getMethod("close", Object.class)));
    }

    @After
    public void stop() {
        ui.close();
        adblock.close();
        engine.close();
    }

    private String show(String route, String key, String value) {
        Bundle arguments = ChromeSettingsPages.args(route);
        if (key != null) arguments.putString(key, value);
        View page = ui.page(ui.pages.new Page(new Fragment(arguments)));
        activity.setContentView(page);
        shadowOf(Looper.getMainLooper()).idle();
        return ModuleAppTest.screenText(activity);
    }

    @Test
    public void eachRouteBuildsItsOwnPage() {
        for (String route : List.of("module", "module_log", "request_log", "adblock", "adblock_subscriptions",
                "adblock_rules", "adblock_sites", "adblock_requests", "adblock_selftest", "scripts", "editor",
                "selftest", "backups", "chrome_settings", "downloader_settings", "script_settings", "mcp",
                "hooks", "tests")) {
            assertFalse(route, show(route, null, null).isEmpty());
        }
        assertTrue(show("module", null, null).contains("已安装 1 个脚本"));
        assertTrue(show("scripts", null, null).contains("Reader Tweaks"));
        assertTrue(show("detail", "scriptId", scriptId).contains("Reader Tweaks"));
        assertTrue(show("editor", "scriptId", scriptId).contains("保存"));
    }

    @Test
    public void aDraftIsInstalledFromTheEditorPage() throws Exception {
        ScriptDraft draft = ScriptDraft.create(activity, "// ==UserScript==\n// @name Link Checker\n"
                + "// @match https://example.org/*\n// ==/UserScript==\nconsole.log(1);\n");
        String page = show("editor", "draft", draft.token);
        assertTrue(page, page.contains("Link Checker") && page.contains("安装"));
        ModuleAppTest.click(activity, "安装");
        ScriptStore.Entry installed = store.all().stream()
                .filter(entry -> entry.script.name.equals("Link Checker")).findFirst().orElseThrow();
        assertTrue(installed.enabled);
        // The editor page closes and the new script's details open.
        assertEquals(1, navigation.closed);
        Bundle opened = navigation.opened.get(navigation.opened.size() - 1);
        assertEquals("detail", opened.getString(ChromeSettingsPages.ROUTE));
        assertEquals(installed.id, opened.getString("scriptId"));
    }

    @Test
    public void thePanelOpensAndClosesThroughItsHost() {
        ui.panel(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        String text = ModuleAppTest.screenText(root);
        assertTrue(text, text.contains("本站启用用户脚本"));
        // The settings action dismisses the panel through its host, then opens the script list.
        View settings = ModuleAppTest.find(root, View.class).stream()
                .filter(view -> "用户脚本设置".contentEquals(String.valueOf(view.getContentDescription())))
                .findFirst().orElseThrow();
        settings.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("scripts", opened.getBundleExtra("show_fragment_args").getString(ChromeSettingsPages.ROUTE));
    }
}
