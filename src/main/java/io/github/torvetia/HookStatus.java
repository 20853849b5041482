/*
 * Tracks the install and runtime health of a fixed set of hook entries, each keyed by an id
 * defined once in the static initializer, and turns that state into status text. Callers move an
 * entry through its phases: attempting swaps in a fresh INSTALLING record, target adds one Target
 * per hooked method, registered attaches a probe, and installed promotes the record to ACTIVE.
 * failed, removed and unavailable move records to end phases, while callback wrappers report
 * through completed and error. check runs the probes outside the lock and stores their results.
 * All shared state is guarded by the class monitor, and Entry snapshots a record under that lock
 * so readers see one consistent state.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HookStatus {
    /**
     * Coarse status computed by health(): WAITING and INSTALLING map to PENDING, REMOVED to DONE,
     * ACTIVE depends on its targets, and every other phase maps to ERROR.
     */
    enum Health { OK, PENDING, ERROR, DONE }
    private enum Phase { WAITING, INSTALLING, ACTIVE, FAILED, REMOVED, ROLLED_BACK, BLOCKED }

    /**
     * A probe run by check(); any Throwable it throws is stored as the target's check error
     * instead of propagating.
     */
    interface Check { void run() throws Throwable; }

    /**
     * One hooked method of an entry. Its fields are changed under the class lock, except steady,
     * which completed() reads without the lock and so is volatile.
     */
    static final class Target {
        final String id;
        final String method;
        Check check;
        boolean checked;
        boolean completed;
        /**
         * True after a callback finished without error; it lets completed() skip locking on the
         * common path and is cleared again by the error paths.
         */
        volatile boolean steady;
        String checkError = "";
        String callbackError = "";

        Target(String id, String method) {
            this.id = id;
            this.method = method;
        }

        /**
         * Precedence is check error, then callback error, then not yet checked, then whether a
         * callback has completed; Entry uses this only while the owning entry is ACTIVE.
         */
        String state() {
            if (!checkError.isEmpty()) return "入口检查失败";
            if (!callbackError.isEmpty()) return "回调异常";
            if (!checked) return "待检查";
            return completed ? "回调正常" : "入口可用 · 待触发验证";
        }
    }

    /**
     * Live record for one id. attempting replaces it wholesale, so Target objects added to an
     * older record stop passing current().
     */
    private static final class Mutable {
        final String id;
        final String group;
        final String title;
        Phase phase = Phase.WAITING;
        String target = "";
        String error = "";
        /**
         * Entry-level callback error set by error(String, Throwable); hasCallbackError counts it
         * alongside the per-target errors.
         */
        String callbackError = "";
        final List<Target> targets = new ArrayList<>();
        Mutable(String id, String group, String title) {
            this.id = id;
            this.group = group;
            this.title = title;
        }
    }

    /**
     * Snapshot built inside the synchronized all() and entry(), so the phase and every Target
     * field are read together.
     */
    static final class Entry {
        final String id;
        final String group;
        final String title;
        final String state;
        final Health health;
        final String target;
        final String error;
        private final String checks;

        Entry(Mutable m) {
            id = m.id;
            group = m.group;
            title = m.title;
            state = HookStatus.state(m);
            health = HookStatus.health(m);
            target = m.target;
            error = m.error;
            StringBuilder b = new StringBuilder();
            // Each target contributes its method name, then its own state when the entry is ACTIVE
            // or the entry's phase text otherwise, plus its check error when there is one.
            for (Target t : m.targets) b.append("\n\n").append(t.method)
                .append("\n").append(m.phase == Phase.ACTIVE ? t.state() : state)
                .append(t.checkError.isEmpty() ? "" : "\n检查异常：" + t.checkError);
            checks = b.toString();
        }

        String summary() { return state; }

        String details() {
            return state
                + "\n\nHook ID：" + id
                + "\n入口：" + (target.isEmpty() ? "尚未解析" : target)
                + checks
                + (error.isEmpty() ? "" : "\n\n最近异常记录：" + error);
        }
    }

    static final String GROUP_STARTUP = "启动";
    static final String GROUP_PAGE = "网页";
    static final String GROUP_PAGE_MENU = "网页菜单";
    static final String GROUP_SYSTEM = "系统回调";
    static final String GROUP_INSTALL = "脚本安装";
    static final String GROUP_DOWNLOAD = "下载";
    static final String GROUP_SETTINGS = "设置";
    static final String GROUP_PAGE_CONTROL = "网站控件";

    /**
     * Set by reloadDeferred and cleared whenever runtime(...) records a new load; while set,
     * runtime() appends a warning.
     */
    private static boolean deferred;
    private static String runtime = "尚未收到框架加载回调";
    /**
     * Insertion order is kept, so all() lists entries in the order of the define calls below;
     * get() rejects any id not defined here.
     */
    private static final Map<String, Mutable> entries = new LinkedHashMap<>();
    static {
        define("attach", GROUP_STARTUP, "Application.attach");
        define("loader", GROUP_STARTUP, "Chrome 类加载监听");
        define("webrtc_profile", GROUP_STARTUP, "Chrome 配置文件就绪");
        define("document_dom", GROUP_PAGE, "主文档加载完成");
        define("document_page", GROUP_PAGE, "主页面切换与恢复");
        define("document_navigation", GROUP_PAGE, "主框架导航完成");
        define("ui_intent", GROUP_SYSTEM, "通知 Intent 交付");
        define("startup_view", GROUP_PAGE, "外部链接冷启动");
        define("startup_tab_load", GROUP_PAGE, "首次导航脚本预注册");
        define("menu_build", GROUP_PAGE_MENU, "用户脚本菜单构建");
        define("menu_click", GROUP_PAGE_MENU, "用户脚本菜单点击");
        define("page_info", GROUP_PAGE_CONTROL, "网站控件快捷入口");
        define("settings_title_view", GROUP_SETTINGS, "自定义页面标题");
        define("settings_view", GROUP_SETTINGS, "自定义页面创建");
        define("settings_view_created", GROUP_SETTINGS, "自定义页面就绪");
        define("settings_save", GROUP_SETTINGS, "页面状态保存");
        define("settings_resume", GROUP_SETTINGS, "页面恢复");
        define("settings_pause", GROUP_SETTINGS, "页面暂停");
        define("settings_destroy", GROUP_SETTINGS, "页面视图销毁");
        define("settings_back_activity", GROUP_SETTINGS, "Activity 返回导航");
        define("settings_back_host", GROUP_SETTINGS, "宿主返回导航");
        define("settings_main", GROUP_SETTINGS, "torvetia 设置分组");
        define("settings_result_activity", GROUP_SETTINGS, "Activity 文件选择结果");
        define("settings_result_host", GROUP_SETTINGS, "宿主文件选择结果");
        define("install_link", GROUP_INSTALL, "网页安装链接拦截");
        define("download_delegate", GROUP_DOWNLOAD, "网页下载转交");
        // This entry uses its own group string rather than GROUP_DOWNLOAD, so
        // unavailable(GROUP_DOWNLOAD, ...) leaves it untouched.
        define("download_home", "下载内容", "下载器打开入口");
    }

    static synchronized void runtime(String name, String version, int apiLevel, String moduleName,
                                     long moduleVersion, String process, int pid, boolean fromLoader) {
        // Builds the four-line description once per load; recording a new load also clears the
        // deferred flag.
        runtime = "框架：" + name + " " + version + " · API " + apiLevel + "\n"
            + "已加载模块：" + moduleName + " (" + moduleVersion + ")\n"
            + "进程：" + process + " · PID " + pid + "\n"
            + "加载方式：" + (fromLoader ? "热重载" : "冷启动");
        deferred = false;
    }

    static synchronized void reloadDeferred() { deferred = true; }
    static synchronized boolean isReloadDeferred() { return deferred; }
    /**
     * The two external status lines are fetched on every call, under the class lock, and are not
     * stored.
     */
    static synchronized String runtime() {
        return runtime
            + "\n原生子框架继承：" + NativeDevToolsBridge.status()
            + "\n原生网络策略：" + ChromeNetworkPolicy.runtimeStatus()
            + (deferred ? "\n上次热重载未执行，请在任务完成并退出模块页面后重试。" : "");
    }

    /**
     * Returns only the stored load text, without the appended status lines or the deferred
     * warning.
     */
    static synchronized String runtimeCore() { return runtime; }

    /**
     * Not synchronized; it is called only from the static initializer, which the JVM runs once
     * before any other use of the class.
     */
    private static void define(String id, String group, String title) {
        entries.put(id, new Mutable(id, group, title));
    }

    // 以新记录替换旧记录，清除之前的错误与入口。
    static synchronized void attempting(String id, String target) {
        // Throws for undefined ids. The old record's Targets are not copied over, so late reports
        // from an earlier install fail current() and are ignored.
        Mutable old = get(id);
        Mutable item = new Mutable(id, old.group, old.title);
        item.target = target;
        item.phase = Phase.INSTALLING;
        entries.put(id, item);
    }

    /**
     * Must follow attempting for the same install; a Target added before the record is replaced
     * ends up on the discarded record.
     */
    static synchronized Target target(String id, String method) {
        Target target = new Target(id, method);
        get(id).targets.add(target);
        return target;
    }

    static synchronized void registered(Target target, Check check) {
        target.check = check;
    }

    /**
     * Promotes only from INSTALLING, so a record already marked failed or removed keeps that
     * phase.
     */
    static synchronized void installed(String id) {
        Mutable item = get(id);
        if (item.phase == Phase.INSTALLING) item.phase = Phase.ACTIVE;
    }

    /**
     * Any phase becomes FAILED; record() logs only when the error text changed.
     */
    static synchronized void failed(String id, Throwable error) {
        Mutable item = get(id);
        item.phase = Phase.FAILED;
        record(item, error);
    }

    /**
     * Unlike the Target overload, this applies in any phase and does not check whether the record
     * is current.
     */
    static synchronized void error(String id, Throwable error) {
        Mutable item = get(id);
        item.callbackError = record(item, error);
    }

    static synchronized void error(Target target, Throwable error) {
        // Ignored for stale targets; clearing steady makes the next successful completed() take
        // the locked path and reset callbackError.
        if (current(target)) {
            target.steady = false;
            target.callbackError = record(get(target.id), error);
        }
    }

    // 回调持续成功时直接返回，不再加锁更新状态。
    static void completed(Target target, Throwable error) {
        // Example: the first success finds steady false, locks, sets completed, clears
        // callbackError and sets steady, so later successes return here at once. After a failure
        // steady is false again, so the next success clears the error.
        if (error == null && target.steady) return;
        synchronized (HookStatus.class) {
            // Rechecked under the lock, because the record may have been replaced or ended since
            // the caller obtained this Target.
            if (!current(target)) return;
            target.completed = true;
            target.callbackError = error == null ? "" : describe(error);
            target.steady = error == null;
        }
    }

    /**
     * Target does not override equals, so contains() matches by identity and holds only for
     * Targets added to the record now in the map.
     */
    private static boolean current(Target target) {
        Mutable item = get(target.id);
        return (item.phase == Phase.ACTIVE || item.phase == Phase.INSTALLING)
            && item.targets.contains(target);
    }

    /**
     * Repeated identical errors are logged once but still overwrite item.error; the text is
     * returned so callers can also store it on a Target or record field.
     */
    private static String record(Mutable item, Throwable error) {
        String text = describe(error);
        if (!text.equals(item.error)) {
            HookInstaller.log("HOOK_ERROR id=" + item.id + "\n" + text);
        }
        item.error = text;
        return text;
    }

    // 只保留本模块的栈帧，文本超过 1000 字符后停止追加。
    private static String describe(Throwable error) {
        StringBuilder text = new StringBuilder(error.getClass().getName());
        Throwable cause = error.getCause();
        // The self check skips the cause line for a Throwable that reports itself as its own
        // cause.
        if (cause != null && cause != error) {
            text.append("\n原因类型：").append(cause.getClass().getName());
        }
        for (StackTraceElement frame : error.getStackTrace()) {
            if (!frame.getClassName().startsWith("io.github.torvetia")) continue;
            text.append("\n").append(frame);
            // The length is checked after appending, so the text can exceed 1000 characters by one
            // frame.
            if (text.length() > 1000) break;
        }
        return text.toString();
    }

    /**
     * Probes are gathered under the lock, run without it so a slow probe does not block other
     * status calls, and then stored one by one under the lock.
     */
    static void check() {
        Map<Target, Check> checks = new LinkedHashMap<>();
        synchronized (HookStatus.class) {
            for (Mutable item : entries.values()) {
                if (item.phase != Phase.ACTIVE) continue;
                for (Target target : item.targets) {
                    // Targets with no probe never become checked, so their ACTIVE entry stays
                    // pending check.
                    if (target.check != null) checks.put(target, target.check);
                }
            }
        }
        for (Map.Entry<Target, Check> item : checks.entrySet()) {
            String checkError = "";
            try {
                item.getValue().run();
            } catch (Throwable error) {
                checkError = describe(error);
            }
            synchronized (HookStatus.class) {
                Target target = item.getKey();
                // The record may have been replaced or ended while the probes ran; results for
                // stale targets are dropped.
                if (!current(target)) continue;
                // Only new, non-empty failures are logged; a success stores an empty string, which
                // clears an earlier check error.
                if (!checkError.isEmpty() && !checkError.equals(target.checkError)) {
                    HookInstaller.log("HOOK_CHECK_FAILED id=" + target.id + "\n" + checkError);
                }
                target.checked = true;
                target.checkError = checkError;
            }
        }
    }

    /**
     * Applies from any phase; the record's targets then fail current(), so later callbacks and
     * check results are ignored.
     */
    static synchronized void removed(String id) {
        get(id).phase = Phase.REMOVED;
    }

    static synchronized void unavailable(String group, Throwable error, boolean active) {
        for (Mutable item : entries.values()) {
            if (!item.group.equals(group)) continue;
            // With active set, ACTIVE entries in the group become ROLLED_BACK; WAITING entries
            // become BLOCKED whether or not active is set, and other phases are left alone.
            if (active && item.phase == Phase.ACTIVE) {
                item.phase = Phase.ROLLED_BACK;
                record(item, error);
            } else if (item.phase == Phase.WAITING) {
                item.phase = Phase.BLOCKED;
                record(item, error);
            }
        }
    }

    private static String state(Mutable item) {
        switch (item.phase) {
            case WAITING:
                return "等待初始化";
            case INSTALLING:
                return "正在初始化";
            case FAILED:
                return "入口不可用";
            case REMOVED:
                return "已结束（初始化完成）";
            case ROLLED_BACK:
                return "已回滚";
            case BLOCKED:
                return "不可用（前置失败）";
            case ACTIVE:
                // Example: with two targets both checked and error-free, where only one has
                // completed, the result is partially verified.
                if (item.targets.stream().anyMatch(target -> !target.checkError.isEmpty()))
                    return "入口检查失败";
                if (hasCallbackError(item)) return "回调异常";
                if (item.targets.isEmpty()
                    || item.targets.stream().anyMatch(target -> !target.checked)) {
                    return "待检查";
                }
                if (item.targets.stream().allMatch(target -> target.completed)) return "回调正常";
                if (item.targets.stream().anyMatch(target -> target.completed)) {
                    return "入口可用 · 部分重载待验证";
                }
                return "入口可用 · 待触发验证";
            default:
                // Every Phase constant has a case above, so this is reached only if a new phase is
                // added without one.
                throw new IllegalStateException(item.phase.name());
        }
    }

    private static Health health(Mutable item) {
        switch (item.phase) {
            case WAITING:
            case INSTALLING:
                return Health.PENDING;
            case REMOVED:
                return Health.DONE;
            case ACTIVE:
                // OK needs at least one target, with every target checked and completed and no
                // check or callback error.
                if (item.targets.stream().anyMatch(target -> !target.checkError.isEmpty())
                    || hasCallbackError(item)) {
                    return Health.ERROR;
                }
                if (item.targets.isEmpty()
                    || item.targets.stream().anyMatch(target -> !target.checked || !target.completed)) {
                    return Health.PENDING;
                }
                return Health.OK;
            default:
                return Health.ERROR;
        }
    }

    private static boolean hasCallbackError(Mutable item) {
        if (!item.callbackError.isEmpty()) return true;
        for (Target target : item.targets) {
            if (!target.callbackError.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Fresh snapshots in definition order; later changes do not affect the returned Entries.
     */
    static synchronized List<Entry> all() {
        List<Entry> result = new ArrayList<>(entries.size());
        for (Mutable item : entries.values()) result.add(new Entry(item));
        return result;
    }

    static synchronized Entry entry(String id) { return new Entry(get(id)); }

    /**
     * Precedence across entries: any error, then any WAITING or INSTALLING, then any ACTIVE entry
     * unchecked or without targets, then any ACTIVE target not yet completed. If none apply, the
     * result says callbacks are normal when some entry is ACTIVE and that nothing is running
     * otherwise. REMOVED entries never trigger a line, so a set with only REMOVED entries reports
     * that nothing is running.
     */
    static synchronized String summary() {
        if (entries.values().stream().anyMatch(item -> item.phase == Phase.FAILED
            || item.phase == Phase.ROLLED_BACK
            || item.phase == Phase.BLOCKED
            || (item.phase == Phase.ACTIVE && (hasCallbackError(item)
                || item.targets.stream().anyMatch(target -> !target.checkError.isEmpty()))))) {
            return "存在异常 · 查看各入口状态";
        }
        if (entries.values().stream().anyMatch(item -> item.phase == Phase.WAITING
            || item.phase == Phase.INSTALLING)) {
            return "部分入口等待初始化";
        }
        if (entries.values().stream().anyMatch(item -> item.phase == Phase.ACTIVE
            && (item.targets.isEmpty()
                || item.targets.stream().anyMatch(target -> !target.checked)))) {
            return "入口状态待检查";
        }
        if (entries.values().stream().anyMatch(item -> item.phase == Phase.ACTIVE
            && item.targets.stream().anyMatch(target -> !target.completed))) {
            return "部分入口待触发验证";
        }
        return entries.values().stream().anyMatch(item -> item.phase == Phase.ACTIVE)
            ? "回调正常" : "当前无运行中的入口";
    }

    private static Mutable get(String id) {
        Mutable item = entries.get(id);
        // Every valid id is defined in the static initializer, so an unknown id here means the
        // caller passed a wrong id.
        if (item == null) throw new IllegalArgumentException("Unknown hook: " + id);
        return item;
    }
}
