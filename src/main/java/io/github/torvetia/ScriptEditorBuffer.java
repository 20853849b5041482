/*
 * Splits a script into pages of at most PAGE_CHARS chars for editing, and source joins the pages
 * back in order.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.List;

/** 按字符上限把脚本切分为页，尽量在换行处断开。 */
final class ScriptEditorBuffer {
    static final int PAGE_CHARS = 32 * 1024;
    private final List<String> pages = new ArrayList<>();

    ScriptEditorBuffer(String source) {
        for (int pos = 0; pos < source.length(); ) {
            int end = Math.min(source.length(), pos + PAGE_CHARS);
            if (end < source.length()) {
                int newline = source.lastIndexOf('\n', end - 1);
                // A page ends after the last newline in its final 4096 chars. Otherwise it is
                // shortened by one char so that a surrogate pair is not split. For 40,000 chars
                // with a newline at index 29,999, the first page covers 0 to 29,999.
                if (newline >= end - 4096) end = newline + 1;
                else if (Character.isHighSurrogate(source.charAt(end - 1))) end--;
            }
            pages.add(source.substring(pos, end));
            pos = end;
        }
        // An empty source still yields one empty page, so count is at least 1.
        if (pages.isEmpty()) pages.add("");
    }

    int count() { return pages.size(); }
    String page(int index) { return pages.get(index); }
    void replace(int index, String text) { pages.set(index, text); }
    String source() { return String.join("", pages); }
}
