package io.github.torvetia;

import android.content.pm.ApplicationInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bridge to the native layer that lets a new out-of-process frame inherit the scripts of its
 * root target before it runs. Each root is published under its secret (updateRoot, removeRoot);
 * when the native layer registers a root's scripts on a new child target, the child's session
 * takes their registration ids exactly once (takeInherited).
 *
 * The native layer hooks Chrome's own C++ and is a host not had here: activation reports it
 * inactive with its reason, and callers take their plain DevTools path ("降级/未激活").
 */
final class NativeDevToolsBridge {
    /** A script published to a root: its announce name, its source and the world it runs in. */
    record ScriptSpec(String name, String source, String worldName) {
    }

    private record Root(List<ScriptSpec> scripts, int flags) {
    }

    private record Inherited(String secret, Map<String, String> ids) {
    }

    private static final Map<String, Root> roots = new HashMap<>();
    private static final Map<String, Inherited> pending = new LinkedHashMap<>();
    private static volatile ModuleLog log;
    private static volatile boolean preparing;
    private static volatile boolean active;
    private static volatile String status = "未准备";

    private NativeDevToolsBridge() {
    }

    static void attachLog(ModuleLog moduleLog) {
        log = moduleLog;
    }

    /**
     * Activates the native layer shipped in the module's APK for this Chrome process. That layer
     * is not had here, so the bridge stays inactive and says why.
     */
    static synchronized void prepareAndActivate(ApplicationInfo module) {
        preparing = true;
        try {
            active = false;
            status = "未激活：原生继承层需要 Chrome 原生代码（模块 "
                    + (module == null ? "未知" : module.packageName) + "）";
            ModuleLog current = log;
            if (current != null) current.nativeEvent(ModuleLog.Level.INFO, "原生桥接未激活", "降级", status);
        } finally {
            preparing = false;
        }
    }

    static boolean isPreparing() {
        return preparing;
    }

    static boolean isActive() {
        return active;
    }

    static String status() {
        return status;
    }

    /** Drops every root and pending inheritance, as a hot reload unloads the module. */
    static synchronized void uninstallOnUiThread() {
        roots.clear();
        pending.clear();
        active = false;
        status = "已卸载";
    }

    static void updateRoot(String secret, List<ScriptSpec> scripts) {
        updateRoot(secret, scripts, 0);
    }

    /** Publishes (or replaces) the scripts that new children of the root under secret inherit. */
    static synchronized void updateRoot(String secret, List<ScriptSpec> scripts, int flags) {
        roots.put(secret, new Root(List.copyOf(scripts), flags));
    }

    /** Removes the root and every inheritance of it that no child has taken yet. */
    static synchronized void removeRoot(String secret) {
        roots.remove(secret);
        pending.values().removeIf(inherited -> inherited.secret.equals(secret));
    }

    /** The registration ids the child of session inherited, once; null when it inherited none. */
    static synchronized Map<String, String> takeInherited(String session) {
        Inherited inherited = pending.remove(session);
        return inherited == null ? null : inherited.ids;
    }
}
