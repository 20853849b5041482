package org.chromium.chrome.browser.settings.search;

/** Chrome's settings fragment class the module's pages are opened as. */
public class EmptyFragment {
}
