/*
 * Robolectric tests of the module's own screens: the launcher following the framework service as
 * it binds and dies, About leading to the licence list, and the script editor paging a long draft,
 * auto-indenting, keeping an edit across rotation and saving it. The static helpers screenText,
 * click and find walk only visible views, and NativeScriptUiTest uses them too.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.github.libxposed.service.XposedService;
import io.github.rosemoe.sora.widget.CodeEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleAppTest {
    @Test
    public void launcherShowsTheFrameworkStateAsItChanges() {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs main-looper tasks due within four seconds of looper time before the inactive state
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(screenText(home).contains("模块未激活"));
        // The parent of the first visible TextView is taken to be the column that holds the text.
        View column = (View) find(home.getWindow().getDecorView(), TextView.class).get(0).getParent();
        assertEquals("the text keeps its margin from the screen's edges",
                NativeUi.dp(home, 20), column.getPaddingLeft());

        XposedService service = new XposedService("LSPosed", "1.10.1", 102);
        // Binding posts the new state to the main looper, so the screen is read only after idling.
        app.onServiceBind(service);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screenText(home).contains("模块已激活\n框架：LSPosed 1.10.1 · API 102"));

        app.onServiceDied(service);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screenText(home).contains("框架连接已断开"));
    }

    @Test
    public void aboutOpensTheLicencesWhichShowALicenceText() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(screenText(about).contains("版本 " + BuildConfig.VERSION_NAME));
        click(about, "开源许可");
        // The click only starts an activity; Robolectric records the intent, and the next screen
        // is built from it by hand.
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(LicensesActivity.class.getName(), next.getComponent().getClassName());

        Activity licences = Robolectric.buildActivity(LicensesActivity.class, next).setup().get();
        click(licences, "OkHttp");
        assertTrue(screenText(licences).contains("Apache License"));
    }

    @Test
    public void editorReadsTheDraftPageByPageAndWritesItBack() throws Exception {
        // Filler lines are added until the text reaches PAGE_CHARS, so the draft fills the first
        // page and the tail lands on a second one, shown as "1 / 2".
        StringBuilder longLine = new StringBuilder();
        while (longLine.length() < ScriptEditorBuffer.PAGE_CHARS) longLine.append("// filler\n");
        String source = "// ==UserScript==\n// @name Demo\n// ==/UserScript==\n" + longLine + "let tail = 1;\n";
        ScriptDraft draft = ScriptDraft.create(RuntimeEnvironment.getApplication(), source);
        Bundle extras = new Bundle();
        // The bridge binder reaches the editor as an intent extra, which is why it is carried by a
        // Bundle.
        extras.putBinder(ScriptEditorActivity.EXTRA_BRIDGE,
                ScriptEditorBridge.create(RuntimeEnvironment.getApplication(), draft.contentFile()));
        ActivityController<ScriptEditorActivity> screen = Robolectric.buildActivity(ScriptEditorActivity.class,
                new Intent().putExtras(extras)).setup();
        Activity editorScreen = screen.get();
        assertTrue(screenText(editorScreen).contains("1 / 2"));

        click(editorScreen, "下一页");
        EditText input = find(editorScreen.getWindow().getDecorView(), EditText.class).get(0);
        assertTrue(input.getText().toString().endsWith("let tail = 1;\n"));
        input.getText().append("if (tail) {\n");
        // The userscript language indents the line after an opening brace.
        assertTrue(input.getText().toString().endsWith("if (tail) {\n  "));
        // Turning the device keeps the unsaved edit.
        Configuration turned = new Configuration(editorScreen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = 800;
        turned.screenHeightDp = 400;
        screen.configurationChange(turned);
        editorScreen = screen.get();
        input = find(editorScreen.getWindow().getDecorView(), EditText.class).get(0);
        assertTrue(input.getText().toString().endsWith("if (tail) {\n  "));
        input.getText().append("tail++;\n");
        // After "tail++;\n" the editor keeps the two-space indent, and the brace is appended after
        // it, giving the "  }" expected below.
        input.getText().append("}");
        click(editorScreen, "保存");

        // Saving finishes the editor with RESULT_OK and writes the whole text back into the draft
        // file.
        assertTrue(editorScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editorScreen).getResultCode());
        assertEquals(source + "if (tail) {\n  tail++;\n  }", draft.read());
    }

    static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /**
     * Each visible TextView's text is followed by a newline, in tree order, so a check can span
     * neighbouring views as "\n" joined text.
     */
    static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        for (TextView view : find(root, TextView.class)) {
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Only an exact text match counts. The first matching view's nearest ancestor with a click
     * listener is clicked, so a row labelled by a child TextView works; if none has a listener,
     * the climb stops at the root. The looper is idled so that posted effects land before the
     * caller checks.
     */
    static void click(Activity activity, String label) {
        for (TextView view : find(activity.getWindow().getDecorView(), TextView.class)) {
            if (label.contentEquals(view.getText())) {
                View target = view;
                while (!target.hasOnClickListeners() && target.getParent() instanceof View parent) target = parent;
                target.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no visible TextView has the label.
        throw new AssertionError("No view labelled " + label);
    }

    /**
     * Depth-first, parent before children. A view that is not VISIBLE is skipped together with its
     * whole subtree, so text under a hidden container is never found.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) found.add(type.cast(root));
        if (root instanceof ViewGroup group && root.getVisibility() == View.VISIBLE) {
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(find(group.getChildAt(index), type));
        }
        return found;
    }
}
