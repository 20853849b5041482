// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.lang.completion;

/** A completion that replaces the typed prefix with its commit text. */
public class SimpleCompletionItem {
    public final CharSequence label;
    public final CharSequence desc;
    public final int prefixLength;
    public final String commitText;
    public CompletionItemKind kind;

    public SimpleCompletionItem(CharSequence label, CharSequence desc, int prefixLength, String commitText) {
        this.label = label;
        this.desc = desc;
        this.prefixLength = prefixLength;
        this.commitText = commitText;
    }

    public SimpleCompletionItem kind(CompletionItemKind kind) {
        this.kind = kind;
        return this;
    }
}
