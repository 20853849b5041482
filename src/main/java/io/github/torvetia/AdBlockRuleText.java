/*
 * Splits rule text into non-blank logical rows and lets callers read, delete, replace or append
 * rows while leaving all other text unchanged. Each row records its content span and where the
 * following line starts, so an edit can drop or keep the line ending. remapDeleted carries a row
 * selection across such an edit.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

final class AdBlockRuleText {
    private final String source;
    private final List<Row> rows = new ArrayList<>();

    /**
     * The inner loop stretches one row over continuation lines. For example, "a \\\n    b\nc"
     * gives the rows "a \\\n    b" and "c".
     */
    AdBlockRuleText(String text) {
        source = text;
        int start = 0;
        while (start < text.length()) {
            int next = start;
            while (true) {
                int line = text.indexOf('\n', next);
                next = line < 0 ? text.length() : line + 1;
                int end = line < 0 ? next : line;
                // Leaves the CR of a CRLF out of the row text, while next still points past the
                // LF.
                if (end > start && text.charAt(end - 1) == '\r') end--;
                // A line ending in " \" followed by an indented line continues the same rule.
                if (end - start < 2 || !text.startsWith(" \\", end - 2) || !text.startsWith("    ", next)) {
                    // Whitespace-only rows get no index, but their text stays in source and
                    // survives edits.
                    if (!text.substring(start, end).trim().isEmpty()) rows.add(new Row(start, end, next));
                    start = next;
                    break;
                }
                if (next >= text.length()) {
                    end = next;
                    if (!text.substring(start, end).trim().isEmpty()) rows.add(new Row(start, end, next));
                    return;
                }
            }
        }
    }

    int size() { return rows.size(); }
    String get(int index) { Row row = rows.get(index); return source.substring(row.start(), row.end()); }

    /**
     * Each selected row is cut from its start to the next line's start, so its line ending goes
     * too. BitSet iteration is ascending, which keeps cursor moving forward.
     */
    String excluding(BitSet indexes) {
        if (indexes.isEmpty()) return source;
        StringBuilder output = new StringBuilder(source.length());
        int cursor = 0;
        for (int i = indexes.nextSetBit(0); i >= 0; i = indexes.nextSetBit(i + 1)) {
            Row row = rows.get(i);
            output.append(source, cursor, row.start());
            cursor = row.next();
        }
        return output.append(source, cursor, source.length()).toString();
    }

    /**
     * Rows after the changed one shift by the change in row count. For example, deleting row 1 of
     * 5 moves index 3 to 2. A negative deleted keeps indexes as they are. Indexes whose row text
     * no longer matches are dropped.
     */
    BitSet remapDeleted(BitSet indexes, int deleted, AdBlockRuleText updated) {
        BitSet next = new BitSet();
        int offset = updated.size() - size();
        for (int i = indexes.nextSetBit(0); i >= 0; i = indexes.nextSetBit(i + 1)) {
            if (i == deleted) continue;
            int mapped = deleted >= 0 && i > deleted ? i + offset : i;
            if (mapped >= 0 && mapped < updated.size() && get(i).equals(updated.get(mapped))) next.set(mapped);
        }
        return next;
    }

    /**
     * A negative index appends on a new line, using CRLF if the source contains any. A null
     * replacement deletes the row with its line ending. Otherwise only the content span is
     * replaced, so the original line ending stays.
     */
    String change(int index, String replacement) {
        if (index < 0) {
            String lineBreak = source.isEmpty() || source.endsWith("\n") ? "" : source.contains("\r\n") ? "\r\n" : "\n";
            return source + lineBreak + replacement;
        }
        Row row = rows.get(index);
        return replacement == null
                ? source.substring(0, row.start()) + source.substring(row.next())
                : source.substring(0, row.start()) + replacement + source.substring(row.end());
    }

    private record Row(int start, int end, int next) {}
}
