/*
 * Names backup archives and builds the dialog that restores one. showRestoreDialog summarises the
 * archive from a BackupPreview and lists one checkbox for each part that preview.availableParts
 * returns. When merge or replace is clicked, it collects the ticked parts into an EnumSet,
 * dismisses the dialog and passes the set with the chosen mode to the restore callback. The
 * restore itself happens in that callback, not here.
 */
package io.github.torvetia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static io.github.torvetia.NativeUi.dp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

/** The backup page's pieces: the archive's file name and the dialog that restores one. */
final class BackupPage {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private BackupPage() {
    }

    /** For example torvetia-backup-20261216-184500.zip, in local time. */
    static String exportFileName() {
        // Locale.ROOT keeps the date digits ASCII whatever the device locale is. The name goes
        // down to the second, so two exports in the same second get the same name.
        return "torvetia-backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".zip";
    }

    /**
     * Shows what the backup holds, one box per part it has (all ticked), and restores the ticked
     * parts by merging them into the current data or by replacing it. Nothing ticked disables both.
     */
    static void showRestoreDialog(Activity activity, Dialog dialog, NativeUi material,
                                  ScriptStore.BackupPreview preview,
                                  BiConsumer<Set<BackupArchive.Part>, ScriptStore.RestoreMode> restore) {
        Context context = dialog.getContext();
        LinearLayout content = NativeUi.dialogContainer(context);
        content.addView(NativeUi.dialogTitle(context, "恢复数据备份", false), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        StringBuilder summary = new StringBuilder();
        // An exportedAt of zero or less counts as unknown, and the line is left out; otherwise the
        // time is shown to the minute in local time.
        if (preview.exportedAt > 0) {
            summary.append("导出时间 ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(preview.exportedAt)));
        }
        if (!preview.moduleVersion.isEmpty()) {
            // The " · " separator goes in only when the summary already holds text, so a lone
            // version has no leading separator.
            summary.append(summary.length() > 0 ? " · " : "").append("模块 ").append(preview.moduleVersion);
        }
        if (preview.strippedHttpOnlyPermissions > 0) {
            summary.append("\n已移除 ").append(preview.strippedHttpOnlyPermissions).append(" 项 HttpOnly Cookie 授权，恢复后需重新允许");
        }
        if (preview.strippedTrustedSubscriptions > 0) {
            summary.append("\n已移除 ").append(preview.strippedTrustedSubscriptions).append(" 个订阅的信任标记");
        }
        if (!preview.missingContents().isEmpty()) {
            summary.append(summary.length() > 0 ? "\n" : "").append("备份中不含：").append(preview.missingContents());
        }
        // The body view is added only when at least one summary line was written.
        if (summary.length() > 0) content.addView(NativeUi.dialogBody(context, summary.toString(), false));

        List<CheckBox> boxes = new ArrayList<>();
        // Parts are copied into a list so that the box at index i pairs with the part at index i;
        // the restore handler relies on that pairing.
        List<BackupArchive.Part> parts = new ArrayList<>(preview.availableParts());
        for (BackupArchive.Part part : parts) {
            CheckBox box = new CheckBox(context);
            box.setText(part.title + "（" + preview.partDetail(part) + "）");
            // Every box starts ticked, so both restore buttons start enabled. With no available
            // parts there are no boxes, and a click passes an empty set.
            box.setChecked(true);
            boxes.add(box);
            content.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        buttonsParams.topMargin = dp(context, 20);
        content.addView(buttons, buttonsParams);
        Button cancel = material.tonalButton(context);
        cancel.setText("取消");
        cancel.setOnClickListener(button -> dialog.dismiss());
        Button merge = material.outlinedButton(context);
        merge.setText("合并恢复");
        Button replace = material.button(context, true);
        replace.setText("覆盖恢复");
        // The buttons sit end-aligned in the order cancel, merge, replace, each with an 8dp start
        // margin.
        for (Button button : new Button[] {cancel, merge, replace}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.setMarginStart(dp(context, 8));
            buttons.addView(button, params);
        }
        for (ScriptStore.RestoreMode mode : ScriptStore.RestoreMode.values()) {
            (mode == ScriptStore.RestoreMode.MERGE ? merge : replace).setOnClickListener(button -> {
                Set<BackupArchive.Part> selected = EnumSet.noneOf(BackupArchive.Part.class);
                for (int index = 0; index < parts.size(); index++) {
                    if (boxes.get(index).isChecked()) selected.add(parts.get(index));
                }
                // The dialog is dismissed before the callback runs, so it is already gone while
                // the restore works.
                dialog.dismiss();
                restore.accept(selected, mode);
            });
        }
        for (CheckBox box : boxes) {
            box.setOnCheckedChangeListener((view, checked) -> {
                // Every box is checked again on each change, so both buttons turn off only once
                // every box is unticked.
                boolean any = boxes.stream().anyMatch(CheckBox::isChecked);
                merge.setEnabled(any);
                replace.setEnabled(any);
            });
        }
        NativeUi.presentDialog(activity, dialog, content, 440);
    }
}
