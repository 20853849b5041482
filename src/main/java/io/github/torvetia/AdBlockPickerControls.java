package io.github.torvetia;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The element picker's controller: it sends the picker's actions (start, reselect, parent,
 * preview, unpreview, save) to the tab's AdBlockSession, follows the page's picker events, and
 * keeps the window, the selector field and the buttons in step with them.
 */
final class AdBlockPickerControls {
    Button undo;
    Button quickSave;
    Button unfold;
    Button reselect;
    Button parent;
    Button preview;
    Button save;
    /** True while the field is changed by the page rather than by the user. */
    boolean updating;
    /** True once the user typed into the selector field since the last selection. */
    boolean edited;
    boolean previewing;

    private final AdBlockPickerPresentation presentation;
    private final NativeScriptUi ui;
    private final EditText editor;
    private final AdBlockPickerWindow window;
    private final Dialog dialog;
    private final Activity activity;
    private final TextView hint;
    private final TextView title;
    private final Object tab;
    private final String url;
    private final AdBlockSession session;
    private String state = "";
    private boolean busy;

    AdBlockPickerControls(AdBlockPickerPresentation presentation, NativeScriptUi ui, EditText editor,
                          AdBlockPickerWindow window, Dialog dialog, Activity activity, TextView hint,
                          TextView title, Object tab, String url, AdBlockSession session) {
        this.presentation = presentation;
        this.ui = ui;
        this.editor = editor;
        this.window = window;
        this.dialog = dialog;
        this.activity = activity;
        this.hint = hint;
        this.title = title;
        this.tab = tab;
        this.url = url;
        this.session = session;
    }

    /** Sends one picker action; preview and save carry the selector in the field. */
    void action(String name) {
        if (!ui.current(activity, tab, url) || session.closed) {
            dialog.dismiss();
            return;
        }
        String argument = "preview".equals(name) || "save".equals(name) ? editor.getText().toString().trim() : null;
        if ("preview".equals(name)) previewing = true;
        if ("unpreview".equals(name) || "reselect".equals(name)) previewing = false;
        busy = true;
        enabled();
        session.picker(name, argument, event -> ui.post(() -> update(event)))
                .whenComplete((result, error) -> ui.post(() -> {
                    busy = false;
                    if (error != null) {
                        Throwable cause = error.getCause() == null ? error : error.getCause();
                        if ("preview".equals(name)) previewing = false;
                        hint.setText(AdBlockPanels.pickerMessage(cause.getMessage()));
                    } else if ("save".equals(name)) {
                        ui.toast(activity, "已保存隐藏规则");
                        dialog.dismiss();
                        return;
                    } else if (result != null && result.has("state")) {
                        update(result);
                    }
                    enabled();
                }));
    }

    /** Expands or collapses the picker window. */
    void fold() {
        presentation.expanded = !presentation.expanded;
        window.present(presentation.expanded, presentation.dockTop, false);
        enabled();
    }

    /** Enables each button for the current state and shows the ones that apply. */
    void enabled() {
        boolean selector = editor.getText().toString().trim().length() > 0;
        boolean selected = "selected".equals(state) || "preview".equals(state);
        reselect.setEnabled(!busy);
        parent.setEnabled(!busy && selected && !edited);
        preview.setEnabled(!busy && selector);
        preview.setText(previewing ? "取消预览" : "预览");
        save.setEnabled(!busy && selector);
        quickSave.setEnabled(!busy && selector);
        undo.setVisibility(previewing ? View.VISIBLE : View.GONE);
        unfold.setVisibility(presentation.expanded ? View.GONE : View.VISIBLE);
    }

    /** Follows a picker event from the page: its state, selector and where the element sits. */
    private void update(JSONObject event) {
        if (!dialog.isShowing()) return;
        state = event.optString("state");
        if ("cancelled".equals(state)) {
            dialog.dismiss();
            return;
        }
        boolean selection = presentation.accept(state, event.optLong("selectionId", -1),
                event.optDouble("centerYRatio", Double.NaN), previewing);
        if (selection) edited = false;
        String selector = event.optString("selector");
        if (!selector.isEmpty() && !edited) {
            updating = true;
            editor.setText(selector);
            updating = false;
        }
        String error = event.optString("error");
        hint.setText(!error.isEmpty() ? AdBlockPanels.pickerMessage(error)
                : "selecting".equals(state) ? "点击网页元素选择隐藏区域"
                : previewing ? "预览中：匹配的元素已隐藏"
                : "可修改选择器，或选择父级元素");
        int count = event.optInt("count", -1);
        title.setText(count >= 0 ? "选择元素 · 匹配 " + count + " 个" : "选择元素");
        window.present(presentation.expanded, presentation.dockTop, selection);
        enabled();
    }
}
