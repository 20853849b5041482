/*
 * Fixed, immutable settings that turn on automatic, flattened attaching without waiting for a
 * debugger, with a filter including iframe targets and excluding everything else.
 */
package io.github.torvetia;

import java.util.List;
import java.util.Map;

final class IframeAttachPolicy {
    static final Map<String, Object> ENABLE = Map.of(
            "autoAttach", true,
            "waitForDebuggerOnStart", false,
            "flatten", true,
            "filter", List.of(
                    Map.of("type", "iframe", "exclude", false),
                    Map.of("exclude", true)
            )
    );

    private IframeAttachPolicy() {}
}
