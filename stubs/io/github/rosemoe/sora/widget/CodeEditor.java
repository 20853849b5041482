// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers. The editor is
// a plain multi-line text field in a monospace font; its language gives the indent of a new line.
package io.github.rosemoe.sora.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

import io.github.rosemoe.sora.lang.EmptyLanguage;
import io.github.rosemoe.sora.text.Content;
import io.github.rosemoe.sora.text.ContentReference;

public class CodeEditor extends FrameLayout {
    private final EditText input;
    private EmptyLanguage language = new EmptyLanguage();
    private boolean indenting;
    private int newLineAt = -1;

    public CodeEditor(Context context) {
        super(context);
        input = new EditText(context);
        input.setTypeface(Typeface.MONOSPACE);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHorizontallyScrolling(true);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Text that ends in a newline starts a line, which takes an indent.
                newLineAt = count > 0 && text.charAt(start + count - 1) == '\n' ? start + count : -1;
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (indenting || newLineAt < 0) return;
                indenting = true;
                try {
                    indentNewLine(text, newLineAt);
                } finally {
                    indenting = false;
                }
            }
        });
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEditorLanguage(EmptyLanguage language) {
        this.language.destroy();
        this.language = language;
    }

    public void setText(CharSequence text) {
        indenting = true;
        try {
            input.setText(text);
        } finally {
            indenting = false;
        }
    }

    public Content getText() {
        return new Content(input.getText());
    }

    /** A typed newline takes the previous line's indent plus what the language adds for it. */
    private void indentNewLine(Editable text, int cursor) {
        Content content = new Content(text.subSequence(0, cursor - 1));
        int line = content.getLineCount() - 1;
        CharSequence previous = content.getLine(line);
        int indent = 0;
        while (indent < previous.length() && previous.charAt(indent) == ' ') indent++;
        indent += language.getIndentAdvance(new ContentReference(content), line, previous.length());
        text.insert(cursor, language.useTab() && indent > 0 ? "\t" : " ".repeat(indent));
    }
}
