/*
 * Checks the restore dialog built from a real backup preview. A backup holding only the userscript
 * and Chrome parts is written and inspected. The dialog must then offer one checkbox per part
 * present, name the missing ad block part, keep merge disabled while nothing is ticked, and pass
 * exactly the ticked parts with MERGE to its callback.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BackupPageTest {
    @Test
    public void restoreDialogRestoresTheTickedPartsInTheChosenMode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScriptStore store = new ScriptStore(activity);
        File archive = new File(activity.getCacheDir(), BackupPage.exportFileName());
        // Only two parts are backed up, so ADBLOCK is the part the dialog must report as missing.
        store.backupToFile(EnumSet.of(BackupArchive.Part.USERSCRIPTS, BackupArchive.Part.CHROME), archive);
        ScriptStore.BackupPreview preview;
        try (FileInputStream in = new FileInputStream(archive)) {
            preview = ScriptStore.inspectBackup(in);
        }

        List<Object[]> restored = new ArrayList<>();
        Dialog dialog = new Dialog(activity);
        BackupPage.showRestoreDialog(activity, dialog, new NativeUi(), preview,
                (parts, mode) -> restored.add(new Object[] {parts, mode}));
        // Runs pending main-thread work before the dialog's views are searched.
        shadowOf(Looper.getMainLooper()).idle();
        List<CheckBox> boxes = ModuleAppTest.find(dialog.getWindow().getDecorView(), CheckBox.class);
        assertEquals(2, boxes.size());
        // Each part says what it holds, and the parts the backup lacks are named.
        String text = ModuleAppTest.screenText(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains("含脚本数据与站点规则") && text.contains("备份中不含：" + BackupArchive.Part.ADBLOCK.title));
        Button merge = button(dialog, "合并恢复");
        for (CheckBox box : boxes) box.setChecked(false);
        // With every box cleared, merge is disabled.
        assertFalse(merge.isEnabled());
        boxes.get(0).setChecked(true);
        merge.performClick();

        assertFalse(dialog.isShowing());
        // The first checkbox is expected to stand for the first available part, in the preview's
        // order.
        assertEquals(Set.of(new ArrayList<>(preview.availableParts()).get(0)), restored.get(0)[0]);
        assertEquals(ScriptStore.RestoreMode.MERGE, restored.get(0)[1]);
    }

    /**
     * Returns the first button whose text equals label, or fails the test.
     */
    private static Button button(Dialog dialog, String label) {
        for (Button button : ModuleAppTest.find(dialog.getWindow().getDecorView(), Button.class)) {
            if (label.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("No button " + label);
    }
}
