package org.chromium.chrome.browser.tab;

import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.content_public.browser.NavigationHandle;
import org.chromium.url.GURL;

import java.util.ArrayList;
import java.util.List;

/** Shaped as Chrome's tab where StartupScriptNavigation looks: its one load method and its URL. */
public class TabImpl {
    public static final class LoadResult {
        public LoadResult(int status, NavigationHandle handle) {
        }
    }

    public final List<String> loads = new ArrayList<>();
    private final Object contents;

    public TabImpl(Object contents) {
        this.contents = contents;
    }

    public LoadResult a(LoadUrlParams params) {
        loads.add(params.getUrl());
        return new LoadResult(0, null);
    }

    public GURL getUrl() {
        return new GURL("");
    }

    public Object getWebContents() {
        return contents;
    }

    public int getId() {
        return 4;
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
