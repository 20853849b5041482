// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.widget;

import java.util.HashMap;
import java.util.Map;

/** The closing symbol the editor inserts after an opening one. */
public class SymbolPairMatch {
    private final Map<Character, String> pairs = new HashMap<>();

    public void putPair(char open, String close) {
        pairs.put(open, close);
    }

    public String matchBestPair(char open) {
        return pairs.get(open);
    }

    public static class DefaultSymbolPairs extends SymbolPairMatch {
        public DefaultSymbolPairs() {
            putPair('{', "}");
            putPair('(', ")");
            putPair('[', "]");
            putPair('"', "\"");
            putPair('\'', "'");
        }
    }
}
