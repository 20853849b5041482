// Stand-in for the Xposed framework's module interface (libxposed API 102), which no registry
// serves. Only the members this project calls; written from its callers (HookInstaller,
// ChromeProbe). The framework that implements it is a host; StandInFramework does its part here.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    int getApiVersion();

    String getFrameworkName();

    String getFrameworkVersion();

    ApplicationInfo getModuleApplicationInfo();

    void log(int priority, String tag, String message);

    HookBuilder hook(Executable origin);

    enum ExceptionMode {
        DEFAULT,
        PROTECTIVE
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        List<Object> getArgs();

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        Executable getExecutable();

        String getId();

        void unhook();
    }
}
