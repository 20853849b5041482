// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.lang;

import android.os.Bundle;

import io.github.rosemoe.sora.lang.analysis.AnalyzeManager;
import io.github.rosemoe.sora.lang.completion.CompletionPublisher;
import io.github.rosemoe.sora.text.CharPosition;
import io.github.rosemoe.sora.text.ContentReference;
import io.github.rosemoe.sora.widget.SymbolPairMatch;

/** A language with no highlighting, indentation or completion; subclasses override what they add. */
public class EmptyLanguage {
    public AnalyzeManager getAnalyzeManager() {
        return null;
    }

    public SymbolPairMatch getSymbolPairs() {
        return null;
    }

    public int getIndentAdvance(ContentReference text, int line, int column) {
        return 0;
    }

    public void requireAutoComplete(ContentReference text, CharPosition position,
                                    CompletionPublisher publisher, Bundle extraArguments) {
    }

    public void destroy() {
    }

    public int getInterruptionLevel() {
        return 0;
    }

    public boolean useTab() {
        return true;
    }
}
