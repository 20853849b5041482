// Stand-in for the Xposed framework's module base class (libxposed API 102), which no registry
// serves. The framework creates the entry class with its no-argument constructor, attaches its own
// XposedInterface and then delivers the lifecycle calls below; every interface call is handed on
// to that framework.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface {
    private XposedInterface base;

    /** Called by the framework once, right after it created the module. */
    public final void attachFramework(XposedInterface framework) {
        base = framework;
    }

    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    public void onPackageReady(PackageReadyParam param) {
    }

    public boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    public void onHotReloaded(HotReloadedParam param) {
    }

    @Override
    public final int getApiVersion() {
        return base.getApiVersion();
    }

    @Override
    public final String getFrameworkName() {
        return base.getFrameworkName();
    }

    @Override
    public final String getFrameworkVersion() {
        return base.getFrameworkVersion();
    }

    @Override
    public final ApplicationInfo getModuleApplicationInfo() {
        return base.getModuleApplicationInfo();
    }

    @Override
    public final void log(int priority, String tag, String message) {
        base.log(priority, tag, message);
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    public interface ModuleLoadedParam {
        String getProcessName();
    }

    public interface PackageReadyParam {
        String getPackageName();

        boolean isFirstPackage();

        ClassLoader getClassLoader();
    }

    public interface HotReloadingParam {
        void setSavedInstanceState(Object state);
    }

    public interface HotReloadedParam {
        String getProcessName();

        Iterable<HookHandle> getOldHookHandles();

        Object getSavedInstanceState();
    }
}
