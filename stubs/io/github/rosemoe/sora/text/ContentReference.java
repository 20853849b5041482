// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.text;

/** A read-only view of a Content handed to a language. */
public class ContentReference {
    private final Content content;

    public ContentReference(Content content) {
        this.content = content;
    }

    public int getLineCount() {
        return content.getLineCount();
    }

    public CharSequence getLine(int line) {
        return content.getLine(line);
    }
}
