/*
 * Supplies the sora editor with a language for userscripts: JavaScript plus the metadata header
 * between the `// ==UserScript==` and `// ==/UserScript==` marker lines. The nested Analyzer
 * tokenizes one line at a time and passes an integer bit-flag state from each line to the next, so
 * block comments, unclosed template literals and the header carry across line breaks. A separate
 * pass over the whole content builds foldable blocks from brace pairs and from the header.
 * Indentation and completion look only at the text of the cursor's line. destroy forwards to the
 * one Analyzer instance that getAnalyzeManager returns.
 */
package io.github.torvetia;

import android.os.Bundle;

import io.github.rosemoe.sora.lang.EmptyLanguage;
import io.github.rosemoe.sora.lang.analysis.AnalyzeManager;
import io.github.rosemoe.sora.lang.analysis.AsyncIncrementalAnalyzeManager;
import io.github.rosemoe.sora.lang.completion.CompletionItemKind;
import io.github.rosemoe.sora.lang.completion.CompletionPublisher;
import io.github.rosemoe.sora.lang.completion.SimpleCompletionItem;
import io.github.rosemoe.sora.lang.styling.CodeBlock;
import io.github.rosemoe.sora.lang.styling.Span;
import io.github.rosemoe.sora.lang.styling.SpanFactory;
import io.github.rosemoe.sora.lang.styling.TextStyle;
import io.github.rosemoe.sora.text.CharPosition;
import io.github.rosemoe.sora.text.Content;
import io.github.rosemoe.sora.text.ContentReference;
import io.github.rosemoe.sora.widget.SymbolPairMatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class UserscriptLanguage extends EmptyLanguage {
    /**
     * Line states are bit flags, tested with masks, set with |= and cleared with &= ~. A header
     * line always returns exactly STATE_META, never combined with another flag.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_BLOCK_COMMENT = 1 << 0;
    private static final int STATE_TEMPLATE = 1 << 1;
    private static final int STATE_META = 1 << 2;

    /**
     * Used for exact, case-sensitive highlighting and for completion. Every entry is lowercase, so
     * completion compares it with the lowercased prefix: "Ret" still offers "return".
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
        "async", "await", "break", "case", "catch", "class", "const", "continue", "debugger",
        "default", "delete", "do", "else", "export", "extends", "false", "finally", "for",
        "from", "function", "get", "if", "import", "in", "instanceof", "let", "new", "null",
        "of", "return", "set", "static", "super", "switch", "this", "throw", "true", "try",
        "typeof", "undefined", "var", "void", "while", "with", "yield"
    ));

    /**
     * Checked after KEYWORDS when styling identifiers, so a word in both sets gets keyword style.
     * It is not used for completion.
     */
    private static final Set<String> BUILTINS = new HashSet<>(Arrays.asList(
        "GM", "GM_info", "GM_getValue", "GM_setValue", "GM_deleteValue", "GM_listValues",
        "GM_addValueChangeListener", "GM_removeValueChangeListener", "GM_addStyle",
        "GM_addElement", "GM_xmlhttpRequest", "GM_download", "GM_openInTab",
        "GM_registerMenuCommand", "GM_unregisterMenuCommand", "GM_notification",
        "GM_setClipboard", "GM_getResourceText", "GM_getResourceURL", "GM_getTab",
        "GM_saveTab", "GM_getTabs", "GM_cookie", "GM_log", "GM_mcp", "unsafeWindow",
        "window", "document", "console", "fetch", "Promise", "MutationObserver", "URL",
        "URLSearchParams", "Response", "Request", "Headers", "ReadableStream", "JSON",
        "Math", "Object", "Array", "Map", "Set", "RegExp", "Date", "Error", "Symbol",
        "Proxy", "Reflect", "setTimeout", "setInterval", "clearTimeout", "clearInterval",
        "requestAnimationFrame"
    ));

    /**
     * Offered only when the typed prefix starts with '@', matched case-insensitively.
     */
    private static final String[] META_KEYS = {
        "@name",
        "@namespace",
        "@version",
        "@description",
        "@author",
        "@match",
        "@include",
        "@exclude",
        "@grant",
        "@require",
        "@resource",
        "@run-at",
        "@connect",
        "@icon",
        "@homepageURL",
        "@supportURL",
        "@updateURL",
        "@downloadURL",
        "@noframes",
        "@unwrap"
    };

    /**
     * Offered for every prefix that does not start with '@'. Dotted entries can match because the
     * prefix scan in requireAutoComplete accepts '.'. For example, "GM.setV" matches
     * "GM.setValue".
     */
    private static final String[] GM_COMPLETIONS = {
        "GM_xmlhttpRequest",
        "GM_getValue",
        "GM_setValue",
        "GM_deleteValue",
        "GM_listValues",
        "GM_addValueChangeListener",
        "GM_removeValueChangeListener",
        "GM_addStyle",
        "GM_addElement",
        "GM_registerMenuCommand",
        "GM_unregisterMenuCommand",
        "GM_openInTab",
        "GM_notification",
        "GM_setClipboard",
        "GM_download",
        "GM_getResourceText",
        "GM_getResourceURL",
        "GM_getTab",
        "GM_saveTab",
        "GM_getTabs",
        "GM_cookie",
        "GM_info",
        "GM_log",
        "GM_mcp",
        "GM.xmlHttpRequest",
        "GM.getValue",
        "GM.setValue",
        "GM.deleteValue",
        "GM.listValues",
        "GM.addStyle",
        "GM.addElement",
        "GM.registerMenuCommand",
        "GM.unregisterMenuCommand",
        "GM.openInTab",
        "GM.notification",
        "GM.setClipboard",
        "GM.download",
        "GM.getResourceUrl",
        "GM.getResourceText",
        "GM.cookie",
        "GM.info",
        "GM.mcp",
        "unsafeWindow",
        "document.querySelector",
        "document.querySelectorAll",
        "MutationObserver",
        "addEventListener",
        "console.log"
    };

    private final Analyzer analyzer = new Analyzer();
    /**
     * Supplies the editor's default set of auto-closing symbol pairs.
     */
    private final SymbolPairMatch pairs = new SymbolPairMatch.DefaultSymbolPairs();

    @Override
    public AnalyzeManager getAnalyzeManager() {
        return analyzer;
    }

    @Override
    public SymbolPairMatch getSymbolPairs() {
        return pairs;
    }

    @Override
    public int getIndentAdvance(ContentReference text, int line, int column) {
        // A line outside the document yields no extra indent instead of throwing.
        if (line < 0 || line >= text.getLineCount()) {
            return 0;
        }
        CharSequence sequence = text.getLine(line);
        // Counting stops at the cursor or at the line end, whichever comes first. Text after the
        // cursor and all earlier lines are ignored.
        int max = Math.min(column, sequence.length());
        // Net bracket depth on this line, 2 per bracket. For example, "foo({" gives 4. "}) {"
        // gives -4 + 2 = -2, which is clamped to 0.
        int indent = 0;
        boolean singleQuote = false;
        boolean doubleQuote = false;
        boolean template = false;
        for (int i = 0; i < max; i++) {
            char ch = sequence.charAt(i);
            // Inside any quote, a backslash skips the next character, so \' does not end a
            // single-quoted string.
            if (ch == '\\' && (singleQuote || doubleQuote || template)) {
                i++;
                continue;
            }
            // A quote character toggles its own string only when no other kind of string is open.
            // That way a '"' inside '...' is ignored.
            if (!doubleQuote && !template && ch == '\'') {
                singleQuote = !singleQuote;
                continue;
            }
            if (!singleQuote && !template && ch == '"') {
                doubleQuote = !doubleQuote;
                continue;
            }
            if (!singleQuote && !doubleQuote && ch == '`') {
                template = !template;
                continue;
            }
            if (singleQuote || doubleQuote || template) {
                continue;
            }
            // A // outside strings starts a comment, so brackets after it do not count. A '/'
            // inside a string never reaches this check.
            if (ch == '/' && i + 1 < max && sequence.charAt(i + 1) == '/') {
                break;
            }
            if (ch == '{' || ch == '[' || ch == '(') {
                indent += 2;
            } else if (ch == '}' || ch == ']' || ch == ')') {
                indent -= 2;
            }
        }
        // An unbalanced closer can drive the count negative. Indentation is never returned below
        // zero.
        return Math.max(0, indent);
    }

    @Override
    public void requireAutoComplete(ContentReference text, CharPosition position, CompletionPublisher publisher, Bundle extraArguments) {
        // Builds the prefix by walking left from the cursor over letters, digits, '_', '$', '@',
        // '.' and '-'. For "  GM.setV" with the cursor at the end, the prefix is "GM.setV" and
        // lower is "gm.setv".
        int line = position.line;
        int column = position.column;
        if (line < 0 || line >= text.getLineCount()) {
            return;
        }
        CharSequence current = text.getLine(line);
        int start = Math.min(column, current.length());
        while (start > 0) {
            char ch = current.charAt(start - 1);
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '$' && ch != '@' && ch != '.' && ch != '-') {
                break;
            }
            start--;
        }
        String prefix = current.subSequence(start, Math.min(column, current.length())).toString();
        // Nothing is typed at the cursor, so no suggestions are published.
        if (prefix.isEmpty()) {
            return;
        }

        String lower = prefix.toLowerCase(Locale.ROOT);
        int prefixLength = prefix.length();
        // An '@' prefix publishes only metadata keys and returns early, so no API or keyword items
        // are mixed in. The inserted text adds a trailing space before the value. prefixLength
        // lets the item replace the typed prefix.
        if (prefix.startsWith("@")) {
            for (String key : META_KEYS) {
                if (key.toLowerCase(Locale.ROOT).startsWith(lower)) {
                    publisher.addItem(new SimpleCompletionItem(key, "Userscript 元数据", prefixLength, key + " ")
                        .kind(CompletionItemKind.Property));
                }
            }
            return;
        }

        for (String item : GM_COMPLETIONS) {
            // Matching ignores case, but the exclusion is case-sensitive. So "gm_log" still offers
            // "GM_log", while a prefix typed exactly as "GM_log" gets nothing.
            if (item.toLowerCase(Locale.ROOT).startsWith(lower) && !item.equals(prefix)) {
                publisher.addItem(new SimpleCompletionItem(item, "Userscript API", prefixLength, item)
                    .kind(CompletionItemKind.Function));
            }
        }

        // KEYWORDS is a HashSet, so keywords are visited in no fixed order.
        for (String keyword : KEYWORDS) {
            if (keyword.startsWith(lower) && !keyword.equals(prefix)) {
                publisher.addItem(new SimpleCompletionItem(keyword, "关键字", prefixLength, keyword)
                    .kind(CompletionItemKind.Keyword));
            }
        }
    }

    @Override
    public void destroy() {
        analyzer.destroy();
    }

    @Override
    public int getInterruptionLevel() {
        return 1;
    }

    @Override
    public boolean useTab() {
        // Indentation is inserted as spaces rather than tab characters.
        return false;
    }

    /**
     * Tokens are Spans directly. Each Span marks the column where a style begins, and the style
     * runs until the next span's column. The Integer token state is the line-state bit mask
     * returned by each line and passed into the next.
     */
    private static final class Analyzer extends AsyncIncrementalAnalyzeManager<Integer, Span> {
        // Color ids of the editor color scheme
        private static final long STYLE_NORMAL = TextStyle.makeStyle(5);
        private static final long STYLE_KEYWORD = TextStyle.makeStyle(21, 0, true, false, false);
        private static final long STYLE_BUILTIN = TextStyle.makeStyle(27);
        private static final long STYLE_LITERAL = TextStyle.makeStyle(24);
        private static final long STYLE_COMMENT = TextStyle.makeStyle(22, 0, false, true, false);
        private static final long STYLE_OPERATOR = TextStyle.makeStyle(23);
        private static final long STYLE_META_BOUNDARY = TextStyle.makeStyle(28, 0, true, false, false);
        private static final long STYLE_META_KEY = TextStyle.makeStyle(28);
        private static final long STYLE_META_VALUE = TextStyle.makeStyle(34);

        @Override
        public Integer getInitialState() {
            return STATE_NORMAL;
        }

        @Override
        public boolean stateEquals(Integer state, Integer another) {
            // Compares boxed Integers by value, because == would compare references. A null state
            // never equals anything.
            return state != null && state.equals(another);
        }

        @Override
        public LineTokenizeResult<Integer, Span> tokenizeLine(CharSequence text, Integer state, int line) {
            // A null incoming state is treated as normal code.
            int lineState = state == null ? STATE_NORMAL : state;
            int index = 0;
            int length = text.length();
            List<Span> spans = new ArrayList<>();
            // An empty line passes its incoming state through unchanged. An open block comment,
            // template or header therefore continues across blank lines.
            if (length == 0) {
                spans.add(SpanFactory.obtain(0, STYLE_NORMAL));
                return new LineTokenizeResult<>(lineState, spans, spans);
            }

            String trimmedStart = trimLeft(text);
            // The header markers are recognized only outside block comments and templates. The
            // whole marker line gets one boundary span. A start marker switches to STATE_META even
            // when the header is already open.
            if ((lineState & STATE_BLOCK_COMMENT) == 0 && (lineState & STATE_TEMPLATE) == 0) {
                if (trimmedStart.startsWith("// ==UserScript==")) {
                    spans.add(SpanFactory.obtain(0, STYLE_META_BOUNDARY));
                    return new LineTokenizeResult<>(STATE_META, spans, spans);
                }
                // Inside the header, the end marker returns to normal. Other // lines are split
                // into key and value.
                if ((lineState & STATE_META) != 0) {
                    if (trimmedStart.startsWith("// ==/UserScript==")) {
                        spans.add(SpanFactory.obtain(0, STYLE_META_BOUNDARY));
                        return new LineTokenizeResult<>(STATE_NORMAL, spans, spans);
                    }
                    if (trimmedStart.startsWith("//")) {
                        tokenizeMetaLine(text, spans);
                        return new LineTokenizeResult<>(STATE_META, spans, spans);
                    }
                    // A header line that is not a // comment ends the header. The line then falls
                    // through and is tokenized as ordinary code.
                    lineState = STATE_NORMAL;
                }
            }

            // Each branch consumes one token and advances index. addSpan merges runs, so adjacent
            // tokens of the same style share a span.
            while (index < length) {
                if ((lineState & STATE_BLOCK_COMMENT) != 0) {
                    int end = indexOf(text, "*/", index);
                    if (end < 0) {
                        addSpan(spans, index, STYLE_COMMENT);
                        index = length;
                    } else {
                        addSpan(spans, index, STYLE_COMMENT);
                        index = end + 2;
                        lineState &= ~STATE_BLOCK_COMMENT;
                    }
                    continue;
                }

                if ((lineState & STATE_TEMPLATE) != 0) {
                    int end = index;
                    boolean closed = false;
                    while (end < length) {
                        char current = text.charAt(end);
                        // A backslash followed by any character skips both, so \` does not close
                        // the literal. A backslash at the very end of the line is scanned as an
                        // ordinary character.
                        if (current == '\\' && end + 1 < length) {
                            end += 2;
                            continue;
                        }
                        if (current == '`') {
                            closed = true;
                            end++;
                            break;
                        }
                        end++;
                    }
                    addSpan(spans, index, STYLE_LITERAL);
                    // Without a closing backtick the scan runs to the line end and STATE_TEMPLATE
                    // stays set for the next line.
                    if (closed) {
                        lineState &= ~STATE_TEMPLATE;
                    }
                    index = end;
                    continue;
                }

                char current = text.charAt(index);
                if (Character.isWhitespace(current)) {
                    int end = index;
                    while (end < length && Character.isWhitespace(text.charAt(end))) {
                        end++;
                    }
                    addSpan(spans, index, STYLE_NORMAL);
                    index = end;
                    continue;
                }

                // A lone '/' (division or a regex start) is not handled here and falls through to
                // the operator branch.
                if (current == '/' && index + 1 < length) {
                    char next = text.charAt(index + 1);
                    // A line comment styles the rest of the line. The break leaves lineState
                    // unchanged for the next line.
                    if (next == '/') {
                        addSpan(spans, index, STYLE_COMMENT);
                        break;
                    }
                    if (next == '*') {
                        int end = indexOf(text, "*/", index + 2);
                        addSpan(spans, index, STYLE_COMMENT);
                        if (end < 0) {
                            lineState |= STATE_BLOCK_COMMENT;
                            break;
                        }
                        index = end + 2;
                        continue;
                    }
                }

                // Scans to the matching quote, honoring escapes. For 'it\'s' the escaped quote is
                // skipped. An unclosed string is styled to the line end but sets no flag, so it
                // does not continue onto the next line.
                if (current == '\'' || current == '"') {
                    char quote = current;
                    int end = index + 1;
                    while (end < length) {
                        char previous = text.charAt(end);
                        if (previous == '\\' && end + 1 < length) {
                            end += 2;
                            continue;
                        }
                        end++;
                        if (previous == quote) {
                            break;
                        }
                    }
                    addSpan(spans, index, STYLE_LITERAL);
                    index = end;
                    continue;
                }

                // Same scan as for quoted strings, except that an unclosed template sets
                // STATE_TEMPLATE. The next line then starts in the continuation branch.
                if (current == '`') {
                    int end = index + 1;
                    boolean closed = false;
                    while (end < length) {
                        char previous = text.charAt(end);
                        if (previous == '\\' && end + 1 < length) {
                            end += 2;
                            continue;
                        }
                        end++;
                        if (previous == '`') {
                            closed = true;
                            break;
                        }
                    }
                    addSpan(spans, index, STYLE_LITERAL);
                    if (!closed) {
                        lineState |= STATE_TEMPLATE;
                    }
                    index = end;
                    continue;
                }

                // A number starts with a digit or with '.' followed by a digit. It then absorbs
                // letters, digits, '.' and '_', so 0x1F, 3.14 and 1_000 are each one literal. In
                // 1e-3, '-' stops the scan: "1e" is a literal, "-" an operator and "3" another
                // literal.
                if (Character.isDigit(current) || (current == '.' && index + 1 < length && Character.isDigit(text.charAt(index + 1)))) {
                    int end = index + 1;
                    while (end < length) {
                        char next = text.charAt(end);
                        if (!Character.isLetterOrDigit(next) && next != '.' && next != '_') {
                            break;
                        }
                        end++;
                    }
                    addSpan(spans, index, STYLE_LITERAL);
                    index = end;
                    continue;
                }

                if (isIdentStart(current)) {
                    int end = index + 1;
                    while (end < length && isIdentPart(text.charAt(end))) {
                        end++;
                    }
                    String word = text.subSequence(index, end).toString();
                    // Lookup is exact and case-sensitive, with keywords taking precedence over
                    // builtins.
                    long style = KEYWORDS.contains(word) ? STYLE_KEYWORD : BUILTINS.contains(word) ? STYLE_BUILTIN : STYLE_NORMAL;
                    addSpan(spans, index, style);
                    index = end;
                    continue;
                }

                // Consecutive operator characters form one run, so "===" or "=>" is a single span.
                // Because '.' is an operator, "GM.getValue" splits into a builtin, an operator and
                // a plain identifier.
                if (isOperator(current)) {
                    int end = index + 1;
                    while (end < length && isOperator(text.charAt(end))) {
                        end++;
                    }
                    addSpan(spans, index, STYLE_OPERATOR);
                    index = end;
                    continue;
                }

                // Any other character, such as '#', '@' outside the header or a lone backslash, is
                // styled as normal text one character at a time.
                addSpan(spans, index, STYLE_NORMAL);
                index++;
            }

            if (spans.isEmpty()) {
                spans.add(SpanFactory.obtain(0, STYLE_NORMAL));
            }
            // The returned state carries an open block comment or template into the next line. The
            // same list serves as both tokens and spans.
            return new LineTokenizeResult<>(lineState, spans, spans);
        }

        private static void tokenizeMetaLine(CharSequence text, List<Span> spans) {
            int length = text.length();
            int keyStart = -1;
            for (int i = 0; i < length; i++) {
                if (text.charAt(i) == '@') {
                    keyStart = i;
                    break;
                }
            }
            // A header line without '@' is styled entirely as a comment.
            if (keyStart < 0) {
                spans.add(SpanFactory.obtain(0, STYLE_COMMENT));
                return;
            }
            if (keyStart > 0) {
                spans.add(SpanFactory.obtain(0, STYLE_COMMENT));
            }
            int keyEnd = keyStart + 1;
            while (keyEnd < length && !Character.isWhitespace(text.charAt(keyEnd))) {
                keyEnd++;
            }
            spans.add(SpanFactory.obtain(keyStart, STYLE_META_KEY));
            // A key that reaches the line end gets no value span.
            if (keyEnd < length) {
                spans.add(SpanFactory.obtain(keyEnd, STYLE_META_VALUE));
            }
        }

        private static void addSpan(List<Span> spans, int column, long style) {
            // Adds a span only when the style changes from the previous span. Columns always
            // increase because callers move left to right.
            if (spans.isEmpty() || spans.get(spans.size() - 1).getStyle() != style) {
                spans.add(SpanFactory.obtain(column, style));
            }
        }

        @Override
        public List<Span> generateSpansForLine(LineTokenizeResult<Integer, Span> tokens) {
            return tokens.tokens;
        }

        @Override
        public List<CodeBlock> computeBlocks(Content text, CodeBlockAnalyzeDelegate delegate) {
            List<CodeBlock> blocks = new ArrayList<>();
            Deque<CodeBlock> stack = new ArrayDeque<>();
            int metaStart = -1;
            for (int line = 0; line < text.getLineCount() && delegate.isNotCancelled(); line++) {
                CharSequence sequence = text.getLine(line);
                String trimmed = trimLeft(sequence);
                // A second start marker before an end marker moves the header start to the later
                // line.
                if (trimmed.startsWith("// ==UserScript==")) {
                    metaStart = line;
                    continue;
                }
                if (metaStart >= 0 && trimmed.startsWith("// ==/UserScript==")) {
                    if (line > metaStart) {
                        CodeBlock block = new CodeBlock();
                        block.startLine = metaStart;
                        block.startColumn = 0;
                        block.endLine = line;
                        // endColumn is the full line length, so the fold covers the whole
                        // end-marker line.
                        block.endColumn = sequence.length();
                        blocks.add(block);
                    }
                    metaStart = -1;
                    continue;
                }

                // Quote tracking works as in getIndentAdvance, but without backticks, and it
                // restarts on every line.
                boolean singleQuote = false;
                boolean doubleQuote = false;
                for (int i = 0; i < sequence.length(); i++) {
                    char ch = sequence.charAt(i);
                    if (ch == '\\' && (singleQuote || doubleQuote)) {
                        i++;
                        continue;
                    }
                    if (!doubleQuote && ch == '\'') {
                        singleQuote = !singleQuote;
                        continue;
                    }
                    if (!singleQuote && ch == '"') {
                        doubleQuote = !doubleQuote;
                        continue;
                    }
                    if (singleQuote || doubleQuote) {
                        continue;
                    }
                    if (ch == '/' && i + 1 < sequence.length() && sequence.charAt(i + 1) == '/') {
                        break;
                    }
                    if (ch == '{') {
                        CodeBlock block = new CodeBlock();
                        block.startLine = line;
                        block.startColumn = i;
                        stack.push(block);
                    } else if (ch == '}' && !stack.isEmpty()) {
                        CodeBlock block = stack.pop();
                        // A pair opened and closed on the same line is popped but produces no
                        // block, since there is nothing to fold.
                        if (line > block.startLine) {
                            block.endLine = line;
                            block.endColumn = i;
                            blocks.add(block);
                        }
                    }
                }
            }
            return blocks;
        }

        private static String trimLeft(CharSequence text) {
            int index = 0;
            int length = text.length();
            while (index < length && Character.isWhitespace(text.charAt(index))) {
                index++;
            }
            // Copies the trimmed text to a String so the marker checks can use startsWith.
            return text.subSequence(index, length).toString();
        }

        /**
         * Plain substring search on a CharSequence, returning the first match at or after start.
         * It returns -1 when value no longer fits in the remaining text, including when start is
         * past the end.
         */
        private static int indexOf(CharSequence text, String value, int start) {
            int length = value.length();
            for (int i = start; i <= text.length() - length; i++) {
                boolean matched = true;
                for (int j = 0; j < length; j++) {
                    if (text.charAt(i + j) != value.charAt(j)) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    return i;
                }
            }
            return -1;
        }

        private static boolean isIdentStart(char ch) {
            // Character.isLetter accepts any Unicode letter. Digits cannot start an identifier,
            // and the number branch runs first anyway.
            return Character.isLetter(ch) || ch == '_' || ch == '$';
        }

        private static boolean isIdentPart(char ch) {
            return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
        }

        private static boolean isOperator(char ch) {
            // Quotes, backticks, '@', '#' and backslash are not operators. They are handled by
            // their own branches or styled as normal text.
            return "{}()[].,;:+-*/%=!<>&|^~?".indexOf(ch) >= 0;
        }
    }
}
