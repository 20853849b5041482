// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.text;

/** The editor's text, read line by line (lines split at '\n'). */
public class Content implements CharSequence {
    private final StringBuilder text;

    public Content(CharSequence text) {
        this.text = new StringBuilder(text);
    }

    public int getLineCount() {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') count++;
        }
        return count;
    }

    public CharSequence getLine(int line) {
        int start = 0;
        for (int current = 0; current < line; current++) {
            start = text.indexOf("\n", start) + 1;
        }
        int end = text.indexOf("\n", start);
        return text.substring(start, end < 0 ? text.length() : end);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
