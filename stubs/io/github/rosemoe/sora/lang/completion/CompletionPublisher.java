// Stand-in for sora-editor (io.github.rosemoe.sora), which no registry serves: only the members
// UserscriptLanguage and the script editor screen call, written from those callers.
package io.github.rosemoe.sora.lang.completion;

import java.util.ArrayList;
import java.util.List;

/** Collects the completion items a language offers. */
public class CompletionPublisher {
    private final List<SimpleCompletionItem> items = new ArrayList<>();

    public void addItem(SimpleCompletionItem item) {
        items.add(item);
    }
}
