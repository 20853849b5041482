// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.lang.styling;

public final class SpanFactory {
    private SpanFactory() {
    }

    public static Span obtain(int column, long style) {
        Span span = new Span();
        span.column = column;
        span.style = style;
        return span;
    }
}
