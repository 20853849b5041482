// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.lang.styling;

/** A style that starts at a column and runs to the next span or the end of the line. */
public class Span {
    public int column;
    public long style;

    public long getStyle() {
        return style;
    }
}
