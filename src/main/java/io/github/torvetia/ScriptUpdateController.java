/*
 * Runs update checks and installs for stored scripts on the network executor and applies every
 * result through post, ending each change with onChanged. checkUpdates starts a round of checks or
 * stops the running one, and a generation number lets finishCheck drop results from older rounds.
 * Check results live in updates and install progress in installs, both keyed by script id, and
 * entries are dropped once the stored script no longer has the content they were made for.
 * installAllUpdates wraps the available updates in a batch whose counts drive the summary text.
 */
package io.github.torvetia;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

/**
 * Coordinates script update checks and installs, and the immutable UI state for them.
 * Network work reports back via post.
 */
final class ScriptUpdateController {
    /**
     * Result of one check: check is null whenever error is set, and original is the entry as it
     * was when the check began.
     */
    static final class UpdateState {
        final ScriptStore.Entry original;
        final ScriptRemote.Check check;
        final String error;

        UpdateState(ScriptStore.Entry original, ScriptRemote.Check check, String error) {
            this.original = original;
            this.check = check;
            this.error = error;
        }
    }

    /**
     * While busy is true a download or install is running; after a successful install entry is the
     * store's new entry.
     */
    static final class InstallState {
        final ScriptStore.Entry entry;
        final boolean busy;
        final String message;

        InstallState(ScriptStore.Entry entry, boolean busy, String message) {
            this.entry = entry;
            this.busy = busy;
            this.message = message;
        }
    }

    /**
     * An id leaves pending only once, so repeated completions or ids outside the batch don't
     * change the counts.
     */
    private static final class UpdateBatch {
        final int total;
        final Set<String> pending = new HashSet<>();
        int succeeded;
        int failed;

        UpdateBatch(List<UpdateState> states) {
            for (UpdateState state : states) pending.add(state.original.id);
            // Taken from the set size, so duplicate ids count once.
            total = pending.size();
        }

        boolean active() {
            return !pending.isEmpty();
        }

        void complete(String id, boolean ok) {
            if (!pending.remove(id)) return;
            if (ok) succeeded++; else failed++;
        }
    }

    private final ScriptStore store;
    private final ScriptRemote remote;
    private final ExecutorService network;
    private final ModuleLog log;
    private final Consumer<Runnable> post;
    private final Runnable onChanged;

    private final Map<String, UpdateState> updates = new HashMap<>();
    private final Map<String, InstallState> installs = new HashMap<>();
    private final List<Future<?>> checks = new ArrayList<>();
    private boolean checking;
    /**
     * checkGeneration grows each time checkUpdates starts or stops a round; finishCheck compares
     * it to drop late results.
     */
    private int checkGeneration, checkCompleted, checkTotal;
    private UpdateBatch updateBatch;
    private String checkSummary = "检查脚本更新";

    ScriptUpdateController(ScriptStore store, ScriptRemote remote,
                            ExecutorService network, ModuleLog log,
                            Consumer<Runnable> post, Runnable onChanged) {
        this.store = store;
        this.remote = remote;
        this.network = network;
        this.log = log;
        this.post = post;
        this.onChanged = onChanged;
    }

    boolean isBusy() {
        // Only busy installs count; finished ones stay in installs to show their message.
        return checking || installs.values().stream().anyMatch(state -> state.busy);
    }

    boolean isChecking() {
        return checking;
    }

    boolean isBatchRunning() {
        return updateBatch != null && updateBatch.active();
    }

    String statusText() {
        return checking ? "正在检查 " + checkCompleted + "/" + checkTotal : checkSummary;
    }

    String hintText() {
        if (checking) return "点击停止检查";
        if (isBatchRunning()) return "完成后刷新网页生效";
        int failed = 0, unknown = 0;
        for (UpdateState state : updates.values()) {
            // Only results whose entry is unchanged in the store are counted; stale ones are
            // skipped here but not removed.
            if (!state.original.sameContent(store.find(state.original.id))) continue;
            if (state.error != null) failed++;
            else if (state.check.version.isEmpty()) unknown++;
        }
        // After a batch with failures the retry hint wins over the per-check counts.
        if (updateBatch != null && updateBatch.failed > 0) return "失败项可点击更新重试";
        List<String> parts = new ArrayList<>();
        if (failed > 0) parts.add(failed + " 个检查失败");
        if (unknown > 0) parts.add(unknown + " 个无法在线检查");
        return parts.isEmpty() ? "下拉或点击检查更新" : String.join(" · ", parts);
    }

    void prepareForDisplay() {
        // Finished installs and a finished batch are cleared before display, so the summary
        // returns to the check counts.
        installs.entrySet().removeIf(entry -> !entry.getValue().busy);
        if (updateBatch != null && !updateBatch.active()) {
            updateBatch = null;
            updateSummary();
        }
    }

    UpdateState stateFor(ScriptStore.Entry entry) {
        UpdateState state = updates.get(entry.id);
        // Stale results are removed lazily when the entry's content no longer matches.
        if (state != null && !state.original.sameContent(entry)) {
            updates.remove(entry.id);
            state = null;
        }
        return state;
    }

    InstallState installFor(ScriptStore.Entry entry) {
        InstallState state = installs.get(entry.id);
        // A busy install is kept even if the entry changed, so it can't be started twice.
        if (state != null && !state.busy && !state.entry.sameContent(entry)) {
            installs.remove(entry.id);
            state = null;
        }
        return state;
    }

    int availableCount() {
        return availableUpdates().size();
    }

    private List<UpdateState> availableUpdates() {
        List<UpdateState> out = new ArrayList<>();
        for (UpdateState state : updates.values()) {
            InstallState install = installs.get(state.original.id);
            // An update counts as available only if the check found one, no install of it is
            // running, and the stored entry is unchanged.
            if (state.check != null && state.check.available()
                    && (install == null || !install.busy)
                    && state.original.sameContent(store.find(state.original.id))) {
                out.add(state);
            }
        }
        return out;
    }

    void updateSummary() {
        if (updateBatch != null) {
            if (updateBatch.active()) {
                // With total 5 and 2 pending this reads "正在更新 3/5".
                checkSummary = "正在更新 " + (updateBatch.total - updateBatch.pending.size())
                        + "/" + updateBatch.total;
            } else {
                checkSummary = "已更新 " + updateBatch.succeeded + " 个"
                        + (updateBatch.failed == 0 ? "" : " · " + updateBatch.failed + " 个失败");
            }
            return;
        }
        int count = availableUpdates().size();
        // Whether any check reported a version decides between the "no updates" text and a plain
        // "done".
        boolean any = updates.values().stream()
                .anyMatch(state -> state.check != null && !state.check.version.isEmpty());
        checkSummary = count > 0 ? "发现 " + count + " 个更新"
                : any ? "检查完成，暂无更新" : "检查完成";
    }

    void forget(String id) {
        updates.remove(id);
        installs.remove(id);
        updateSummary();
    }

    void forgetUpdate(String id) {
        updates.remove(id);
        updateSummary();
    }

    void checkUpdates() {
        // Checks are blocked during a batch; the UI is only refreshed.
        if (isBatchRunning()) {
            onChanged.run();
            return;
        }
        // The generation is raised before the stop branch too, so results posted after a stop are
        // ignored.
        int generation = ++checkGeneration;
        if (checking) {
            // cancel(true) interrupts running checks; results already posted are dropped by the
            // generation test.
            for (Future<?> future : checks) future.cancel(true);
            checks.clear();
            checking = false;
            checkSummary = "已停止检查";
            onChanged.run();
            return;
        }
        updateBatch = null;
        List<ScriptStore.Entry> toCheck = store.all();
        // Scripts with a busy install are left out and keep their state; finished install states
        // of the rest are cleared.
        toCheck.removeIf(entry -> installs.containsKey(entry.id) && installs.get(entry.id).busy);
        installs.entrySet().removeIf(entry -> !entry.getValue().busy);
        checks.clear();
        updates.clear();
        // With nothing to check no round starts, and the summary says whether there are no scripts
        // or all are updating.
        checking = !toCheck.isEmpty();
        checkTotal = toCheck.size();
        checkCompleted = 0;
        checkSummary = toCheck.isEmpty()
                ? store.all().isEmpty() ? "暂无脚本" : "脚本正在更新中"
                : "正在检查更新";
        onChanged.run();
        for (ScriptStore.Entry entry : toCheck) {
            checks.add(network.submit(() -> {
                try {
                    ScriptRemote.Check check = remote.check(entry.script, entry.sourceUrl);
                    post.accept(() -> finishCheck(generation, entry, check, null));
                } catch (Exception e) {
                    post.accept(() -> finishCheck(generation, entry, null, e));
                }
            }));
        }
    }

    private void finishCheck(int generation, ScriptStore.Entry entry,
                              ScriptRemote.Check check, Exception error) {
        // A result from a stopped or replaced round is ignored and doesn't advance the count.
        if (generation != checkGeneration) return;
        // A script changed while it was checked is not recorded, but its result still counts
        // toward completion.
        if (entry.sameContent(store.find(entry.id))) {
            if (error != null) scriptFailure(entry, "脚本更新检查失败", error);
            updates.put(entry.id, new UpdateState(
                    entry, check, error == null ? null : networkError(error)));
        }
        // With checkTotal 3 the third result ends the round and builds the summary.
        if (++checkCompleted == checkTotal) {
            checking = false;
            checks.clear();
            updateSummary();
        }
        onChanged.run();
    }

    void installAllUpdates() {
        if (checking || isBatchRunning()) return;
        List<UpdateState> states = availableUpdates();
        if (states.isEmpty()) return;
        // The batch exists before the installs start, so entries that installUpdate completes at
        // once as changed are already counted as failed.
        updateBatch = new UpdateBatch(states);
        for (UpdateState state : states) {
            installUpdate(state.original, state.check);
        }
        updateSummary();
        onChanged.run();
    }

    void installUpdate(ScriptStore.Entry entry, ScriptRemote.Check check) {
        InstallState current = installs.get(entry.id);
        // A second request while the same script installs is ignored.
        if (current != null && current.busy) return;
        // A changed entry is not installed; its update is dropped and counted as failed.
        if (!entry.sameContent(store.find(entry.id))) {
            updates.remove(entry.id);
            completedUpdate(entry.id, false);
            return;
        }
        // A finished batch left over is cleared so a single install shows its own summary.
        if (updateBatch != null && !updateBatch.active()) updateBatch = null;
        installs.put(entry.id, new InstallState(entry, true,
                check == null ? "正在重新下载并覆盖安装…" : "正在下载并安装更新…"));
        updateSummary();
        onChanged.run();
        network.submit(() -> {
            try {
                // A null check means reinstalling from the replacement URL; otherwise the check's
                // download URL is used.
                String url = check == null
                        ? ScriptRemote.replacementUrl(entry.script, entry.sourceUrl)
                        : check.downloadUrl;
                UserScript updated = check == null
                        ? remote.downloadReplacement(entry.script, url)
                        : remote.downloadUpdate(entry.script, check);
                post.accept(() -> {
                    // The entry's own source URL is kept; the download URL is used only when the
                    // entry has none.
                    String installUrl = entry.sourceUrl.isEmpty() ? url : entry.sourceUrl;
                    try {
                        store.installOnline(entry, updated.source, installUrl);
                    } catch (Exception e) {
                        updateFailed(entry, "脚本更新安装失败", e);
                        return;
                    }
                    String version = updated.version.isEmpty() ? "未声明" : updated.version;
                    // Storing the store's new entry keeps installFor from discarding this message
                    // as stale.
                    installs.put(entry.id, new InstallState(store.find(entry.id), false,
                            check == null ? "已覆盖安装 " + version
                                    : "已更新至 " + version + "，刷新网页后生效"));
                    updates.remove(entry.id);
                    completedUpdate(entry.id, true);
                });
            } catch (Exception e) {
                post.accept(() -> updateFailed(entry, "脚本更新下载失败", e));
            }
        });
    }

    private void updateFailed(ScriptStore.Entry entry, String message, Exception error) {
        ScriptStore.Entry current = store.find(entry.id);
        // A failure is retryable only if the entry is unchanged; only then is it logged and its
        // update kept.
        boolean retryable = entry.sameContent(current);
        if (retryable) scriptFailure(entry, message, error);
        // A deleted script loses its install state instead of showing an error.
        if (current == null) installs.remove(entry.id);
        else installs.put(entry.id, new InstallState(current, false,
                "更新失败：" + networkError(error) + (retryable ? "；点击更新重试" : "")));
        if (!retryable) updates.remove(entry.id);
        completedUpdate(entry.id, false);
    }

    private void completedUpdate(String id, boolean ok) {
        if (updateBatch != null) updateBatch.complete(id, ok);
        updateSummary();
        onChanged.run();
    }

    private void scriptFailure(ScriptStore.Entry entry, String message, Exception error) {
        // A null entry is logged with an empty id and name.
        log.failure(ModuleLog.Source.SCRIPT, entry == null ? "" : entry.id, message,
                entry != null ? ModuleLog.scriptName(entry.script.name) : "", error);
    }

    static String networkError(Exception e) {
        if (e instanceof SocketTimeoutException) return "连接超时，请重试";
        if (e instanceof UnknownHostException) return "无法连接服务器，请检查网络和网址";
        if (e instanceof SSLException) return "安全连接失败，请检查证书或网址";
        // Unrecognised errors show their own message, or a generic retry text when it is null.
        return e.getMessage() == null ? "下载失败，请重试" : e.getMessage();
    }
}
