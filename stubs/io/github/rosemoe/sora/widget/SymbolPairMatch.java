// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers. The plain
// editor stand-in inserts no closing symbols, so no pairs are kept.
package io.github.rosemoe.sora.widget;

/** The symbols an editor closes automatically; the default set is the usual brackets and quotes. */
public class SymbolPairMatch {
    public static class DefaultSymbolPairs extends SymbolPairMatch {
    }
}
