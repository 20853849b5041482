/*
 * Hosts a paged script editor. onCreate reads the draft through the binder passed in the intent,
 * wraps it in a ScriptEditorBuffer, builds a bar (previous, page label, next, save) above a
 * CodeEditor, and shows the first page. show moves between pages, storing the editor text for the
 * page being left. save writes the buffer's whole source back through the same binder. The page
 * field and the editor text stay in step: the editor holds the page numbered by page.
 */
package io.github.torvetia;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.github.rosemoe.sora.widget.CodeEditor;

import java.io.IOException;

/**
 * The app's script editor. Chrome's side starts it with the binder of a ScriptDraft
 * (ScriptEditorBridge.create) in EXTRA_BRIDGE; the draft is read through it, edited page by page
 * and written back through it on save, which ends the screen with RESULT_OK.
 */
public final class ScriptEditorActivity extends Activity {
    static final String EXTRA_BRIDGE = "io.github.torvetia.extra.EDITOR_BRIDGE";
    static final String EXTRA_TITLE = "io.github.torvetia.extra.EDITOR_TITLE";

    private IBinder bridge;
    private ScriptEditorBuffer buffer;
    private CodeEditor editor;
    private TextView pageLabel;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no extras the binder is null and still goes to read. Any IOException or
        // RuntimeException from reading ends the screen before the UI is built.
        bridge = extras == null ? null : extras.getBinder(EXTRA_BRIDGE);
        try {
            buffer = new ScriptEditorBuffer(ScriptEditorBridge.read(bridge));
        } catch (IOException | RuntimeException error) {
            Toast.makeText(this, "无法读取脚本：" + error.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String title = extras.getString(EXTRA_TITLE);
        setTitle(title == null || title.isEmpty() ? "编辑脚本" : title);

        editor = new CodeEditor(this);
        editor.setEditorLanguage(new UserscriptLanguage());
        Button previous = new Button(this);
        previous.setText("上一页");
        previous.setOnClickListener(view -> show(page - 1));
        Button next = new Button(this);
        next.setText("下一页");
        next.setOnClickListener(view -> show(page + 1));
        pageLabel = new TextView(this);
        pageLabel.setGravity(Gravity.CENTER);
        Button save = new Button(this);
        save.setText("保存");
        save.setOnClickListener(view -> save());

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(previous);
        // A zero width with weight 1 gives the label all bar width left over by the three buttons.
        bar.addView(pageLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(next);
        bar.addView(save);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setFitsSystemWindows(true);
        column.addView(bar);
        // A zero height with weight 1 gives the editor all vertical space below the bar.
        column.addView(editor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(column);
        // page is still 0, so the store step in show is skipped and the empty editor never
        // overwrites the first page.
        show(0);
    }

    /** Keeps the edits of the page shown, then shows another; a page past either end is ignored. */
    private void show(int index) {
        if (index < 0 || index >= buffer.count()) return;
        // For example, with index 1 of 5 shown, next stores the editor text into index 1, loads
        // index 2 and labels it "3 / 5".
        if (index != page) buffer.replace(page, editor.getText().toString());
        page = index;
        editor.setText(buffer.page(page));
        pageLabel.setText((page + 1) + " / " + buffer.count());
    }

    private void save() {
        // Edits reach the buffer only on a page change, so the visible page must be stored before
        // source() joins the pages.
        buffer.replace(page, editor.getText().toString());
        try {
            ScriptEditorBridge.write(bridge, buffer.source());
        } catch (IOException | RuntimeException error) {
            Toast.makeText(this, "保存失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
            // On failure the screen stays open with the edits kept, so saving can be tried again.
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
