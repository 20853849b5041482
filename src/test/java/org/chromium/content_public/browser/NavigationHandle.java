package org.chromium.content_public.browser;

/** Chrome's navigation handle, as the load result's constructor names it. */
public class NavigationHandle {
}
