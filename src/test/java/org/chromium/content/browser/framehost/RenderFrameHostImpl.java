package org.chromium.content.browser.framehost;

import org.chromium.url.GURL;

/** Shaped as ChromeDexIndex finds Chrome's frame host: one instance getter of the frame's URL. */
public class RenderFrameHostImpl {
    private final GURL url;

    public RenderFrameHostImpl(GURL url) {
        this.url = url;
    }

    public GURL c() {
        return url;
    }
}
