/*
 * Tracks one test document at a time. begin starts a generation with every case pending, and
 * observe is fed the reported results until none are pending. results merges the latest rows with
 * the first failure seen for each case across generations.
 */
package io.github.torvetia;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** 跟踪框架自测各用例在每个测试文档中的回写结果。 */
final class ScriptFrameTestStage {
    static final String[] CASES = {"iframe_same", "iframe_cross", "iframe_nested",
        "iframe_noframes", "iframe_menu"};
    private final Set<String> completed = new HashSet<>();
    private final Map<String, ScriptSelfTest.Result> failures = new LinkedHashMap<>();
    private Map<String, ScriptSelfTest.Result> rows = new LinkedHashMap<>();
    private String generation = "";
    private long started;
    private boolean active;

    boolean begin(String nextGeneration, long now) {
        // Empty, current or already finished generations are ignored; starting a new one while
        // another is still waiting is an error.
        if (nextGeneration.isEmpty() || nextGeneration.equals(generation)
                || completed.contains(nextGeneration)) return false;
        if (active) throw new IllegalStateException("框架测试完成前测试文档发生变化");
        generation = nextGeneration;
        started = now;
        active = true;
        rows = new LinkedHashMap<>();
        for (String id : CASES) rows.put(id, new ScriptSelfTest.Result("pending",
            "等待当前测试文档的框架回写"));
        return true;
    }

    boolean active() { return active; }
    String generation() { return generation; }

    boolean observe(Map<String, ScriptSelfTest.Result> observed, long now) {
        if (!active) return false;
        boolean waiting = false;
        for (String id : CASES) {
            ScriptSelfTest.Result result = observed.getOrDefault(id,
                new ScriptSelfTest.Result("pending", "未收到框架结果"));
            // Missing results count as pending, and anything still pending once now is 12,000 past
            // the start becomes a failure.
            if (result.status.equals("pending") && now - started >= 12_000)
                result = new ScriptSelfTest.Result("failed", result.detail + "（当前文档等待回写超时）");
            rows.put(id, result);
            waiting |= result.status.equals("pending");
        }
        if (waiting) return false;
        active = false;
        // putIfAbsent keeps the earliest failure per case, labelled first load when no generation
        // had finished before. So a case that fails on first load and passes after a refresh still
        // shows as failed in results.
        String label = completed.isEmpty() ? "首次加载" : "刷新后";
        for (String id : CASES) if (rows.get(id).status.equals("failed"))
            failures.putIfAbsent(id, new ScriptSelfTest.Result("failed", label + "：" + rows.get(id).detail));
        completed.add(generation);
        return true;
    }

    Map<String, ScriptSelfTest.Result> results() {
        Map<String, ScriptSelfTest.Result> out = new LinkedHashMap<>(rows);
        out.putAll(failures);
        return out;
    }
}
