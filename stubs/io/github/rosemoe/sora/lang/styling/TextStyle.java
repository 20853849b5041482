// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.lang.styling;

/** Packs a colour scheme id and the bold, italic and strike-through flags into one long. */
public final class TextStyle {
    public static final int COLOR_ID_BIT_COUNT = 19;
    public static final long BOLD = 1L << (COLOR_ID_BIT_COUNT * 2);
    public static final long ITALICS = BOLD << 1;
    public static final long STRIKETHROUGH = ITALICS << 1;
    private static final long COLOR_MASK = (1L << COLOR_ID_BIT_COUNT) - 1;

    private TextStyle() {
    }

    public static long makeStyle(int foregroundColorId) {
        return foregroundColorId & COLOR_MASK;
    }

    public static long makeStyle(int foregroundColorId, int backgroundColorId, boolean bold,
                                 boolean italic, boolean strikeThrough) {
        long style = (foregroundColorId & COLOR_MASK)
                | (((long) backgroundColorId & COLOR_MASK) << COLOR_ID_BIT_COUNT);
        if (bold) style |= BOLD;
        if (italic) style |= ITALICS;
        if (strikeThrough) style |= STRIKETHROUGH;
        return style;
    }
}
