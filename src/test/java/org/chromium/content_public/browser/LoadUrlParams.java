package org.chromium.content_public.browser;

/** Shaped as Chrome's load parameters: built from a URL and a transition, holding the URL. */
public class LoadUrlParams {
    final String url;
    final int transition;

    public LoadUrlParams(String url, int transition) {
        this.url = url;
        this.transition = transition;
    }

    public String getUrl() {
        return url;
    }
}
