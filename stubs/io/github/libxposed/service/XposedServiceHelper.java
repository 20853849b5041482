// Stand-in for the Xposed framework's service helper (libxposed service), which no registry
// serves. The real helper binds the framework's service and tells the listeners; no framework runs
// here, so the listeners are kept and never told of a service.
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    private static final List<OnServiceListener> listeners = new CopyOnWriteArrayList<>();

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener listener) {
        listeners.add(listener);
    }

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }
}
