/*
 * Gives the MCP bridge its view of the browser's tabs. Each operation first finds a window through
 * activity(), then reads that window's tab model through reflection helpers. Tabs are addressed by
 * id, and an id is turned into the current model index by listing the tabs again each time, so an
 * id for a closed or incognito tab fails. Every operation that changes the tabs runs the changed
 * callback afterwards.
 */
package io.github.torvetia;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The browser side the MCP browser tools act on: the normal (not incognito) tabs of the Chrome
 * window last seen, or else of the window showing one of the engine's live sessions. Called on
 * the main thread.
 */
final class ChromeMcpHost implements BrowserMcpBridge.Host {
    private final Supplier<List<Object>> contents;
    private final Runnable changed;
    /**
     * Held weakly, so a remembered window does not keep a finished activity alive.
     */
    private WeakReference<Activity> window = new WeakReference<>(null);

    ChromeMcpHost(Supplier<List<Object>> contents, Runnable changed) {
        this.contents = contents;
        this.changed = changed;
    }

    void remember(Activity activity) {
        window = new WeakReference<>(activity);
    }

    @Override
    public List<BrowserMcpBridge.TabInfo> listNormalTabs() throws Exception {
        Activity activity = activity();
        Object model = ChromeHost.model(activity);
        Object active = ChromeHost.activeTab(activity);
        List<BrowserMcpBridge.TabInfo> tabs = new ArrayList<>();
        // TabInfo stores the model index. Skipped tabs still use up positions, so the listed
        // indexes can have gaps.
        int count = (Integer) HostReflection.callMethod(model, "getCount");
        for (int index = 0; index < count; index++) {
            Object tab = HostReflection.callMethod(model, "getTabAt", index);
            if (ScriptBrowser.closed(tab) || ChromeHost.incognito(tab)) continue;
            Object title = HostReflection.callMethod(tab, "getTitle");
            String url = ChromeHost.urlSpec(HostReflection.callMethod(tab, "getUrl"));
            // A null title or URL becomes an empty string.
            tabs.add(new BrowserMcpBridge.TabInfo(ChromeHost.tabId(tab), index, tab == active,
                    title == null ? "" : title.toString(), url == null ? "" : url));
        }
        return tabs;
    }

    @Override
    public BrowserMcpBridge.TabInfo openTab(String url, boolean active) throws Exception {
        // When active is false, the last argument is true.
        Object tab = ChromeHost.open(activity(), url, null, 0, !active);
        changed.run();
        int id = ChromeHost.tabId(tab);
        // The new tab is looked up in a fresh listing to report its real index. If it is not
        // listed, a fallback with index -1 and an empty title is returned.
        for (BrowserMcpBridge.TabInfo info : listNormalTabs()) {
            if (info.tabId() == id) return info;
        }
        return new BrowserMcpBridge.TabInfo(id, -1, active, "", url);
    }

    @Override
    public void activateTab(int tabId) throws Exception {
        Activity activity = activity();
        // index() turns the id into the current model index just before the selection, so a
        // missing id throws before anything changes.
        ChromeHost.selectTab(ChromeHost.model(activity), index(tabId));
        changed.run();
    }

    @Override
    public void closeTab(int tabId) throws Exception {
        Activity activity = activity();
        // The tab object is fetched by its current index, found from the id, right before it is
        // closed.
        ChromeHost.closeTab(HostReflection.callMethod(ChromeHost.model(activity), "getTabAt", index(tabId)));
        changed.run();
    }

    @Override
    public boolean isNormalTab(int tabId) throws Exception {
        for (BrowserMcpBridge.TabInfo tab : listNormalTabs()) {
            if (tab.tabId() == tabId) return true;
        }
        return false;
    }

    private int index(int tabId) throws Exception {
        for (BrowserMcpBridge.TabInfo tab : listNormalTabs()) {
            if (tab.tabId() == tabId) return tab.index();
        }
        // Thrown for any id that is not among the listed normal tabs.
        throw new IllegalArgumentException("指定标签页不存在或为无痕模式");
    }

    /** The remembered window while it lives, else the window of a live session. */
    private Activity activity() throws Exception {
        Activity activity = window.get();
        // The remembered window is used only while it is neither finishing nor destroyed.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) return activity;
        for (Object session : contents.get()) {
            // Null or destroyed sessions are skipped; the first live one supplies the window, and
            // that window is remembered for later calls.
            if (session == null || ChromeHost.destroyed(session)) continue;
            activity = ChromeHost.activity(session);
            remember(activity);
            return activity;
        }
        // Reached when there is no live remembered window and no live session.
        throw new IllegalStateException("Chrome 窗口不可用");
    }
}
