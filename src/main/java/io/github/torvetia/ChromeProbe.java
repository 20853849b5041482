/*
 * Sets up the module inside the Chrome process and keeps it running across hot reloads. When the
 * Chrome package is ready, a hook on Application.attach fires once and builds the script store,
 * userscript engine, ad blocker and self-test. The web-contents observer class is then found
 * either directly or by watching ClassLoader.loadClass for it. install hooks that class's
 * document, page and navigation callbacks and adds the UI hooks, then replays queued work once
 * ChromeHostResolver is ready. A hot reload saves the application, observer class and observed
 * tabs, tears everything down, and the new instance rebuilds from that saved state without waiting
 * for attach.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.torvetia.HookInstaller.Call;
import io.github.torvetia.HookInstaller.Callback;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChromeProbe extends XposedModule {
    private static final String OBSERVER =
            "org.chromium.content.browser.webcontents.WebContentsObserverProxy";
    private static final String TAG = "Torvetia";
    private static final int ACTIVE = 1;

    /**
     * Set by the first install call so the observer hooks are tried at most once; the loader hooks
     * also check it to stop early.
     */
    private final AtomicBoolean hookAttempted = new AtomicBoolean();
    /**
     * Counts document callbacks so that only the first ten are logged.
     */
    private final AtomicInteger events = new AtomicInteger();
    /**
     * Handles of the loadClass hooks; every path through install unhooks and clears them.
     */
    private final List<HookHandle> loaderHooks = new CopyOnWriteArrayList<>();
    /**
     * Tracks which engine currently serves each web contents, so that switching engines releases
     * the old one; weak keys let discarded contents drop out.
     */
    private final Map<Object, ScriptEngine> engines = new WeakHashMap<>();
    private final ModuleLog moduleLog = new ModuleLog();
    private ScriptStore store;
    private ScriptEngine userscripts;
    private AdBlockService adblock;
    private ScriptSelfTest selfTest;
    private NativeScriptUi ui;
    private Application.ActivityLifecycleCallbacks lifecycle;
    private StartupScriptNavigation startupNavigation;
    private Application application;
    private Class<?> observerType;
    /**
     * Tabs observed before a hot reload, replayed to the ad blocker and userscripts once the host
     * resolves, then emptied.
     */
    private Object[] reloadTabs = new Object[0];
    /**
     * Only chooses which completion message the resolver callback logs.
     */
    private boolean reloadingHost;
    /**
     * Documents that loaded before the resolver was ready, keyed by observer; the page is held
     * weakly so a queued entry does not keep it alive.
     */
    private final WeakHashMap<Object, PendingDocument> pendingDocuments = new WeakHashMap<>();
    /**
     * Holds the attach hook so that the first matching attach can remove it.
     */
    private volatile HookHandle attachHook;
    private boolean targetProcess;
    /**
     * These two flags make package setup and host setup run once; onHotReloaded sets both so the
     * reloaded instance skips them.
     */
    private final AtomicBoolean packageReady = new AtomicBoolean();
    private final AtomicBoolean attached = new AtomicBoolean();

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        initializeProcess(param.getProcessName(), false);
    }

    private void initializeProcess(String processName, boolean reloaded) {
        // Every later lifecycle callback checks this flag, so other processes return before any
        // hook is placed.
        targetProcess = "com.android.chrome".equals(processName);
        if (!targetProcess) {
            return;
        }
        HookInstaller.initialize(this);
        HookStatus.runtime(
                getFrameworkName(),
                getFrameworkVersion(),
                getApiVersion(),
                "0.4.105",
                149L,
                processName,
                android.os.Process.myPid(),
                reloaded);
        log("MODULE_LOAD pid=" + android.os.Process.myPid() + " api=" + getApiVersion()
                + " module=0.4.105 code=149"
                + " reload=" + reloaded);
    }

    @Override
    public void onPackageReady(PackageReadyParam param) {
        if (!targetProcess || !param.isFirstPackage()
                || !"com.android.chrome".equals(param.getPackageName())) {
            return;
        }
        // Only the first qualifying call installs the attach hook.
        if (!packageReady.compareAndSet(false, true)) {
            return;
        }
        Callback callback = new Callback("attach") {
            @Override
            protected void afterCall(Call call) {
                if (call.hasThrowable()) {
                    return;
                }
                try {
                    Context context = (Context) call.args[0];
                    // Attach can fire for other contexts; the compareAndSet lets exactly one
                    // successful Chrome attach start the host.
                    if (!"com.android.chrome".equals(context.getPackageName())
                            || !attached.compareAndSet(false, true)) {
                        return;
                    }
                    // The field is cleared before unhooking so later callbacks see null and never
                    // unhook twice.
                    HookHandle current = attachHook;
                    attachHook = null;
                    if (current != null) {
                        try {
                            current.unhook();
                        } catch (Throwable ignored) {
                        }
                    }
                    HookStatus.removed("attach");
                    // A null observer class marks a cold start: startup navigation is watched and
                    // the loader is searched for the observer.
                    initializeHost((Application) call.thisObject, null);
                } catch (Throwable error) {
                    error("ATTACH", error);
                }
            }
        };
        attachHook = HookInstaller.find(
                Application.class, "attach", Context.class, callback);
    }

    /**
     * A non-null existingObserver means a hot reload, where the saved class is installed directly
     * and the loader hooks are skipped.
     */
    private void initializeHost(Application app, Class<?> existingObserver) throws Exception {
        application = app;
        // The log store is attached first so that failures in the steps below are recorded.
        moduleLog.attach(new ModuleLogStore(app), failure -> error("MODULE_LOG_STORE", failure));
        NativeDevToolsBridge.attachLog(moduleLog);
        logVersion(app);
        store = new ScriptStore(app);
        userscripts = new ScriptEngine(app, store, moduleLog);
        NativeDevToolsBridge.prepareAndActivate(getModuleApplicationInfo());
        if (existingObserver == null) {
            startupNavigation = new StartupScriptNavigation(store, userscripts);
            try {
                // A failure here is only logged; host setup carries on without startup navigation.
                startupNavigation.watchLaunch();
            } catch (RuntimeException error) {
                error("STARTUP_INTENT", error);
            }
        }
        adblock = new AdBlockService(app, store, moduleLog);
        selfTest = new ScriptSelfTest(app);
        if (existingObserver != null) {
            install(existingObserver);
            return;
        }
        // Loader hooks go in before the direct lookup, so a load during or after the lookup is
        // still caught; hookAttempted makes a second install a no-op.
        watchClassLoading();
        Class<?> observer = HostReflection.findClassIfExists(OBSERVER, app.getClassLoader());
        if (observer != null) {
            install(observer);
        }
    }

    @Override
    public boolean onHotReloading(HotReloadingParam parameters) {
        // Other processes hold nothing, so they always allow the reload.
        if (!targetProcess) {
            return true;
        }
        // Returning false keeps this instance running, and the user is told that a restart is
        // needed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            HookStatus.reloadDeferred();
            moduleLog.foldedWarn(
                    ModuleLog.Source.MODULE, "hot_reload_deferred",
                    "热重载已推迟", "待重启",
                    "原因：回调发生在主线程，请重启 Chrome 生效");
            log("HOT_RELOAD_DEFERRED reason=main_thread");
            return false;
        }
        // The busy check and the teardown run as one step on the main thread under the same lock
        // as install, so install cannot run between them.
        boolean released = onMain(() -> {
            synchronized (ChromeProbe.this) {
                // A null observerType means install has not run yet, so there is no state to hand
                // over.
                if (observerType == null || ChromeHostResolver.preparing()
                        || NativeDevToolsBridge.isPreparing()
                        || startupNavigation != null && startupNavigation.pending()
                        || selfTest.busyForReload()
                        || adblock.preparing() || adblock.selfTest.busy()
                        || ui != null && ui.busyForReload()) {
                    HookStatus.reloadDeferred();
                    moduleLog.foldedWarn(
                            ModuleLog.Source.MODULE, "hot_reload_deferred",
                            "热重载已推迟", "待重启",
                            "原因：模块正忙或停留在设置页，请重启 Chrome 生效");
                    log("HOT_RELOAD_DEFERRED reason=initializing_or_busy");
                    return false;
                }
                // onHotReloaded reads this state by position: 0 is the application, 1 is the
                // observer class and 2 is the tab array.
                parameters.setSavedInstanceState(new Object[]{
                        application,
                        observerType,
                        adblock.observedTabs().toArray()
                });
                NativeDevToolsBridge.uninstallOnUiThread();
                ChromeNetworkPolicy.reset();
                HookInstaller.retire();
                if (lifecycle != null) {
                    application.unregisterActivityLifecycleCallbacks(lifecycle);
                }
                if (ui != null) {
                    ui.close();
                }
                selfTest.close();
                adblock.close();
                userscripts.close();
                engines.clear();
                return true;
            }
        });
        // Only after a successful teardown are the workers awaited and the network and deadline
        // resources released, off the main thread.
        if (released) {
            ReloadWorkers.awaitStopped();
            ScriptNetwork.releaseConnections();
            ScriptDevTools.stopDeadlines();
            // Waits until the main looper has run everything posted before this point.
            onMain(() -> true);
            // The log is closed last so that every step above can still write to it.
            moduleLog.close();
        }
        return released;
    }

    @Override
    public void onHotReloaded(HotReloadedParam parameters) {
        // For a non-Chrome process the flag is cleared so that later callbacks in this instance do
        // nothing.
        if (!"com.android.chrome".equals(parameters.getProcessName())) {
            targetProcess = false;
            return;
        }
        onMain(() -> {
            for (HookHandle hook : parameters.getOldHookHandles()) {
                hook.unhook();
            }
            initializeProcess(parameters.getProcessName(), true);
            Object[] state = (Object[]) parameters.getSavedInstanceState();
            // Marking both flags ready stops any later package-ready or attach callback from
            // building a second host.
            packageReady.set(true);
            attached.set(true);
            // This must be set before initializeHost, because install's resolver callback replays
            // these tabs.
            reloadTabs = (Object[]) state[2];
            reloadingHost = true;
            initializeHost((Application) state[0], (Class<?>) state[1]);
            // These hooks are not installed on the reload path, so their status entries are
            // cleared.
            HookStatus.removed("attach");
            HookStatus.removed("loader");
            HookStatus.removed("startup_view");
            HookStatus.removed("startup_tab_load");
            log("HOT_RELOAD_RESOLVING module=0.4.105");
            return true;
        });
    }

    /**
     * Runs action on the main looper and blocks until it finishes. On the main thread it runs
     * inline, so a caller there never waits on itself. Interrupts during the wait are held back
     * and re-raised afterwards, so the result is still returned. A failure in action is rethrown
     * as IllegalStateException with the original cause, and a stopped looper throws at once.
     */
    private static <T> T onMain(Callable<T> action) {
        FutureTask<T> task = new FutureTask<>(action);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else if (!new Handler(Looper.getMainLooper()).post(task)) {
            throw new IllegalStateException("Chrome main looper stopped");
        }
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return task.get();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                } catch (ExecutionException error) {
                    throw new IllegalStateException("Chrome module lifecycle failed", error.getCause());
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Logs the installed Chrome version; any lookup failure logs an "unavailable" line instead of
     * throwing.
     */
    private static void logVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo("com.android.chrome", 0);
            log("VERSION version=" + info.versionName
                    + " code=" + info.getLongVersionCode() + " gate=disabled");
        } catch (Exception ignored) {
            log("VERSION unavailable gate=disabled");
        }
    }

    /**
     * Hooks ClassLoader.loadClass and calls install when the observer class name loads
     * successfully. If install has already run by the time the hooks are placed, they are removed
     * at once.
     */
    private void watchClassLoading() {
        loaderHooks.addAll(HookInstaller.all(
                ClassLoader.class,
                "loadClass",
                new Callback("loader") {
                    @Override
                    protected void afterCall(Call call) {
                        // The hooks stay active until install clears them, so calls that arrive
                        // after install, failed loads and other class names return right away.
                        if (hookAttempted.get() || call.hasThrowable()
                                || call.args.length == 0
                                || !OBSERVER.equals(call.args[0])
                                || !(call.getResult() instanceof Class<?>)) {
                            return;
                        }
                        install((Class<?>) call.getResult());
                    }
                }));
        if (hookAttempted.get()) {
            for (HookHandle hook : loaderHooks) {
                hook.unhook();
            }
            loaderHooks.clear();
            HookStatus.removed("loader");
            return;
        }
        log("WAITING_FOR_SPLIT_CLASS");
    }

    /**
     * synchronized together with the compareAndSet ensures that only the first caller does the
     * work.
     */
    private synchronized void install(Class<?> observerClass) {
        if (!hookAttempted.compareAndSet(false, true)) {
            return;
        }
        // Recording the class lets onHotReloading see that install has run and save the class for
        // the next instance.
        observerType = observerClass;
        NativeDevToolsBridge.prepareAndActivate(getModuleApplicationInfo());
        List<HookHandle> candidateHooks = new ArrayList<>();
        ClassLoader cl = observerClass.getClassLoader();
        if (startupNavigation != null) {
            try {
                startupNavigation.install(cl);
            } catch (Exception | LinkageError error) {
                error("STARTUP_NAVIGATION", error);
            }
        }
        try {
            // The class is loaded without initialization from the observer's own loader, so it
            // resolves in the same loader as the observer.
            Class<?> page = Class.forName("org.chromium.content_public.browser.Page", false, cl);

            Callback domCallback = new Callback("document_dom") {
                @Override
                protected void afterCall(Call call) {
                    if (call.hasThrowable()) {
                        return;
                    }
                    int count = events.incrementAndGet();
                    if (count <= 10) {
                        log("DOM_CALLBACK count=" + count + " lifecycle=" + call.args[3]);
                    }
                    // Only lifecycle value 1 goes on to injection; for example, a callback with
                    // value 2 is logged if it is among the first ten and then ignored.
                    if ((int) call.args[3] != ACTIVE) {
                        return;
                    }
                    // Injection touches host objects and must stay on the main thread.
                    if (Looper.myLooper()
                            != Looper.getMainLooper()) {
                        log("SKIP_NOT_UI_THREAD");
                        return;
                    }
                    try {
                        inject(
                                call.thisObject,
                                call.args[0],
                                (Integer) call.args[1],
                                (Integer) call.args[2]);
                    } catch (Throwable error) {
                        error("INJECT", error);
                    }
                }
            };
            candidateHooks.add(HookInstaller.method(
                    observerClass.getDeclaredMethod(
                            "documentLoadedInPrimaryMainFrame",
                            page,
                            int.class,
                            int.class,
                            int.class),
                    domCallback));

            Callback pageCallback = new Callback("document_page") {
                @Override
                protected void afterCall(Call call) {
                    if (call.hasThrowable()) {
                        return;
                    }
                    try {
                        // A new primary page makes any queued document for this observer stale, so
                        // it is dropped before the engine is told.
                        pendingDocuments.remove(call.thisObject);
                        Object owner = owner(call.thisObject);
                        if (owner == null) {
                            return;
                        }
                        ChromeNetworkPolicy.syncIfPending(store);
                        ScriptEngine engine = engine(owner);
                        if (engine != null) {
                            engine.primaryPage(owner, call.args[0]);
                        }
                    } catch (Throwable error) {
                        error("US_PAGE_CHANGED", error);
                    }
                }
            };
            candidateHooks.add(HookInstaller.method(
                    observerClass.getDeclaredMethod("primaryPageChanged", page),
                    pageCallback));

            Class<?> handle = Class.forName(
                    "org.chromium.content_public.browser.NavigationHandle", false, cl);
            Callback navigationCallback = new Callback("document_navigation") {
                @Override
                protected void afterCall(Call call) {
                    if (call.hasThrowable()) {
                        return;
                    }
                    try {
                        Object owner = owner(call.thisObject);
                        if (owner == null) {
                            return;
                        }
                        ScriptEngine engine = engine(owner);
                        if (engine != null) {
                            engine.navigation(owner, call.args[0]);
                        }
                    } catch (Throwable error) {
                        error("US_NAVIGATION", error);
                    }
                }
            };
            candidateHooks.add(HookInstaller.method(
                    observerClass.getDeclaredMethod(
                            "didFinishNavigationInPrimaryMainFrame", handle),
                    navigationCallback));
            // Reaching this log means all three observer hooks were placed.
            log("HOOKS_READY loader=" + cl);
        } catch (Throwable error) {
            // If any lookup or hook fails, the hooks already placed are removed, so the observer
            // hooks are either all present or all absent.
            for (HookHandle hook : candidateHooks) {
                hook.unhook();
            }
            HookStatus.unavailable("网页", error, true);
            error("HOOK_INSTALL", error);
        } finally {
            for (HookHandle hook : loaderHooks) {
                hook.unhook();
            }
            loaderHooks.clear();
            HookStatus.removed("loader");
        }
        // UI setup is separate from the observer hooks: if it fails the status is marked and the
        // page hooks stay in place.
        try {
            ui = new NativeScriptUi(
                    cl, store, userscripts, selfTest, adblock, moduleLog);
            lifecycle = ChromeUiHooks.installLifecycle(ui, userscripts, adblock);
            application.registerActivityLifecycleCallbacks(lifecycle);
        } catch (Throwable error) {
            HookStatus.unavailable("系统回调", error, false);
            error("UI_LIFECYCLE", error);
        }

        // Runs once the host bindings are resolved, then installs network policy and UI and
        // reattaches the last resumed activity and saved tabs.
        ChromeHostResolver.prepare(application, cl, () -> {
            ChromeNetworkPolicy.installAndSync(cl, store, moduleLog);
            installUi(cl);
            Activity activity = ChromeUiHooks.lastResumedActivity();
            if (activity != null) {
                adblock.observeActivity(activity);
                userscripts.observeActivity(activity);
            }
            for (Object tab : reloadTabs) {
                adblock.observe(tab);
                userscripts.observeTab(tab);
            }
            reloadTabs = new Object[0];
            // The queue is copied and cleared so that each queued document is replayed once;
            // entries whose page was already collected are skipped.
            HashMap<Object, PendingDocument> pending =
                    new HashMap<>(pendingDocuments);
            pendingDocuments.clear();
            for (Map.Entry<Object, PendingDocument> entry : pending.entrySet()) {
                PendingDocument document = entry.getValue();
                Object target = document.page().get();
                if (target == null) {
                    continue;
                }
                try {
                    inject(entry.getKey(), target, document.process(), document.routing());
                } catch (Exception error) {
                    error("RESOLVED_DOCUMENT", error);
                }
            }
            log((reloadingHost ? "HOT_RELOAD_COMPLETE" : "HOST_BINDINGS_READY")
                    + " module=0.4.105");
            reloadingHost = false;
        });
    }

    /**
     * A null ui, left when UI setup failed, is raised as an error so that every UI group is marked
     * unavailable rather than partly hooked.
     */
    private void installUi(ClassLoader loader) {
        try {
            NativeScriptUi current = ui;
            if (current == null) {
                throw new IllegalStateException("UI initialization unavailable");
            }
            ChromeUiHooks.install(loader, current);
        } catch (Throwable error) {
            for (String group : ChromeUiHooks.GROUPS) {
                HookStatus.unavailable(group, error, false);
            }
            error("UI_INSTALL", error);
        }
    }

    /**
     * Returns null until the resolver is ready, which callers treat as "skip".
     */
    private Object owner(Object observer) {
        if (!ChromeHostResolver.ready()) {
            return null;
        }
        return ChromeHost.observerOwner(observer);
    }

    /**
     * Before the resolver is ready the document is queued for replay. Afterwards it returns early
     * for destroyed contents, a missing frame or zero native pointer, a frame whose process and
     * routing ids differ, or a non-web URL. Engine errors are logged here, but errors from the
     * host lookups reach the caller.
     */
    private void inject(Object observer, Object primaryPage, int processId, int routingId)
            throws Exception {
        if (!ChromeHostResolver.ready()) {
            pendingDocuments.put(observer,
                    new PendingDocument(new WeakReference<>(primaryPage), processId, routingId));
            return;
        }
        Object contents = owner(observer);
        if (contents == null || ChromeHost.destroyed(contents))
            return;
        Object frame = ChromeHost.mainFrame(contents);
        if (frame == null || ChromeHost.nativePointer(frame) == 0L) {
            return;
        }
        if (!ChromeHost.matchesFrame(frame, processId, routingId)) {
            return;
        }
        String url = ChromeHost.frameUrl(frame);
        if (UserScript.webUri(url) == null) {
            return;
        }
        try {
            ScriptEngine engine = engine(contents);
            if (engine != null) {
                engine.document(contents, primaryPage, frame, url);
            }
        } catch (Throwable error) {
            error("US_DOCUMENT", error);
        }
    }

    /**
     * Registers the contents with the ad blocker, then picks the self-test engine for reserved
     * test URLs and the userscript engine otherwise. When the choice differs from the one
     * recorded, the previous engine releases the contents; a null self-test engine removes the
     * entry.
     */
    private ScriptEngine engine(Object contents) throws Exception {
        if (!ChromeHostResolver.ready()) {
            return null;
        }
        if (adblock != null) {
            adblock.observe(contents);
        }
        Object frame = ChromeHost.mainFrame(contents);
        String url = frame == null ? null : ChromeHost.frameUrl(frame);
        ScriptEngine runtime = ScriptTestServer.reserved(url)
                ? selfTest.engine(contents, url)
                : userscripts;
        ScriptEngine previous = engines.get(contents);
        if (previous != runtime) {
            if (previous != null) {
                previous.release(contents);
            }
            if (runtime == null) {
                engines.remove(contents);
            } else {
                engines.put(contents, runtime);
            }
        }
        return runtime;
    }

    /**
     * Logs only the exception type and the stack frames from this module's package, not the
     * message.
     */
    private static void error(String stage, Throwable error) {
        HookInstaller.error(error);
        log("ERROR stage=" + stage + " type=" + error.getClass().getName());
        for (StackTraceElement element : error.getStackTrace()) {
            if (element.getClassName().startsWith("io.github.torvetia")) {
                log("AT " + element);
            }
        }
    }

    /**
     * Each message goes to both logcat and HookInstaller's log.
     */
    private static void log(String message) {
        Log.i(TAG, message);
        HookInstaller.log(message);
    }

    /**
     * Process and routing ids are kept so that replay can check the frame still matches the page
     * that loaded.
     */
    private record PendingDocument(
            WeakReference<Object> page, int process, int routing) {
    }
}
