// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.lang.styling;

/** A foldable region, from its start line and column to its end line and column. */
public class CodeBlock {
    public int startLine;
    public int startColumn;
    public int endLine;
    public int endColumn;
}
