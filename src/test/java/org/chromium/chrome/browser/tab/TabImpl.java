/*
 * Records the URL of each load passed to `a` and returns a LoadResult with status 0 and no handle.
 * It exposes the id and contents given at construction and a settable url that starts as an empty
 * GURL, and it always reports a tab that is not incognito, destroyed or closing.
 */
package org.chromium.chrome.browser.tab;

import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.content_public.browser.NavigationHandle;
import org.chromium.url.GURL;

import java.util.ArrayList;
import java.util.List;

/**
 * Shaped as Chrome's tab where the module looks: its id, contents and URL, and its one load
 * method (StartupScriptNavigation finds it by shape).
 */
public class TabImpl {
    public static final class LoadResult {
        public LoadResult(int status, NavigationHandle handle) {
        }
    }

    /**
     * Kept in call order so tests can check which URLs the tab was asked to load.
     */
    public final List<String> loads = new ArrayList<>();
    public final Object contents;
    private final int id;
    /**
     * Public and mutable so a test can set the tab's current URL.
     */
    public GURL url = new GURL("");

    public TabImpl(Object contents, int id) {
        this.contents = contents;
        this.id = id;
    }

    public LoadResult a(LoadUrlParams params) {
        loads.add(params.getUrl());
        return new LoadResult(0, null);
    }

    public GURL getUrl() {
        return url;
    }

    public Object getWebContents() {
        return contents;
    }

    public int getId() {
        return id;
    }

    public boolean isIncognito() {
        return false;
    }

    public boolean isDestroyed() {
        return false;
    }

    public boolean isClosing() {
        return false;
    }
}
