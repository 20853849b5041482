/*
 * Registers for Xposed service bind and death callbacks and keeps the current service in
 * framework, with everBound recording whether any bind ever happened. Both callbacks move to the
 * main looper, so framework changes and the onFrameworkChanged listener run on the main thread.
 */
package io.github.torvetia;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

public final class HomeApplication extends Application implements XposedServiceHelper.OnServiceListener {
    private final Handler main = new Handler(Looper.getMainLooper());
    volatile boolean everBound;
    XposedService framework;
    /**
     * Taken from the monotonic clock at construction, so wall-clock changes do not affect it.
     */
    final long startedAt = SystemClock.elapsedRealtime();
    Runnable onFrameworkChanged;

    @Override
    public void onCreate() {
        super.onCreate();
        XposedServiceHelper.registerListener(this);
    }

    @Override
    public void onServiceBind(XposedService service) {
        main.post(() -> {
            everBound = true;
            update(service);
        });
    }

    @Override
    public void onServiceDied(XposedService service) {
        main.post(() -> {
            // A death report for a service that is no longer current is ignored.
            if (framework == service) update(null);
        });
    }

    private void update(XposedService service) {
        framework = service;
        Runnable onFrameworkChanged = this.onFrameworkChanged;
        if (onFrameworkChanged != null) onFrameworkChanged.run();
    }
}
