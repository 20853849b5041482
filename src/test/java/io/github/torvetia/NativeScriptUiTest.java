/*
 * Builds NativeScriptUi on a real ScriptStore, ScriptEngine and AdBlockService. The Chrome pieces
 * it needs come from this class: a fragment carrying arguments, a settings navigation that records
 * opens and closes, and the fragment activity, all handed to ChromeStandIn.resolve by name. Each
 * test opens a route's page through open, which sets the page as the activity's content and marks
 * it active, then drives it with ModuleAppTest's view helpers. Work that finishes off the main
 * thread is awaited while the main looper keeps being idled. start saves one enabled script,
 * Reader Tweaks, whose id several tests open.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The module's pages and panel inside Chrome, built by NativeScriptUi as ChromeProbe sets it up. */
@RunWith(RobolectricTestRunner.class)
public class NativeScriptUiTest {
    /** Chrome's settings fragment, as far as a page reads it. */
    public static final class Fragment {
        /**
         * The route's Bundle, which the page reads through getArguments.
         */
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
        /**
         * Arguments of each open call, in order, so the last element is the most recent page
         * opened.
         */
        final List<Bundle> opened = new java.util.ArrayList<>();
        int closed;

        /**
         * Records only the arguments; the context, fragment class and back-stack flag are ignored.
         */
        public void open(android.content.Context context, Class<?> fragment, Bundle arguments, boolean addToBackStack) {
            opened.add(arguments);
        }

        public void close(Object fragment) {
            closed++;
        }
    }

    /**
     * Static so the static fragmentActivity can return it; start replaces it for each test.
     */
    private static Activity activity;
    /**
     * Static and shared by every test, so start clears its record before each one.
     */
    private static final Navigation navigation = new Navigation();

    /**
     * Returns the one shared navigation, whatever the context.
     */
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
        // A null id saves a new script, enabled by the true flag, and returns its id for the
        // detail and editor routes.
        scriptId = store.save(null, "// ==UserScript==\n// @name Reader Tweaks\n// @version 2.1\n"
                + "// @match https://example.com/*\n// ==/UserScript==\n", true);
        engine = new ScriptEngine(app, store, log);
        adblock = new AdBlockService(app, store, log);
        ui = new NativeScriptUi(app.getClassLoader(), store, engine, new ScriptSelfTest(app), adblock, log);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        navigation.opened.clear();
        navigation.closed = 0;
        ChromeStandIn.tab(activity, 3);
        // Each name is paired with a reflected method of this class or of Navigation, with
        // parameter types matching exactly so that getMethod finds it.
        ChromeStandIn.resolve(Map.of("fragment_activity", NativeScriptUiTest.class.getMethod("fragmentActivity"),
                "settings_navigation", NativeScriptUiTest.class.getMethod("settingsNavigation", android.content.Context.class),
                "settings_open", Navigation.class.getMethod("open", android.content.Context.class, Class.class,
                        Bundle.class, boolean.class),
                "settings_close", Navigation.class.getMethod("close", Object.class)));
    }

    @After
    public void stop() {
        // Closes the objects start built, so that none of them carries over into the next test.
        ui.close();
        adblock.close();
        engine.close();
    }

    /** Builds the route's page in the activity, resumed as Chrome resumes a settings page. */
    private ChromeSettingsPages.Page open(String route, String... keysAndValues) {
        // args(route) gives a Bundle already holding the route; further arguments are key and
        // value pairs, so open("detail", "scriptId", id) adds scriptId.
        Bundle arguments = ChromeSettingsPages.args(route);
        for (int index = 0; index < keysAndValues.length; index += 2) arguments.putString(keysAndValues[index], keysAndValues[index + 1]);
        // Page is an inner class of ui.pages, so it is created through that instance.
        ChromeSettingsPages.Page page = ui.pages.new Page(new Fragment(arguments));
        activity.setContentView(ui.page(page));
        // The page is marked active only after it is on screen, and the idle then runs what its
        // loading posted.
        page.active = true;
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private String show(String route, String key, String value) {
        // A null key opens the route with no extra arguments.
        if (key == null) open(route);
        else open(route, key, value);
        return ModuleAppTest.screenText(activity);
    }

    /**
     * Up to 300 tries, 20 ms apart, about six seconds of idling and sleeping, then fails with
     * "timed out" if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int step = 0; step < 300 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void eachRouteBuildsItsOwnPage() {
        for (String route : List.of("module", "module_log", "request_log", "adblock", "adblock_subscriptions",
                "adblock_rules", "adblock_sites", "adblock_requests", "adblock_selftest", "scripts", "editor",
                "selftest", "backups", "chrome_settings", "downloader_settings", "script_settings", "mcp",
                "hooks", "tests")) {
            // The route is the failure message, so an empty page names itself.
            assertFalse(route, show(route, null, null).isEmpty());
        }
        assertTrue(show("module", null, null).contains("已安装 1 个脚本"));
        assertTrue(show("scripts", null, null).contains("Reader Tweaks"));
        assertTrue(show("detail", "scriptId", scriptId).contains("Reader Tweaks"));
        assertTrue(show("editor", "scriptId", scriptId).contains("保存"));
    }

    @Test
    public void aDraftFromALinkIsInstalledWithItsAddress() throws Exception {
        ScriptDraft draft = ScriptDraft.create(activity, "// ==UserScript==\n// @name Link Checker\n"
                + "// @match https://example.org/*\n// ==/UserScript==\nconsole.log(1);\n");
        // Opened from a link, so the page has the link's address too.
        open("editor", "draft", draft.token, "url", "https://scripts.example/link-checker.user.js");
        String page = ModuleAppTest.screenText(activity);
        assertTrue(page, page.contains("Link Checker") && page.contains("安装"));
        // Installing saves the script enabled, closes the editor once through the navigation, and
        // then opens the new script's detail route with its id.
        ModuleAppTest.click(activity, "安装");
        ScriptStore.Entry installed = store.all().stream()
                .filter(entry -> entry.script.name.equals("Link Checker")).findFirst().orElseThrow();
        assertTrue(installed.enabled);
        assertEquals("https://scripts.example/link-checker.user.js", installed.sourceUrl);
        // The editor page closes and the new script's details open.
        assertEquals(1, navigation.closed);
        Bundle opened = navigation.opened.get(navigation.opened.size() - 1);
        assertEquals("detail", opened.getString(ChromeSettingsPages.ROUTE));
        assertEquals(installed.id, opened.getString("scriptId"));
    }

    @Test
    public void thePanelOpensAndClosesThroughItsHost() {
        // The panel is a dialog; it is found as the latest dialog Robolectric saw.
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
        // The script list is opened by starting an activity whose show_fragment_args extra holds
        // the route.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("scripts", opened.getBundleExtra("show_fragment_args").getString(ChromeSettingsPages.ROUTE));
    }

    @Test
    public void anUpdateFoundOnTheServerIsInstalledFromTheScriptsPage() throws Exception {
        // Port 0 takes a free port. Every path, meta or full script, is answered with the same
        // header at version 1.2.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String header = "// ==UserScript==\n// @name Updater\n// @namespace test\n// @updateURL " + base
                + "/updater.meta.js\n// @downloadURL " + base + "/updater.user.js\n// @match https://example.com/*\n";
        server.createContext("/", exchange -> {
            byte[] body = (header + "// @version 1.2\n// ==/UserScript==\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Stored at 1.0 with the body "old();", so after the update the source must show the
            // version change and lose that body.
            String id = store.save(null, header + "// @version 1.0\n// ==/UserScript==\nold();\n", true);
            open("scripts");
            // Checking and updating both run off the main thread, so each result is awaited rather
            // than read at once.
            ModuleAppTest.click(activity, "检查更新");
            await(() -> ModuleAppTest.screenText(activity).contains("发现 1 个更新"));
            assertTrue(ModuleAppTest.screenText(activity).contains("发现更新 1.2"));
            ModuleAppTest.click(activity, "全部更新");
            await(() -> "1.2".equals(store.find(id).script.version));
            await(() -> ModuleAppTest.screenText(activity).contains("已更新至 1.2"));
            assertFalse(store.find(id).script.source.contains("old();"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aScriptIsDeletedFromItsDetailsPage() {
        // The delete action is a view found by its content description; it opens a confirmation
        // dialog whose button labelled "删除" does the delete.
        ChromeSettingsPages.Page details = open("detail", "scriptId", scriptId);
        ModuleAppTest.find(activity.getWindow().getDecorView(), View.class).stream()
                .filter(view -> "删除脚本".contentEquals(String.valueOf(view.getContentDescription())))
                .findFirst().orElseThrow().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ModuleAppTest.find(confirm.getWindow().getDecorView(), android.widget.Button.class).stream()
                .filter(button -> "删除".contentEquals(button.getText())).findFirst().orElseThrow().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, store.find(scriptId));
        // The details page whose script is gone closes, and the list no longer shows it.
        assertTrue(details.leaving);
        assertFalse(show("scripts", null, null).contains("Reader Tweaks"));
    }

    @Test
    public void chromeSettingsShowThePolicyStatesAndTheDownloaderPickerListsAnApp() throws Exception {
        ResolveInfo fetcher = new ResolveInfo();
        fetcher.activityInfo = new ActivityInfo();
        fetcher.activityInfo.packageName = "com.example.fetcher";
        fetcher.activityInfo.name = "com.example.fetcher.Download";
        fetcher.activityInfo.exported = true;
        fetcher.activityInfo.applicationInfo = new ApplicationInfo();
        fetcher.activityInfo.applicationInfo.packageName = "com.example.fetcher";
        fetcher.activityInfo.applicationInfo.nonLocalizedLabel = "Fetcher";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("https://example.com/download.zip"), "application/octet-stream"), fetcher);
        open("chrome_settings");
        // Each network switch says what its state does.
        assertTrue(ModuleAppTest.screenText(activity).contains(ChromeNetworkPolicy.quicSummary(false)));
        // Turned on, the switch shows its new state at once and says the pref stays in Chrome's profile.
        ModuleAppTest.click(activity, "停用 QUIC");
        String screen = ModuleAppTest.screenText(activity);
        assertTrue(screen, store.quicDisabled() && screen.contains(ChromeNetworkPolicy.quicSummary(true))
                && !screen.contains(ChromeNetworkPolicy.quicSummary(false)));
        assertEquals(ChromeNetworkPolicy.ENABLED_NOTICE_TOAST, ShadowToast.getTextOfLatestToast());
        View row = ModuleAppTest.find(activity.getWindow().getDecorView(), View.class).stream()
                .filter(view -> String.valueOf(view.getContentDescription()).startsWith("自定义下载器"))
                .findFirst().orElseThrow();
        // The installed apps are read off the main thread.
        await(() -> !ui.activityResult.isBusy());
        // The downloader row is found by the start of its content description, and clicking it
        // shows the picker as a dialog.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String picker = ModuleAppTest.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(picker, picker.contains("Fetcher") && picker.contains("系统下载器"));
    }

    @Test
    public void theHooksPageShowsEachEntrysState() {
        // Marks one entry failed, so the page shows the abnormal summary and that entry's line
        // with its state and the exception's class name.
        HookStatus.failed("download_home", new IllegalStateException());
        String page = show("hooks", null, null);
        assertTrue(page, page.contains("存在异常 · 查看各入口状态"));
        assertTrue(page, page.contains("download_home：" + HookStatus.entry("download_home").state
                + " · java.lang.IllegalStateException"));
    }
}
