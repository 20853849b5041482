/*
 * Runs ad blocking end to end against a scripted DevTools peer. answer plays the page's side of
 * each command the session sends and queues the events the page would raise, while the test drives
 * the settings UI and the picker dialog and polls with await until each effect shows. The steps
 * follow a fixed order: filtering is switched on, the session becomes ready, the single paused
 * request is failed and logged, and then the picker previews, unpreviews and saves a selector that
 * lands in the stored custom rules. A separate test feeds AdBlockFrames events directly to check
 * which origin a subresource is given.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.chromium.chrome.browser.tab.TabImpl;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ad blocking switched on from the overview; the AdBlockSession the service builds for a tab,
 * connected to Chrome's DevTools peer: a paused request is decided by the engine, answered,
 * counted and logged; the element picker's controls reach the page through it, the page's answers
 * drive them, and a saved element becomes a custom rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackLocalSocket.class)
public class AdBlockSessionTest {
    /**
     * The only frame's URL; its host, example.com, is the host the saved rule is written for.
     */
    private static final String PAGE = "https://example.com/page";
    /**
     * Records each action the page receives as name:argument, with null for a missing argument. A
     * CopyOnWriteArrayList and volatile fields let the polling in await see writes made in answer,
     * whichever thread calls it.
     */
    private final List<String> actions = new CopyOnWriteArrayList<>();
    /**
     * Set as soon as the peer exists, so answer can read the id of the save command it is
     * handling.
     */
    private volatile ChromeStandIn.DevTools devTools;
    /**
     * The document id passed to start, echoed back in the page's save message.
     */
    private volatile String documentId;
    /**
     * Command id of the pending save evaluation; 0 means no save is waiting.
     */
    private volatile int saving;
    private static Activity activity;

    /**
     * Mapped to the name fragment_activity by resolve, so the code under test reaches this test's
     * activity.
     */
    public static Activity fragmentActivity() {
        return activity;
    }

    /**
     * Polls up to 300 times, idling the main looper and sleeping 50 ms each time, about 15 seconds
     * in all. A final call then asserts the condition.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int step = 0; step < 300 && !done.call(); step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    // The page: one frame, one isolated world for element hiding, whose page script is ready at
    // once and answers the picker's actions.
    private JSONObject answer(String method, JSONObject params, List<JSONObject> events) throws Exception {
        switch (method) {
            // Reports one frame, F with loader L, holding PAGE as an HTML document.
            case "Page.getFrameTree":
                return new JSONObject().put("frameTree", new JSONObject().put("frame", new JSONObject()
                        .put("id", "F").put("loaderId", "L").put("url", PAGE).put("mimeType", "text/html")));
            case "Page.addScriptToEvaluateOnNewDocument":
                return new JSONObject().put("identifier", "script-" + params.optString("worldName"));
            case "CSS.createStyleSheet":
                // nanoTime gives each stylesheet a distinct id.
                return new JSONObject().put("styleSheetId", "sheet-" + System.nanoTime());
            case "Runtime.addBinding":
                // Only a binding tied to a named context gets a world. Its name is recorded, and
                // an isolated context with id 5 in frame F, carrying that name, is announced as
                // created.
                if (params.has("executionContextName")) {
                    binding = params.getString("name");
                    events.add(new JSONObject().put("method", "Runtime.executionContextCreated").put("params",
                            new JSONObject().put("context", new JSONObject().put("id", 5).put("uniqueId", "u5")
                                    .put("name", params.getString("executionContextName"))
                                    .put("auxData", new JSONObject().put("frameId", "F").put("isDefault", false)
                                            .put("type", "isolated")))));
                }
                return new JSONObject();
            case "Runtime.evaluate": {
                String expression = params.getString("expression");
                // Captures the quoted argument of .start(...), a JSON string literal. Parsing it
                // inside a one-element array unescapes it into documentId.
                java.util.regex.Matcher start = java.util.regex.Pattern.compile("\\.start\\((\"[^\"]*\")\\)").matcher(expression);
                if (start.find()) documentId = new JSONArray("[" + start.group(1) + "]").getString(0);
                // A .reply( evaluation while a save is pending answers that save. The saved result
                // is queued under the save command's id and saving is cleared.
                if (expression.contains(".reply(") && saving != 0) {
                    // Java answered the page's save: the save action ends with it, as page.js does.
                    events.add(new JSONObject().put("id", saving).put("result", new JSONObject().put("result",
                            new JSONObject().put("type", "object").put("value", new JSONObject().put("state", "saved")))));
                    saving = 0;
                }
                // Installing the page script is followed at once by a ready message on the
                // recorded binding from context 5.
                if (expression.contains("ChromeAdblockPage.install")) {
                    events.add(new JSONObject().put("method", "Runtime.bindingCalled").put("params",
                            new JSONObject().put("name", binding).put("executionContextId", 5)
                                    .put("payload", "{\"type\":\"ready\"}")));
                }
                int call = expression.indexOf(".action(");
                // Evaluations that call no action answer with undefined.
                if (call < 0) return new JSONObject().put("result", new JSONObject().put("type", "undefined"));
                // action(name, argument), the argument undefined when there is none.
                JSONArray arguments = new JSONArray("[" + expression.substring(call + 8, expression.length() - 1)
                        .replace("undefined", "null") + "]");
                // 8 is the length of .action( and the final closing parenthesis is dropped. For
                // example, the arguments "preview", ".banner" parse to the array ["preview",
                // ".banner"], while start called with undefined parses to ["start", null] and is
                // logged as start:null.
                String action = arguments.getString(0);
                actions.add(action + ":" + arguments.opt(1));
                if (action.equals("save")) {
                    // The page asks Java to save the selector and answers the action once Java replied.
                    saving = devTools.commands.get(devTools.commands.size() - 1).getInt("id");
                    // The save message carries id 41, the documentId from start and the selector.
                    events.add(new JSONObject().put("method", "Runtime.bindingCalled").put("params", new JSONObject()
                            .put("name", binding).put("executionContextId", 5).put("payload", new JSONObject()
                                    .put("type", "save").put("id", 41).put("documentId", documentId)
                                    .put("selector", arguments.getString(1)).toString())));
                    // No result is returned here; the save command's result is queued from the
                    // .reply( branch instead.
                    return null;
                }
                // start yields selecting, preview yields preview, and every other action,
                // unpreview included, yields selected.
                JSONObject state = new JSONObject().put("state", switch (action) {
                    case "start" -> "selecting";
                    case "preview" -> "preview";
                    default -> "selected";
                });
                // A selector argument is echoed with a fixed match count of 2, which is the count
                // the picker later displays.
                if (!arguments.isNull(1)) state.put("selector", arguments.getString(1)).put("count", 2);
                return new JSONObject().put("result", new JSONObject().put("type", "object").put("value", state));
            }
            case "Fetch.enable":
                // Enabling Fetch pauses one script request to ads.test, which the stored custom
                // rule blocks.
                events.add(new JSONObject().put("method", "Fetch.requestPaused").put("params", new JSONObject()
                        .put("requestId", "r1").put("frameId", "F").put("resourceType", "Script")
                        .put("request", new JSONObject().put("url", "https://ads.test/banner.js")
                                .put("method", "GET").put("headers", new JSONObject()))));
                return new JSONObject();
            default:
                return new JSONObject();
        }
    }

    /**
     * Binding name recorded from Runtime.addBinding and used for every bindingCalled event.
     */
    private volatile String binding;

    @Test
    public void blockingSwitchedOnDecidesRequestsAndThePickerSavesARule() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TabImpl tab = ChromeStandIn.tab(activity, 9);
        tab.url = new org.chromium.url.GURL(PAGE);
        // Resolves after activity is set, since fragmentActivity returns that static field.
        ChromeStandIn.resolve(Map.of("fragment_activity", AdBlockSessionTest.class.getMethod("fragmentActivity")));
        ModuleLog log = new ModuleLog();
        ScriptStore store = new ScriptStore(app);
        // The custom rule is stored before the service is built; ruleCount reaching 1 later counts
        // this rule.
        store.updateAdBlockField("customRules", "||ads.test^\n", null, () -> true);
        ScriptEngine userscripts = new ScriptEngine(app, store, log);
        AdBlockService adblock = new AdBlockService(app, store, log);
        NativeScriptUi ui = new NativeScriptUi(app.getClassLoader(), store, userscripts, new ScriptSelfTest(app), adblock, log);
        // The peer for tab 9 answers through answer and is closed when the block ends.
        try (ChromeStandIn.DevTools peer = new ChromeStandIn.DevTools(9, this::answer)) {
            // Must be set before any save arrives, because answer then reads devTools.commands.
            devTools = peer;
            // Filtering is off until it is switched on from the overview.
            activity.setContentView(ui.page(ui.pages.new Page(
                    new NativeScriptUiTest.Fragment(ChromeSettingsPages.args("adblock")))));
            assertFalse(store.adBlockConfig().toJson().getBoolean("enabled"));
            // Clicking the switch's label turns filtering on, after which the service holds the
            // one stored rule.
            ModuleAppTest.click(activity, "广告过滤");
            await(() -> adblock.ruleCount() == 1);
            Object contents = tab.getWebContents();
            // Observing the tab's web contents creates the session, and ready is awaited before
            // the paused request is checked.
            adblock.observe(contents);
            await(() -> adblock.session(contents) != null && adblock.session(contents).ready);
            AdBlockSession session = adblock.session(contents);

            // The request paused once filtering is on is failed as blocked, counted and logged.
            await(() -> adblock.pageLog(9).snapshot().total() == 1);
            // The peer records every command sent; the failRequest among them must name r1 with
            // BlockedByClient.
            JSONObject failed = peer.commands.stream()
                    .filter(command -> command.optString("method").equals("Fetch.failRequest")).findFirst().orElseThrow();
            assertEquals("r1", failed.getJSONObject("params").getString("requestId"));
            assertEquals("BlockedByClient", failed.getJSONObject("params").getString("errorReason"));
            AdBlockPageLog.Snapshot logged = adblock.pageLog(9).snapshot();
            // The page log for tab 9 holds the blocked URL.
            assertTrue(logged.entries().get(0).toString(), logged.entries().get(0).toString().contains("ads.test"));

            // The picker runs over PAGE through the session, and its start action reaches the page
            // with no argument.
            AdBlockPanels.showPicker(ui, activity, tab, PAGE, session);
            await(() -> actions.contains("start:null"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog.getWindow().getDecorView();
            // The picker opens folded over the page; unfolding shows its editor and buttons.
            ModuleAppTest.find(root, View.class).stream()
                    .filter(view -> "展开选择器".contentEquals(String.valueOf(view.getContentDescription())))
                    .findFirst().orElseThrow().performClick();
            await(() -> ModuleAppTest.screenText(root).contains("点击网页元素选择隐藏区域"));

            EditText editor = ModuleAppTest.find(root, EditText.class).get(0);
            // Preview sends the editor's selector; the answer's fixed count of 2 then shows in the
            // picker's status text.
            editor.setText(".banner");
            clickLabel(root, "预览");
            await(() -> actions.contains("preview:.banner"));
            await(() -> ModuleAppTest.screenText(root).contains("选择元素 · 匹配 2 个"));
            clickLabel(root, "取消预览");
            await(() -> actions.contains("unpreview:null"));
            // The save travels from the page through the binding to Java's saver and back through
            // reply. Only after that is the rule for example.com stored and the dialog closed.
            clickLabel(root, "保存规则");
            // The page's save reaches the service's saver, which adds the rule for the page's host.
            await(() -> store.adBlockConfig().toJson().optString("customRules").contains("example.com##.banner"));
            await(() -> !dialog.isShowing());
        } finally {
            // Runs whether or not the test failed: the UI is closed first, then the ad block
            // service and the userscript engine.
            ui.close();
            adblock.close();
            userscripts.close();
        }
    }

    /**
     * Clicks the first TextView whose text equals label, buttons included, and fails the test when
     * none matches.
     */
    private static void clickLabel(View root, String label) {
        for (android.widget.TextView view : ModuleAppTest.find(root, android.widget.TextView.class)) {
            if (label.contentEquals(view.getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("No view labelled " + label);
    }

    @Test
    public void aDocumentLoadThatCommitsNoPageLeavesTheFrameItsOrigin() throws Exception {
        // Fed events directly, with no peer involved.
        AdBlockFrames frames = new AdBlockFrames();
        // Frame F commits PAGE under loader L1.
        frames.event("Page.frameNavigated", new JSONObject().put("frame", new JSONObject().put("id", "F")
                .put("loaderId", "L1").put("url", PAGE).put("securityOrigin", "https://example.com")));
        // A download link: a Document request that finishes without a navigation.
        frames.event("Network.requestWillBeSent", new JSONObject().put("requestId", "D").put("frameId", "F")
                .put("loaderId", "L2").put("type", "Document"));
        // The Document request under L2 finishes without a frameNavigated event, so F keeps the
        // document from L1.
        frames.event("Network.loadingFinished", new JSONObject().put("requestId", "D"));
        JSONObject script = frames.request(new JSONObject().put("frameId", "F").put("resourceType", "Script")
                .put("request", new JSONObject().put("url", "https://ads.test/a.js")));
        // The script's originURL is still PAGE, untouched by the load that committed no page.
        assertEquals(PAGE, script.getString("originURL"));
    }
}
