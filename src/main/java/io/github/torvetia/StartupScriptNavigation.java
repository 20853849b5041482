/*
 * Holds back the first tab navigation of a launch opened by a VIEW intent for a web URL, so that
 * document-start user scripts can be prepared before the real page loads. watchLaunch hooks
 * activity creation, records the intent URL and calls install with the split class loader; install
 * finds the tab load method by reflection and hooks it. When that URL's load arrives on the main
 * thread, the hook swaps in a javascript:void(0) load and posts a runnable that polls script
 * preparation until ready or out of budget, then replays the original parameters. externalUrl,
 * started and pendingTab are shared between the hooks and the runnable, and every exit path
 * retires the hooks.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class StartupScriptNavigation {
  /**
   * Both hooks act only within this window, counted from construction, so a later navigation is
   * never held.
   */
  private static final long STARTUP_WINDOW_MS = 5000;
  /**
   * The held load waits at most this long, polling every PREPARE_RETRY_MS, so about 1800 / 20 = 90
   * checks before it is replayed regardless.
   */
  private static final long PREPARE_BUDGET_MS = 1800;
  private static final long PREPARE_RETRY_MS = 20;

  private final ScriptStore store;
  private final ScriptEngine scripts;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final long expires = SystemClock.uptimeMillis() + STARTUP_WINDOW_MS;

  /**
   * Set by the view hook and cleared once the matching load is seen or the window closes.
   */
  private volatile String externalUrl;
  private volatile boolean started;
  /**
   * Tab whose real load is being held; while it is non-null the load hook is kept past the window.
   */
  private volatile Object pendingTab;
  private XposedInterface.HookHandle viewHook;
  private XposedInterface.HookHandle loadHook;
  private boolean installed;

  StartupScriptNavigation(ScriptStore store, ScriptEngine scripts) {
    this.store = store;
    this.scripts = scripts;
  }

  boolean pending() {
    return pendingTab != null;
  }

  /**
   * The field is cleared before unhooking so a repeated call returns early, and an unhook failure
   * still records the hook as removed.
   */
  private synchronized void retireViewHook() {
    XposedInterface.HookHandle handle = viewHook;
    if (handle == null) return;
    viewHook = null;
    try {
      handle.unhook();
    } catch (Throwable ignored) {
    }
    HookStatus.removed("startup_view");
  }

  private synchronized void retireLoadHook() {
    XposedInterface.HookHandle handle = loadHook;
    if (handle == null) return;
    loadHook = null;
    try {
      handle.unhook();
    } catch (Throwable ignored) {
    }
    HookStatus.removed("startup_tab_load");
  }

  private synchronized void retireAll() {
    retireViewHook();
    retireLoadHook();
  }

  void watchLaunch() {
    // At expiry the view hook goes and the URL is dropped, but the load hook stays while a tab is
    // held, because the pending runnable still relies on it.
    main.postAtTime(() -> {
      synchronized (this) {
        externalUrl = null;
        retireViewHook();
        if (pendingTab == null) retireLoadHook();
      }
    }, expires);
    viewHook = HookInstaller.find(
        Instrumentation.class,
        "callActivityOnCreate",
        Activity.class,
        Bundle.class,
        new HookInstaller.Callback("startup_view") {
          @Override
          protected void beforeCall(HookInstaller.Call call) {
            // Once a load has matched or the window has passed, this hook has nothing more to do.
            if (started || SystemClock.uptimeMillis() >= expires) {
              retireViewHook();
              return;
            }
            var activity = (Activity) call.args[0];
            var intent = activity.getIntent();
            if (intent != null
                && Intent.ACTION_VIEW.equals(intent.getAction())
                && UserScript.webUri(intent.getDataString()) != null) {
              externalUrl = intent.getDataString();
              try {
                // Tab classes are resolved through the "chrome" split's class loader; a failure is
                // swallowed so activity creation goes on, and the hook is retired either way.
                install(activity.createContextForSplit("chrome").getClassLoader());
              } catch (Exception | LinkageError ignored) {
              }
              retireViewHook();
            }
          }
        });
  }

  synchronized void install(ClassLoader classLoader) throws Exception {
    if (installed) return;
    // Arriving late with nothing held marks this as installed without hooking, so later calls
    // return at once.
    if (started || SystemClock.uptimeMillis() >= expires) {
      if (pendingTab == null) {
        installed = true;
        HookStatus.removed("startup_tab_load");
        return;
      }
    }
    var tabClass = Class.forName("org.chromium.chrome.browser.tab.TabImpl", false, classLoader);
    var params = Class.forName("org.chromium.content_public.browser.LoadUrlParams", false, classLoader);
    var handle =
        Class.forName("org.chromium.content_public.browser.NavigationHandle", false, classLoader);
    Method load = null;
    // The load method is the one-argument instance method taking LoadUrlParams whose return type
    // has an (int, NavigationHandle) constructor; none or several matches throw.
    for (var method : tabClass.getDeclaredMethods())
      if (method.getParameterCount() == 1
          && method.getParameterTypes()[0] == params
          && !Modifier.isStatic(method.getModifiers())) {
        try {
          method.getReturnType().getDeclaredConstructor(int.class, handle);
        } catch (NoSuchMethodException ignored) {
          continue;
        }
        if (load != null) throw new NoSuchMethodException("Ambiguous tab load");
        load = method;
      }
    if (load == null) throw new NoSuchMethodException("Tab load");
    load.setAccessible(true);
    var paramsConstructor = params.getConstructor(String.class, int.class);
    var blankUrl = "https://example.invalid/";
    // Field lookup by value: a params object built with the marker URL shows which String field
    // holds the URL, and the same is done for the type getUrl returns.
    var urlField = markedString(paramsConstructor.newInstance(blankUrl, 0), blankUrl);
    var getUrl = tabClass.getMethod("getUrl");
    var visibleUrlField =
        markedString(getUrl.getReturnType().getConstructor(String.class).newInstance(blankUrl),
            blankUrl);
    var loadUrl = load;
    loadHook = HookInstaller.method(load, new HookInstaller.Callback("startup_tab_load") {
      @Override
      protected void beforeCall(HookInstaller.Call call) throws Exception {
        // Only main-thread loads are considered, which also makes the posted runnable run after
        // this call returns.
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        var tab = call.thisObject;
        // Another load on the held tab ends the hold; the posted runnable then finds pendingTab
        // changed and returns without replaying.
        if (pendingTab == tab) {
          pendingTab = null;
          retireAll();
        }
        if (started || externalUrl == null || SystemClock.uptimeMillis() > expires) {
          if (pendingTab == null) retireAll();
          return;
        }
        var url = (String) urlField.get(call.args[0]);
        // Only the load whose URL string exactly equals the intent's data string is intercepted.
        if (!externalUrl.equals(url)) return;
        started = true;
        externalUrl = null;
        retireViewHook();
        if ((boolean) HostReflection.callMethod(tab, "isIncognito")
            || !store.allowed("global")) {
          retireLoadHook();
          return;
        }
        var currentUrl = getUrl.invoke(tab);
        // An empty visible URL means the tab has not shown a page yet; any other value is not
        // treated as a startup load.
        var baseline = "".equals(visibleUrlField.get(currentUrl));
        if (!baseline) {
          retireLoadHook();
          return;
        }
        // Holding is worthwhile only if some document-start script may run on this URL.
        boolean waits = store.all().stream().anyMatch(script -> script.script.runAt.equals(
            "document-start") && store.runnable(script, url));
        if (!waits) {
          retireLoadHook();
          return;
        }
        var contents = HostReflection.callMethod(tab, "getWebContents");
        if (contents == null || ChromeHost.incognito(contents)) {
          retireLoadHook();
          return;
        }
        if (scripts.earlyReady(contents)) {
          retireLoadHook();
          return;
        }
        var originalParams = call.args[0];
        var tabId = ChromeHost.tabId(tab);
        // The original parameters are kept for the replay, while this call is redirected to a
        // no-op javascript URL.
        var blank = paramsConstructor.newInstance("javascript:void(0)", 0);
        var deadline = SystemClock.uptimeMillis() + PREPARE_BUDGET_MS;
        pendingTab = tab;
        // Hold the real load back until document-start scripts are prepared.
        main.post(new Runnable() {
          @Override
          public void run() {
            if (pendingTab != tab) return;
            boolean ready = false;
            try {
              // A closed tab or a swapped WebContents abandons the hold without replaying the
              // original load.
              if (ScriptBrowser.closed(tab) || HostReflection.callMethod(tab, "getWebContents") != contents) {
                pendingTab = null;
                retireAll();
                return;
              }
              var currentUrl = getUrl.invoke(tab);
              var visibleUrl = (String) visibleUrlField.get(currentUrl);
              // A visible URL other than empty or about:blank means the tab has moved on.
              if (!visibleUrl.isEmpty() && !visibleUrl.equals("about:blank")) {
                pendingTab = null;
                retireAll();
                return;
              }
              scripts.prepareNavigation(contents, tabId, deadline);
              ready = scripts.earlyReady(contents)
                  && !NativeDevToolsBridge.isPreparing();
              // Not ready and still before the deadline reschedules this same runnable; past the
              // deadline the load is replayed with ready false.
              if (!ready && SystemClock.uptimeMillis() < deadline) {
                main.postDelayed(this, PREPARE_RETRY_MS);
                return;
              }
            } catch (ReflectiveOperationException | RuntimeException exception) {
              HookInstaller.log("STARTUP_PREPARE " + exception.getClass().getSimpleName());
            }
            // Hooks are removed before the replay so the replayed load is not intercepted again.
            pendingTab = null;
            retireAll();
            HookInstaller.log("STARTUP_NAVIGATION ready=" + ready);
            try {
              loadUrl.invoke(tab, originalParams);
            } catch (ReflectiveOperationException exception) {
              HookInstaller.log("STARTUP_LOAD " + exception.getClass().getSimpleName());
            }
          }
        });
        call.args[0] = blank;
      }
    });
    installed = true;
  }

  // Finds the only instance String field of the object that holds the marker value.
  static Field markedString(Object value, String marker) throws ReflectiveOperationException {
    Field marked = null;
    // Only fields declared directly on the runtime class are searched, not inherited ones.
    for (var field : value.getClass().getDeclaredFields()) {
      if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) continue;
      field.setAccessible(true);
      if (!marker.equals(field.get(value))) continue;
      if (marked != null) throw new NoSuchFieldException("Ambiguous URL field");
      marked = field;
    }
    if (marked == null) throw new NoSuchFieldException("Missing URL field");
    return marked;
  }
}
