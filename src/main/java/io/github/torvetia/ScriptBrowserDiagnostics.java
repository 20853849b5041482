/*
 * Runs the browser-interaction checks of a built-in self-test for a single script id. opened,
 * published and clipboardWritten record the tabs, notification tags and clipboard writes that
 * belong to that script only. poll reads a "__browserProbe" request, evaluates the named check in
 * inspect, and stores a reply under "__browserReply" in the script's values. It then advances the
 * answered sequence so each probe is answered once. close puts the clipboard back, clears the
 * engine's tab, clipboard and notification observer fields, cancels the notifications, closes the
 * tabs and closes the log.
 */
package io.github.torvetia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class ScriptBrowserDiagnostics implements AutoCloseable {
    /**
     * Expected payloads of the clipboard checks, which both ownClip and clipboardMatches compare
     * against; HTML is TEXT wrapped in a bold tag.
     */
    static final String TEXT = "Chrome Userscripts clipboard 中文 \uD83D\uDE00";
    static final String HTML = "<b>Chrome Userscripts clipboard 中文 \uD83D\uDE00</b>";

    private final ScriptStore store;
    private final String id;
    private final ScriptEngine engine;
    private final ModuleLog log;
    private final boolean experimental;
    /**
     * Kept in opening order: the tab checks treat index 0 as the first tab opened and index 1 as
     * the second.
     */
    private final List<Object> tabs = new ArrayList<>();
    private final Set<String> notifications = new HashSet<>();
    private NotificationManager notificationManager;
    private ClipboardManager clipboard;
    /**
     * Clip saved by clipboard:begin and put back by restoreClipboard; null makes the restore clear
     * the clipboard instead.
     */
    private ClipData previous;
    /**
     * Set by clipboard:begin and cleared by restoreClipboard; while false, clipboard writes are
     * not stamped and the clipboard checks throw.
     */
    private boolean captured;
    /**
     * Description timestamp of the last clip this script wrote; -1 means none has been seen since
     * capture began.
     */
    private long ownedStamp = -1;
    /**
     * Highest probe sequence already answered; it starts at 0, so sequence 0 and negative values
     * are never answered.
     */
    private int completed;

    ScriptBrowserDiagnostics(ScriptStore store, String id, ScriptEngine engine, ModuleLog log,
                             boolean experimental) {
        this.store = store;
        this.id = id;
        this.engine = engine;
        this.log = log;
        this.experimental = experimental;
    }

    void opened(String source, Object tab) {
        if (id.equals(source)) tabs.add(tab);
    }

    void published(String source, String tag) {
        if (id.equals(source)) notifications.add(tag);
    }

    /**
     * Records the timestamp only when the current clip is the test payload. clipboardMatches later
     * demands that exact timestamp, so an older copy with identical text does not pass.
     */
    void clipboardWritten(String source) {
        if (!id.equals(source) || !captured) return;
        var clip = clipboard.getPrimaryClip();
        if (ownClip(clip)) ownedStamp = clip.getDescription().getTimestamp();
    }

    /**
     * Keeps active notifications whose id is 1 and whose tag this script published, and collects
     * their EXTRA_TEXT. Because of String.valueOf, a missing text becomes the string "null".
     */
    private List<String> notificationTexts(Object webContents) throws Exception {
        if (notificationManager == null)
            notificationManager =
                    ScriptBrowser.activity(webContents).getSystemService(NotificationManager.class);
        if (notificationManager == null) throw new IllegalStateException("系统通知不可用");
        var active = notificationManager.getActiveNotifications();
        var texts = new ArrayList<String>();
        for (var item : active) {
            if (item.getId() != 1 || !notifications.contains(item.getTag())) continue;
            texts.add(String.valueOf(item.getNotification().extras
                    .getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    void poll(Object webContents, JSONObject message) throws Exception {
        // The manager is taken as soon as this script has published, so close can cancel its
        // notifications even when no notice probe was checked.
        if (notificationManager == null && !notifications.isEmpty())
            notificationManager =
                    ScriptBrowser.activity(webContents).getSystemService(NotificationManager.class);
        var probe = ScriptSelfTest.decoded(message, "__browserProbe");
        if (!(probe instanceof JSONObject object)) return;
        int sequence = object.optInt("sequence");
        // Repeats and out-of-range requests are ignored. Example: with completed at 3, sequence 3
        // is skipped, 4 is evaluated, and 1001 is skipped.
        if (sequence <= completed || sequence > 1000) return;
        var operation = object.optString("op");
        // A check that throws still counts as handled and is answered with ok false and "Class:
        // message" as detail.
        boolean handled = true;
        String failure = null;
        try {
            handled = inspect(webContents, operation);
        } catch (Exception error) {
            failure = error.getClass().getSimpleName() + ": " + error.getMessage();
        }
        // A false result means the condition is not met yet. No reply is written and completed
        // stays put, so the same probe is evaluated again on the next poll.
        if (!handled) return;
        var reply = new JSONObject()
                .put("sequence", sequence).put("ok", failure == null)
                .put("detail", failure == null ? "" : failure);
        // The reply object is serialized and wrapped as the "value" of a JSON string.
        store.changeValues(id,
                new JSONObject().put("__browserReply", new JSONObject().put("value", reply).toString()),
                null);
        completed = sequence;
    }

    /**
     * Returns true when the probe can be answered and false to wait for a later poll. Clipboard
     * and notice operations are refused before the switch unless the experimental flag is set.
     */
    private boolean inspect(Object webContents, String operation) throws Exception {
        if ((operation.startsWith("clipboard:") || operation.startsWith("notice:"))
                && !experimental)
            throw new IllegalStateException("本轮未启用系统交互");
        switch (operation) {
            case "tab:first" -> {
                return tabs.size() == 1 && !ScriptBrowser.closed(tabs.get(0));
            }
            case "tab:second" -> {
                return tabs.size() == 2 && ScriptBrowser.closed(tabs.get(0))
                        && !ScriptBrowser.closed(tabs.get(1));
            }
            // Closes the second tab itself, then reports whether it is now closed.
            case "tab:external-close" -> {
                if (tabs.size() != 2) throw new IllegalStateException("未创建对照标签页");
                ScriptBrowser.close(tabs.get(1));
                return ScriptBrowser.closed(tabs.get(1));
            }
            case "tab:first-closed" -> {
                return tabs.size() == 1 && ScriptBrowser.closed(tabs.get(0));
            }
            case "tab:all-closed" -> {
                return tabs.size() == 2 && tabs.stream().allMatch(ScriptBrowser::closed);
            }
            case "notice:empty" -> {
                return notificationTexts(webContents).isEmpty();
            }
            // substring(7) drops the "notice:" prefix. For example, "notice:click" requires
            // exactly one matching notification with text "Chrome Userscripts click"; any extra
            // one fails the check.
            case "notice:first", "notice:second", "notice:click", "notice:leave",
                    "notice:timeout" -> {
                return notificationTexts(webContents)
                        .equals(List.of("Chrome Userscripts " + operation.substring(7)));
            }
            // Repeated begins keep the first snapshot. The first begin needs the activity to hold
            // window focus, saves the current clip and resets the stamp.
            case "clipboard:begin" -> {
                if (!captured) {
                    if (!ScriptBrowser.activity(webContents).hasWindowFocus())
                        throw new IllegalStateException("请保持测试页在前台再运行剪贴板测试");
                    clipboard = ScriptBrowser.activity(webContents)
                            .getSystemService(ClipboardManager.class);
                    if (clipboard == null) throw new IllegalStateException("系统剪贴板不可用");
                    previous = clipboard.getPrimaryClip();
                    captured = true;
                    ownedStamp = -1;
                }
                return true;
            }
            case "clipboard:text" -> {
                return clipboardMatches(false);
            }
            case "clipboard:html" -> {
                return clipboardMatches(true);
            }
            case "clipboard:restore" -> {
                restoreClipboard();
                return true;
            }
            case "log" -> {
                return validLogs(log.recent(ModuleLog.Source.SCRIPT));
            }
        }
        throw new IllegalArgumentException("未知的内置测试检查");
    }

    /**
     * Keeps GM_log entries, taking their details after the first blank line ("\n\n", hence +2) or
     * whole if there is none. Exactly three must remain: the plain line, the JSON line and the
     * large line truncated to 8192 characters. The 13-character "… [truncated]" suffix leaves 8179
     * characters of the 10,015-character source.
     */
    static boolean validLogs(List<ModuleLog.Entry> logs) {
        List<String> gm = new ArrayList<>();
        for (var entry : logs)
            if (entry.context().equals("GM_log"))
                gm.add(entry.details().substring(entry.details().indexOf("\n\n") >= 0
                        ? entry.details().indexOf("\n\n") + 2 : 0));
        var large = "selftest-large " + "x".repeat(10000);
        String truncated = large.substring(0, 8192 - "… [truncated]".length()) + "… [truncated]";
        return gm.size() == 3 && gm.contains("selftest-plain")
                && gm.contains("{\"selftest\":\"中文\uD83D\uDE00\"}")
                && gm.contains(truncated);
    }

    /**
     * The current clip must be the test payload and carry the timestamp stamped by
     * clipboardWritten. Without a stamp (-1) the check never passes. The text case also rejects a
     * clip that has HTML or lacks the plain MIME type.
     */
    private boolean clipboardMatches(boolean html) {
        if (!captured) throw new IllegalStateException("未保存原剪贴板");
        var current = clipboard.getPrimaryClip();
        if (!ownClip(current)) return false;
        if (ownedStamp != current.getDescription().getTimestamp()) return false;
        if (html)
            return HTML.equals(current.getItemAt(0).getHtmlText())
                    && current.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
        return TEXT.equals(String.valueOf(current.getItemAt(0).getText()))
                && current.getItemAt(0).getHtmlText() == null
                && current.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
    }

    /**
     * Recognises the payload by one item, the fixed label, and either the TEXT or the HTML
     * content.
     */
    private static boolean ownClip(ClipData clip) {
        return clip != null && clip.getItemCount() == 1
                && "内置自动测试".equals(String.valueOf(clip.getDescription().getLabel()))
                && (TEXT.equals(String.valueOf(clip.getItemAt(0).getText()))
                || HTML.equals(clip.getItemAt(0).getHtmlText()));
    }

    /**
     * The snapshot is written back only while the clipboard still holds the test payload, with a
     * matching stamp or none recorded. Anything copied since then is left untouched. Capture
     * always ends here.
     */
    private void restoreClipboard() {
        if (!captured) return;
        var current = clipboard.getPrimaryClip();
        if (ownClip(current) && (ownedStamp < 0
                || ownedStamp == current.getDescription().getTimestamp()))
            if (previous == null) clipboard.clearPrimaryClip();
            else clipboard.setPrimaryClip(previous);
        previous = null;
        captured = false;
    }

    /**
     * restoreClipboard sits in try so that the observer reset, notification cancels, tab closes
     * and log close still run if it throws.
     */
    @Override public void close() {
        try {
            restoreClipboard();
        } finally {
            engine.tabObserver = null;
            engine.clipboardObserver = null;
            engine.notificationObserver = null;
            if (notificationManager != null)
                for (var tag : notifications) notificationManager.cancel(tag, 1);
            notifications.clear();
            // Each tab is closed separately, and its exceptions are swallowed so one failure does
            // not leave the remaining tabs open.
            for (var tab : tabs) try {
                ScriptBrowser.close(tab);
            } catch (Exception ignored) {
            }
            tabs.clear();
            log.close();
        }
    }
}
