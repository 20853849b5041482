/*
 * Keeps a bounded, newest-first list of blocked requests for the document currently being viewed,
 * and notifies registered listeners on each change. navigate switches the log to a new document
 * and clears it. blocked only records entries whose document matches the current one, so navigate
 * must be called first. The synchronized methods share the entries, counters and page fields, and
 * listeners run while the lock is held.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** Per-document blocked/intercepted request log. */
final class AdBlockPageLog {
    record Entry(
            long id,
            long time,
            String address,
            String type,
            String rule,
            String sourceTitle,
            String details) {
        Entry(long id, long time, String address, String type, String details) {
            this(id, time, address, type, "", "", details);
        }
    }

    /**
     * Entries are copied into a new list, so a snapshot does not change when later entries are
     * logged.
     */
    record Snapshot(String page, long total, List<Entry> entries) {}

    private static final int MAX_ENTRIES = 500;
    /**
     * Compared against the sum of each entry's string lengths, as computed by size.
     */
    private static final int MAX_BYTES = 1_048_576;
    private static final int MAX_TYPE = 80;
    private static final int MAX_RULE = 1_024;
    private static final int MAX_SOURCE_TITLE = 256;
    private static final int MAX_DETAILS = 16_384;

    private final LinkedList<Entry> entries = new LinkedList<>();
    private final Set<Runnable> listeners = new HashSet<>();
    /**
     * Never reset on navigation, so entry ids keep increasing across pages.
     */
    private long sequence;
    /**
     * Counts every blocked request since the last navigation, including entries already evicted by
     * the limits.
     */
    private long total;
    private int bytes;
    private String document = "";
    private String page = "";
    private String pageAddress = "";

    synchronized void observe(Runnable listener) { listeners.add(listener); }
    synchronized void removeObserver(Runnable listener) { listeners.remove(listener); }
    synchronized long total() { return total; }
    synchronized long total(String document) { return matches(document) ? total : 0; }
    /**
     * Compares against the page address passed to navigate rather than the document key, and is
     * false before any navigation.
     */
    synchronized boolean matches(String document) {
        return !this.document.isEmpty() && pageAddress.equals(document);
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(page, total, new ArrayList<>(entries));
    }

    synchronized Snapshot snapshot(String document) {
        return matches(document)
                ? snapshot()
                : new Snapshot("", 0, Collections.emptyList());
    }

    synchronized void navigate(String document, String address) {
        // Repeating the same document keeps its entries and does not notify listeners.
        if (this.document.equals(document)) return;
        this.document = document;
        pageAddress = address;
        page = ModuleLog.safeUrl(address);
        entries.clear();
        total = 0;
        bytes = 0;
        changed();
    }

    void blocked(String documentAddress, String address, String type, String details) {
        blocked(documentAddress, address, type, "", "", details);
    }

    synchronized void blocked(
            String documentAddress,
            String address,
            String type,
            String rule,
            String sourceTitle,
            String details) {
        // Requests for any other document, or arriving before the first navigation, are ignored
        // and not counted.
        if (document.isEmpty() || !document.equals(documentAddress)) return;
        total++;
        Entry entry =
                new Entry(
                        ++sequence,
                        System.currentTimeMillis(),
                        ModuleLog.safeUrl(address),
                        clip(type == null ? "" : type, MAX_TYPE),
                        clip(rule == null ? "" : rule, MAX_RULE),
                        clip(sourceTitle == null ? "" : sourceTitle, MAX_SOURCE_TITLE),
                        clip(details == null ? "" : details, MAX_DETAILS));
        entries.addFirst(entry);
        bytes += size(entry);
        // New entries go to the front, so eviction from the back drops the oldest until both the
        // 500-entry and the size limits hold.
        while (entries.size() > MAX_ENTRIES || bytes > MAX_BYTES) {
            bytes -= size(entries.removeLast());
        }
        changed();
    }

    private static int size(Entry entry) {
        return entry.address.length() + entry.type.length() + entry.rule.length()
                + entry.sourceTitle.length() + entry.details.length();
    }

    private static String clip(String value, int maximum) {
        // The truncation marker is appended after the maximum, so clipped values are slightly
        // longer than the maximum.
        return value.length() <= maximum ? value : value.substring(0, maximum) + "\n…（内容过长，已截断）";
    }

    private void changed() {
        for (Runnable listener : listeners) listener.run();
    }
}
