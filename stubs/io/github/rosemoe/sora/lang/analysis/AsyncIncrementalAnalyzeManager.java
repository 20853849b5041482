// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.lang.analysis;

import io.github.rosemoe.sora.lang.styling.CodeBlock;
import io.github.rosemoe.sora.text.Content;

import java.util.List;

/**
 * Tokenizes a text line by line, carrying each line's end state to the next, and asks for its
 * fold blocks. The editor stand-in runs it in place, on the caller's thread.
 */
public abstract class AsyncIncrementalAnalyzeManager<S, T> implements AnalyzeManager {
    private volatile boolean destroyed;

    public abstract S getInitialState();

    public abstract boolean stateEquals(S state, S another);

    public abstract LineTokenizeResult<S, T> tokenizeLine(CharSequence text, S state, int line);

    public abstract List<io.github.rosemoe.sora.lang.styling.Span> generateSpansForLine(
            LineTokenizeResult<S, T> tokens);

    public abstract List<CodeBlock> computeBlocks(Content text, CodeBlockAnalyzeDelegate delegate);

    @Override
    public void destroy() {
        destroyed = true;
    }

    public static class LineTokenizeResult<S, T> {
        public S state;
        public List<T> tokens;
        public List<io.github.rosemoe.sora.lang.styling.Span> spans;

        public LineTokenizeResult(S state, List<T> tokens,
                                  List<io.github.rosemoe.sora.lang.styling.Span> spans) {
            this.state = state;
            this.tokens = tokens;
            this.spans = spans;
        }
    }

    public class CodeBlockAnalyzeDelegate {
        public boolean isNotCancelled() {
            return !destroyed;
        }
    }
}
