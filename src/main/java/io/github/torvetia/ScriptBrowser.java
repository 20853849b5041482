/*
 * Gives a script running in a page the host browser actions it asks for: writing the clipboard and
 * finding, opening, focusing and closing tabs. Each entry point first resolves the activity from
 * the page's web contents through ChromeHost. It then walks that activity's tab model by index
 * with reflective getCount and getTabAt calls, matching a tab when its web contents is the very
 * same object. Failures surface as IllegalArgumentException or IllegalStateException carrying a
 * user-facing message.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.text.Html;

import java.nio.charset.StandardCharsets;

final class ScriptBrowser {
    static Activity activity(Object webContents) throws Exception {
        return ChromeHost.activity(webContents);
    }

    /**
     * The limit is counted in UTF-8 bytes, not characters: 64 << 10 is 65536, so 30,000 Chinese
     * characters at three bytes each (90,000 bytes) are rejected. The type must match "text/plain"
     * or "text/html" exactly. For HTML, the styled text from Html.fromHtml is the plain
     * alternative and the raw markup is kept as the HTML text.
     */
    static void clipboard(Object webContents, String label, String value, String type) throws Exception {
        if (value.getBytes(StandardCharsets.UTF_8).length > (64 << 10))
            throw new IllegalArgumentException("剪贴板内容超过 64 KiB");
        final ClipData data;
        if (type.equals("text/plain"))
            data = ClipData.newPlainText(label, value);
        else if (type.equals("text/html"))
            data = ClipData.newHtmlText(label, Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY), value);
        else throw new IllegalArgumentException("仅支持文本或 HTML 剪贴板");
        // The lookup can yield null, so it is checked before the clip is set.
        var clipboard = (ClipboardManager) activity(webContents).getSystemService("clipboard");
        if (clipboard == null) throw new IllegalStateException("剪贴板不可用");
        clipboard.setPrimaryClip(data);
    }

    /**
     * Tabs that are closing or destroyed are skipped, so only a live tab showing this same web
     * contents object is returned.
     */
    static Object findTab(Object webContents) throws Exception {
        var tabModel = ChromeHost.model(activity(webContents));
        int count = (int) HostReflection.callMethod(tabModel, "getCount");
        for (int index = 0; index < count; index++) {
            var tab = HostReflection.callMethod(tabModel, "getTabAt", index);
            if (tab != null && !closed(tab) && HostReflection.callMethod(tab, "getWebContents") == webContents)
                return tab;
        }
        throw new IllegalStateException("来源标签页已关闭");
    }

    /**
     * The URL goes through ScriptRemote.url before any tab lookup. The source tab is found by its
     * web contents, and its index then sets the insertion point. Example: with the source at index
     * 2 of 5 tabs, after gives position 3, otherwise 5.
     */
    static Object open(Object webContents, String url, boolean active, boolean after,
                       boolean inheritOpener) throws Exception {
        String target = ScriptRemote.url(url);
        var activity = activity(webContents);
        var model = ChromeHost.model(activity);
        int count = (int) HostReflection.callMethod(model, "getCount");
        Object source = null;
        int index = 0;
        while (index < count) {
            var tab = HostReflection.callMethod(model, "getTabAt", index);
            if (tab != null && HostReflection.callMethod(tab, "getWebContents") == webContents) {
                source = tab;
                break;
            }
            index++;
        }
        if (source == null) throw new IllegalStateException("来源标签页已关闭");
        // Insert right after the source tab, or append at the end of the model.
        int position = after ? index + 1 : count;
        // Even when the opener is not inherited, the source lookup above still runs, so a page
        // whose tab is gone still fails.
        source = inheritOpener ? source : null;
        var created = ChromeHost.open(activity, target, source, position, active);
        if (created == null) throw new IllegalStateException("Chrome 未创建标签页");
        return created;
    }

    /**
     * A null tab counts as closed. Short-circuiting means isClosing is only asked of a tab that is
     * not destroyed. Both reflective results are cast to boolean.
     */
    static boolean closed(Object tab) {
        return tab == null || (boolean) HostReflection.callMethod(tab, "isDestroyed")
                || (boolean) HostReflection.callMethod(tab, "isClosing");
    }

    /**
     * findTab first proves the tab is live, and a second pass finds its current index so it can be
     * selected. If the tab leaves the model between the two passes, the trailing exception is
     * thrown.
     */
    static void focus(Object webContents) throws Exception {
        var activity = activity(webContents);
        var tab = findTab(webContents);
        var model = ChromeHost.model(activity);
        for (int index = 0, count = (int) HostReflection.callMethod(model, "getCount");
             index < count; index++) {
            if (HostReflection.callMethod(model, "getTabAt", index) != tab) continue;
            ChromeHost.selectTab(model, index);
            // Selecting the tab is not enough when the activity lacks window focus, so its task is
            // brought to the front by matching the app task id against the activity's task id.
            if (!activity.hasWindowFocus()) {
                var manager = activity.getSystemService(ActivityManager.class);
                if (manager != null)
                    for (var task : manager.getAppTasks()) {
                        var info = task.getTaskInfo();
                        // API 29 and later expose taskId; older releases only give the id field.
                        int id = Build.VERSION.SDK_INT >= 29 ? info.taskId : info.id;
                        if (id == activity.getTaskId()) {
                            task.moveToFront();
                            break;
                        }
                    }
            }
            return;
        }
        throw new IllegalStateException("来源标签页已关闭");
    }

    /**
     * Does nothing for a null tab or one already closing or destroyed.
     */
    static void close(Object tab) throws Exception {
        if (!closed(tab)) ChromeHost.closeTab(tab);
    }
}
