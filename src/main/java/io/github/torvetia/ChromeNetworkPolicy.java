/*
 * Applies two Chrome network preferences, the WebRTC IP handling policy and whether QUIC is
 * allowed, through a swappable Backend that reaches the host's profile and pref service by named
 * bindings, and keeps per-policy state for status text. installAndSync records the store and log,
 * marks a policy UNAVAILABLE when its bindings are missing, and hooks
 * ProfileManager.onProfileAdded while the profile is not ready, so that a later profile addition
 * reruns sync. sync moves to the main looper and calls applyOnUiThread, which resolves profile and
 * prefs, leaves policies PENDING while waiting, then runs applyWebRtc and applyQuic. Those write
 * or clear the pref and read it back before setting state, applied flag and detail. All of this
 * state lives in static volatile fields shared across these paths; reset and installBackendForTest
 * restore the defaults.
 */
package io.github.torvetia;

import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class ChromeNetworkPolicy {
    /**
     * PREPARING lasts until the first apply. PENDING means the profile or regular profile is not
     * ready yet. ACTIVE means the last apply succeeded, whether the policy is switched on or off.
     * UNAVAILABLE covers missing bindings, null prefs, a read-back mismatch or any thrown error.
     */
    enum State {
        PREPARING,
        PENDING,
        ACTIVE,
        UNAVAILABLE
    }

    /**
     * Seam over every host call the policies make; the default delegates to ChromeHostResolver,
     * and installBackendForTest swaps it. The missing* methods return the names of required
     * bindings that cannot be resolved, and an empty list means the policy can be applied.
     */
    interface Backend {
        List<String> missingWebRtcBindings();

        List<String> missingQuicBindings();

        boolean isProfileInitialized();

        Object regularProfile();

        Object userPrefs(Object profile);

        String getString(Object prefs, String name);

        void setString(Object prefs, String name, String value);

        boolean getBoolean(Object prefs, String name);

        void setBoolean(Object prefs, String name, boolean value);

        void clearPref(Object prefs, String name);
    }

    private static final String PROFILE_CLASS = "org.chromium.chrome.browser.profiles.Profile";
    private static final String PROFILE_MANAGER_CLASS =
            "org.chromium.chrome.browser.profiles.ProfileManager";
    static final String ENABLED_NOTICE_TOAST =
            "已写入 Chrome 原生配置，停用或卸载模块前请先关闭此开关";
    static final String WEBRTC_PREF_KEY = "webrtc.ip_handling_policy";
    static final String WEBRTC_DISABLE_NON_PROXIED_UDP = "disable_non_proxied_udp";
    static final String QUIC_PREF_KEY = "net.quic_allowed";
    /**
     * Every binding the WebRTC path needs, checked by missing(); a single absent name makes WebRTC
     * UNAVAILABLE. QUIC_BINDINGS shares the profile and clear bindings and differs only in using
     * boolean rather than string get and set.
     */
    private static final String[] WEBRTC_BINDINGS = {
            "profile_manager_regular",
            "profile_manager_initialized",
            "user_prefs_get",
            "pref_service_get_string",
            "pref_service_set_string",
            "pref_service_clear"
    };
    private static final String[] QUIC_BINDINGS = {
            "profile_manager_regular",
            "profile_manager_initialized",
            "user_prefs_get",
            "pref_service_get_boolean",
            "pref_service_set_boolean",
            "pref_service_clear"
    };
    private ChromeNetworkPolicy() {
    }

    static State webRtcState() {
        return webRtcState;
    }

    static State quicState() {
        return quicState;
    }

    static boolean quicDisabledInSession() {
        return quicDisabledInSession;
    }

    /**
     * Builds one line of the form "WebRTC=…；QUIC=…". For QUIC in ACTIVE but not applied,
     * quicDisabledInSession selects the restored-default text that says a restart is needed.
     * UNAVAILABLE appends the detail in brackets only when it is non-empty. The default branches
     * cannot be reached with the four current constants.
     */
    static String runtimeStatus() {
        String webRtc;
        switch (webRtcState) {
            case PREPARING:
                webRtc = "初始化中";
                break;
            case PENDING:
                webRtc = "等待配置文件就绪";
                break;
            case ACTIVE:
                webRtc = webRtcApplied
                        ? "已生效（disable_non_proxied_udp）"
                        : "可用（未开启）";
                break;
            case UNAVAILABLE:
                webRtc = "不可用" + (webRtcDetail.isEmpty()
                        ? ""
                        : "（" + webRtcDetail + "）");
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        String quic;
        switch (quicState) {
            case PREPARING:
                quic = "初始化中";
                break;
            case PENDING:
                quic = "等待配置文件就绪";
                break;
            case ACTIVE:
                quic = quicApplied
                        ? "已禁用（net.quic_allowed=false）"
                        : quicDisabledInSession
                        ? "已恢复默认（重启后生效）"
                        : "可用（未开启）";
                break;
            case UNAVAILABLE:
                quic = "不可用" + (quicDetail.isEmpty()
                        ? ""
                        : "（" + quicDetail + "）");
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return "WebRTC=" + webRtc + "；QUIC=" + quic;
    }

    /**
     * featureOn is the user's switch. When it is off, only UNAVAILABLE changes the text. When it
     * is on, PREPARING and PENDING share one message, and the waiting and ACTIVE messages remind
     * the user to turn the switch off before disabling the module, since the value stays written
     * in Chrome's prefs.
     */
    static String webRtcSummary(boolean featureOn) {
        if (!featureOn) {
            return webRtcState == State.UNAVAILABLE
                    ? "当前 Chrome 版本原生 WebRTC 策略不可用"
                    + (webRtcDetail.isEmpty() ? "" : "（" + webRtcDetail + "）")
                    : "阻止非代理 UDP 泄露真实 IP（覆盖普通与无痕标签页）";
        }
        switch (webRtcState) {
            case PREPARING:
                return "等待配置就绪 · 停用或卸载模块前请先关闭此开关";
            case PENDING:
                return "等待配置就绪 · 停用或卸载模块前请先关闭此开关";
            case ACTIVE:
                return "已生效 · 停用或卸载模块前请先关闭此开关";
            case UNAVAILABLE:
                return "原生策略不可用" + (webRtcDetail.isEmpty() ? "" : "：" + webRtcDetail);
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Mirrors webRtcSummary, except that with the switch off it also shows the restart hint once
     * QUIC was disabled earlier in this session.
     */
    static String quicSummary(boolean featureOn) {
        if (!featureOn) {
            return quicState == State.UNAVAILABLE
                    ? "当前 Chrome 版本原生 QUIC 策略不可用"
                    + (quicDetail.isEmpty() ? "" : "（" + quicDetail + "）")
                    : quicDisabledInSession
                    ? "已恢复默认 · 重启 Chrome 后重新启用 QUIC"
                    : "禁用 HTTP/3 (QUIC)，强制使用 TCP 连接";
        }
        switch (quicState) {
            case PREPARING:
                return "等待配置就绪 · 停用或卸载模块前请先关闭此开关";
            case PENDING:
                return "等待配置就绪 · 停用或卸载模块前请先关闭此开关";
            case ACTIVE:
                return "已生效 · 停用或卸载模块前请先关闭此开关";
            case UNAVAILABLE:
                return "原生策略不可用" + (quicDetail.isEmpty() ? "" : "：" + quicDetail);
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Binds the store for the profile hook callback and the log for warn. Each policy is checked
     * on its own: only one whose binding list is non-empty becomes UNAVAILABLE here, and the other
     * stays PREPARING until sync runs.
     */
    static void installAndSync(
            ClassLoader hostLoader,
            ScriptStore store,
            ModuleLog log
    ) {
        boundStore = store;
        boundLog = log;
        List<String> missingWebRtc = backend.missingWebRtcBindings();
        List<String> missingQuic = backend.missingQuicBindings();
        if (!missingWebRtc.isEmpty()) {
            webRtcState = State.UNAVAILABLE;
            webRtcApplied = false;
            webRtcDetail = "缺少原生配置绑定：" + String.join(", ", missingWebRtc);
            HookInstaller.log("WEBRTC_POLICY mode=unavailable missing=" + missingWebRtc);
        }
        if (!missingQuic.isEmpty()) {
            quicState = State.UNAVAILABLE;
            quicApplied = false;
            quicDetail = "缺少原生配置绑定：" + String.join(", ", missingQuic);
            HookInstaller.log("QUIC_POLICY mode=unavailable missing=" + missingQuic);
        }
        // With both policies unavailable there is nothing to retry, and with the profile already
        // initialized sync below can apply at once; only otherwise is the observer installed so a
        // later profile addition triggers sync.
        if (!missingWebRtc.isEmpty() && !missingQuic.isEmpty()) {
            HookStatus.removed("webrtc_profile");
        } else {
            if (profileInitialized()) {
                HookStatus.removed("webrtc_profile");
            } else {
                installProfileObserver(hostLoader);
            }
        }
        // Runs in every case; if the profile is not ready yet, supported policies end up PENDING.
        sync(store);
    }

    /** A throwing initialization check counts as "not initialized". */
    private static boolean profileInitialized() {
        try {
            return backend.isProfileInitialized();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Loads Profile and ProfileManager from the host loader without running their static
     * initializers, then hooks onProfileAdded(Profile). Any failure, such as a missing class or
     * method or a hook error, is logged by exception class name and the status is marked removed.
     * Policies then stay PENDING until some other caller runs sync, for example syncIfPending.
     */
    private static void installProfileObserver(ClassLoader hostLoader) {
        try {
            Class<?> profileClass = Class.forName(
                    PROFILE_CLASS,
                    false,
                    hostLoader
            );
            Class<?> profileManagerClass = Class.forName(
                    PROFILE_MANAGER_CLASS,
                    false,
                    hostLoader
            );
            Method hook = profileManagerClass.getDeclaredMethod(
                    "onProfileAdded",
                    profileClass
            );
            profileHook = HookInstaller.method(
                    hook,
                    new HookInstaller.Callback("webrtc_profile") {
                        @Override
                        protected void afterCall(HookInstaller.Call call) {
                            // Syncs only when the hooked call returned normally. boundStore is
                            // read at callback time, so the latest store handed to sync is used;
                            // after reset it is null and the callback does nothing.
                            if (!call.hasThrowable()) {
                                ScriptStore store = boundStore;
                                if (store != null) {
                                    sync(store);
                                }
                            }
                        }
                    }
            );
        } catch (Throwable error) {
            HookStatus.removed("webrtc_profile");
            HookInstaller.log("WEBRTC_PROFILE_HOOK_SKIPPED type=" +
                    error.getClass().getName());
        }
    }

    /**
     * A null store is ignored. The store's flags are read when the apply actually runs, so for a
     * posted task they reflect the store at run time, not at post time.
     */
    static void sync(ScriptStore store) {
        if (store == null) {
            return;
        }
        boundStore = store;
        Looper mainLooper = Looper.getMainLooper();
        // When there is no main looper, or the caller is already on it, the apply runs
        // synchronously.
        if (mainLooper == null || Looper.myLooper() == mainLooper) {
            applyOnUiThread(store.webRtcBlocked(), store.quicDisabled());
            return;
        }
        new Handler(mainLooper).post(() ->
                applyOnUiThread(store.webRtcBlocked(), store.quicDisabled()));
    }

    /**
     * Retries only while at least one policy is PENDING; PREPARING, ACTIVE and UNAVAILABLE states
     * do not trigger a sync here.
     */
    static void syncIfPending(ScriptStore store) {
        if ((webRtcState == State.PENDING || quicState == State.PENDING)
                && store != null) {
            sync(store);
        }
    }

    /**
     * Synchronized on the class, so concurrent applies, reset and installBackendForTest do not
     * interleave their state writes. Bindings are checked again on every call, independently of
     * installAndSync.
     */
    static synchronized void applyOnUiThread(
            boolean webRtcBlocked,
            boolean quicDisabled
    ) {
        List<String> missingWebRtc = backend.missingWebRtcBindings();
        List<String> missingQuic = backend.missingQuicBindings();
        if (!missingWebRtc.isEmpty()) {
            webRtcState = State.UNAVAILABLE;
            webRtcApplied = false;
            webRtcDetail = "缺少原生配置绑定：" + String.join(", ", missingWebRtc);
        }
        if (!missingQuic.isEmpty()) {
            quicState = State.UNAVAILABLE;
            quicApplied = false;
            quicDetail = "缺少原生配置绑定：" + String.join(", ", missingQuic);
        }
        // With both policies unusable nothing can be applied, so the observer is removed.
        if (!missingWebRtc.isEmpty() && !missingQuic.isEmpty()) {
            clearProfileHook();
            return;
        }
        final boolean initialized;
        final Object profile;
        final Object prefs;
        // The try covers only the profile and prefs lookup; the apply methods handle their own
        // errors. A policy with missing bindings is skipped in every branch below, so its
        // missing-binding detail is preserved.
        try {
            initialized = profileInitialized();
            // Not ready yet, and profileInitialized also reports false when the check throws. The
            // hook stays installed, so onProfileAdded will retry.
            if (!initialized) {
                if (missingWebRtc.isEmpty()) {
                    webRtcState = State.PENDING;
                    webRtcApplied = false;
                    webRtcDetail = "等待 Chrome 配置文件就绪";
                }
                if (missingQuic.isEmpty()) {
                    quicState = State.PENDING;
                    quicApplied = false;
                    quicDetail = "等待 Chrome 配置文件就绪";
                }
                return;
            }
            // A null regular profile is also treated as waiting, and the hook is kept.
            profile = backend.regularProfile();
            if (profile == null) {
                if (missingWebRtc.isEmpty()) {
                    webRtcState = State.PENDING;
                    webRtcApplied = false;
                    webRtcDetail = "等待常规配置文件";
                }
                if (missingQuic.isEmpty()) {
                    quicState = State.PENDING;
                    quicApplied = false;
                    quicDetail = "等待常规配置文件";
                }
                return;
            }
            prefs = backend.userPrefs(profile);
            // Null prefs is treated as final: the hook is removed, so profile additions no longer
            // retry, although an explicit sync still runs this method again.
            if (prefs == null) {
                if (missingWebRtc.isEmpty()) {
                    webRtcState = State.UNAVAILABLE;
                    webRtcApplied = false;
                    webRtcDetail = "UserPrefs 返回空";
                }
                if (missingQuic.isEmpty()) {
                    quicState = State.UNAVAILABLE;
                    quicApplied = false;
                    quicDetail = "UserPrefs 返回空";
                }
                clearProfileHook();
                warn("network_policy_error",
                        "原生网络策略失败",
                        "NETWORK_POLICY mode=unavailable reason=null_prefs",
                        "UserPrefs 返回空");
                return;
            }
        } catch (Throwable error) {
            String detail = error.getClass().getSimpleName() +
                    (error.getMessage() == null ? "" : "：" + error.getMessage());
            if (missingWebRtc.isEmpty()) {
                webRtcState = State.UNAVAILABLE;
                webRtcApplied = false;
                webRtcDetail = detail;
            }
            if (missingQuic.isEmpty()) {
                quicState = State.UNAVAILABLE;
                quicApplied = false;
                quicDetail = detail;
            }
            clearProfileHook();
            warn("network_policy_error",
                    "原生网络策略异常",
                    "NETWORK_POLICY_FAILED type=" + error.getClass().getName(),
                    detail);
            return;
        }
        // Prefs were found, so the observer is no longer needed; removing it first stops later
        // profile additions from reapplying.
        clearProfileHook();
        if (missingWebRtc.isEmpty()) {
            applyWebRtc(prefs, webRtcBlocked);
        }
        if (missingQuic.isEmpty()) {
            applyQuic(prefs, quicDisabled);
        }
    }

    /**
     * previousState is captured before any writes so the method can tell whether this call is a
     * state transition worth logging.
     */
    private static void applyWebRtc(Object prefs, boolean blocked) {
        State previousState = webRtcState;
        try {
            String current = backend.getString(prefs, WEBRTC_PREF_KEY);
            if (blocked) {
                // The value is written only when it differs, but it is always read back. A
                // mismatch, which the message attributes to a possible managed-policy restriction,
                // becomes UNAVAILABLE with the actual value in the detail, and a null read-back
                // shows as empty.
                boolean changed = !WEBRTC_DISABLE_NON_PROXIED_UDP.equals(current);
                if (changed) {
                    backend.setString(prefs, WEBRTC_PREF_KEY, WEBRTC_DISABLE_NON_PROXIED_UDP);
                }
                String verified = backend.getString(prefs, WEBRTC_PREF_KEY);
                if (!WEBRTC_DISABLE_NON_PROXIED_UDP.equals(verified)) {
                    webRtcState = State.UNAVAILABLE;
                    webRtcApplied = false;
                    webRtcDetail = "配置未生效（可能受托管策略限制，当前值："
                            + (verified == null ? "" : verified) + "）";
                    warn("webrtc_policy_error",
                            "WebRTC 原生策略未生效",
                            "WEBRTC_POLICY mode=unavailable reason=readback_mismatch actual=" + verified,
                            webRtcDetail);
                } else {
                    // Logs only on entering the applied state: a repeated sync while ACTIVE and
                    // applied stays silent, while a move from PENDING logs once.
                    boolean logTransition = previousState != State.ACTIVE || !webRtcApplied;
                    webRtcState = State.ACTIVE;
                    webRtcApplied = true;
                    webRtcDetail = verified;
                    if (logTransition) {
                        HookInstaller.log(
                                "WEBRTC_POLICY mode=native blocked=true value=" + verified
                        );
                    }
                }
            } else {
                // When not blocked, the pref is cleared only if it holds exactly this module's
                // value, and any other value is left untouched. After a clear it is re-read so the
                // log shows the resulting default.
                boolean changed = WEBRTC_DISABLE_NON_PROXIED_UDP.equals(current);
                if (changed) {
                    backend.clearPref(prefs, WEBRTC_PREF_KEY);
                    current = backend.getString(prefs, WEBRTC_PREF_KEY);
                }
                // changed alone makes logTransition true, so the log line fires exactly when a
                // clear was performed.
                boolean logTransition = previousState != State.ACTIVE || webRtcApplied || changed;
                webRtcState = State.ACTIVE;
                webRtcApplied = false;
                webRtcDetail = "";
                if (logTransition && changed) {
                    HookInstaller.log(
                            "WEBRTC_POLICY mode=native blocked=false cleared_to=" +
                                    (current == null ? "" : current)
                    );
                }
            }
        } catch (Throwable error) {
            // Any error during read, write or verify makes WebRTC UNAVAILABLE, with a detail in
            // the same class-name-plus-message form.
            webRtcState = State.UNAVAILABLE;
            webRtcApplied = false;
            webRtcDetail = error.getClass().getSimpleName() +
                    (error.getMessage() != null ? "：" + error.getMessage() : "");
            warn("webrtc_policy_error",
                    "WebRTC 原生策略异常",
                    "WEBRTC_POLICY_FAILED type=" + error.getClass().getName(),
                    webRtcDetail);
        }
    }

    /**
     * Same flow as applyWebRtc but for a boolean pref, where false means QUIC is not allowed.
     */
    private static void applyQuic(Object prefs, boolean disabled) {
        State previousState = quicState;
        try {
            boolean current = backend.getBoolean(prefs, QUIC_PREF_KEY);
            if (disabled) {
                // false is written only when the current value is true; a read-back of true after
                // that write means the change did not stick.
                if (current) {
                    backend.setBoolean(prefs, QUIC_PREF_KEY, false);
                }
                boolean verified = backend.getBoolean(prefs, QUIC_PREF_KEY);
                if (verified) {
                    quicState = State.UNAVAILABLE;
                    quicApplied = false;
                    quicDetail = "配置未生效（可能受托管策略限制）";
                    warn("quic_policy_error",
                            "QUIC 原生策略未生效",
                            "QUIC_POLICY mode=unavailable reason=readback_mismatch actual=true",
                            quicDetail);
                } else {
                    boolean logTransition = previousState != State.ACTIVE || !quicApplied;
                    quicState = State.ACTIVE;
                    quicApplied = true;
                    // Set on success and cleared only by reset, so the status text keeps showing
                    // the restart hint after the switch is turned off.
                    quicDisabledInSession = true;
                    quicDetail = "false";
                    if (logTransition) {
                        HookInstaller.log(
                                "QUIC_POLICY mode=native disabled=true allowed=false"
                        );
                    }
                }
            } else {
                // With the switch off, a current value of false is treated as this module's write
                // and cleared, while true is left alone. cleared_allowed logs the value read after
                // the clear.
                boolean changed = !current;
                if (changed) {
                    backend.clearPref(prefs, QUIC_PREF_KEY);
                    current = backend.getBoolean(prefs, QUIC_PREF_KEY);
                }
                boolean logTransition = previousState != State.ACTIVE || quicApplied || changed;
                quicState = State.ACTIVE;
                quicApplied = false;
                quicDetail = "";
                if (logTransition && changed) {
                    HookInstaller.log(
                            "QUIC_POLICY mode=native disabled=false cleared_allowed=" + current
                    );
                }
            }
        } catch (Throwable error) {
            quicState = State.UNAVAILABLE;
            quicApplied = false;
            quicDetail = error.getClass().getSimpleName() +
                    (error.getMessage() != null ? "：" + error.getMessage() : "");
            warn("quic_policy_error",
                    "QUIC 原生策略异常",
                    "QUIC_POLICY_FAILED type=" + error.getClass().getName(),
                    quicDetail);
        }
    }

    /**
     * The field is nulled before unhooking, so a repeated call cannot unhook twice. Unhook errors
     * are swallowed, and the status is marked removed only when a hook existed.
     */
    private static void clearProfileHook() {
        XposedInterface.HookHandle handle = profileHook;
        profileHook = null;
        if (handle != null) {
            try {
                handle.unhook();
            } catch (Throwable ignored) {
            }
            HookStatus.removed("webrtc_profile");
        }
    }

    /**
     * hookLine always goes to the HookInstaller log. The folded warning, with category, title, a
     * fixed unavailable label and the detail, reaches ModuleLog only after installAndSync has
     * bound a log.
     */
    private static void warn(
            String category,
            String cardTitle,
            String hookLine,
            String detail
    ) {
        HookInstaller.log(hookLine);
        ModuleLog log = boundLog;
        if (log != null) {
            log.foldedWarn(ModuleLog.Source.MODULE,
                    category,
                    cardTitle,
                    "不可用",
                    detail);
        }
    }

    /**
     * profileHook is set by installProfileObserver and cleared by clearProfileHook and reset.
     * boundStore holds the last store given to installAndSync or sync, and the hook callback reads
     * it.
     */
    private static volatile XposedInterface.HookHandle profileHook;
    private static volatile ScriptStore boundStore;
    private static volatile ModuleLog boundLog;
    /**
     * Each method resolves a named binding through ChromeHostResolver: get for the initialized
     * flag and call for everything else. Profile lookups pass null as the second argument, while
     * pref operations pass prefs.
     */
    private static final Backend DEFAULT_BACKEND = new Backend() {
        @Override
        public List<String> missingWebRtcBindings() {
            return missing(WEBRTC_BINDINGS);
        }

        @Override
        public List<String> missingQuicBindings() {
            return missing(QUIC_BINDINGS);
        }

        @Override
        public boolean isProfileInitialized() {
            // Any result other than Boolean.TRUE, including null, counts as not initialized.
            return Boolean.TRUE.equals(
                    ChromeHostResolver.get("profile_manager_initialized", null)
            );
        }

        @Override
        public Object regularProfile() {
            return ChromeHostResolver.call("profile_manager_regular", null);
        }

        @Override
        public Object userPrefs(Object profile) {
            return ChromeHostResolver.call("user_prefs_get", null, profile);
        }

        @Override
        public String getString(Object prefs, String key) {
            // A non-String result throws ClassCastException, which the caller's catch in
            // applyWebRtc turns into UNAVAILABLE.
            return (String) ChromeHostResolver.call(
                    "pref_service_get_string",
                    prefs,
                    key
            );
        }

        @Override
        public void setString(Object prefs, String key, String value) {
            ChromeHostResolver.call("pref_service_set_string", prefs, key, value);
        }

        @Override
        public boolean getBoolean(Object prefs, String key) {
            // A null or non-Boolean result reads as false, which applyQuic treats as QUIC already
            // disallowed.
            return Boolean.TRUE.equals(
                    ChromeHostResolver.call("pref_service_get_boolean", prefs, key)
            );
        }

        @Override
        public void setBoolean(Object prefs, String key, boolean value) {
            ChromeHostResolver.call("pref_service_set_boolean", prefs, key, value);
        }

        @Override
        public void clearPref(Object prefs, String key) {
            ChromeHostResolver.call("pref_service_clear", prefs, key);
        }
    };
    private static volatile Backend backend = DEFAULT_BACKEND;
    private static volatile State webRtcState = State.PREPARING;
    /**
     * The applied flags are true only while ACTIVE with the pref verified. The detail fields hold
     * the verified value, a wait reason or an error text, and are empty when the policy is
     * switched off.
     */
    private static volatile boolean webRtcApplied;
    private static volatile String webRtcDetail = "";
    private static volatile State quicState = State.PREPARING;
    private static volatile boolean quicApplied;
    private static volatile boolean quicDisabledInSession;

    private static volatile String quicDetail = "";

    /**
     * Keeps the order of the names array, and those names appear as-is in the UNAVAILABLE detail
     * text.
     */
    private static List<String> missing(String[] names) {
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            if (!ChromeHostResolver.has(name)) {
                missing.add(name);
            }
        }
        return missing;
    }

    /**
     * Returns every field to its initial value, including the backend and the session-wide QUIC
     * flag, and drops the bound store and log so callbacks and warnings stop using them.
     */
    static synchronized void reset() {
        profileHook = null;
        boundStore = null;
        boundLog = null;
        backend = DEFAULT_BACKEND;
        webRtcState = State.PREPARING;
        webRtcApplied = false;
        webRtcDetail = "";
        quicState = State.PREPARING;
        quicApplied = false;
        quicDisabledInSession = false;
        quicDetail = "";
    }

    /**
     * Resets first so a test starts from PREPARING; passing null restores the default backend.
     */
    static synchronized void installBackendForTest(Backend testBackend) {
        reset();
        backend = testBackend == null ? DEFAULT_BACKEND : testBackend;
    }
}
