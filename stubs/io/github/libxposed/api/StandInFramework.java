// Stand-in for the Xposed framework (LSPosed) itself, a host program not rebuilt here. It does
// the framework's part for this module and no more: it loads the entry class named in the
// module's own META-INF/xposed/java_init.list, hands it this XposedInterface, delivers the
// lifecycle calls, and runs the hookers registered on a method around that real method when the
// host's call is made through invoke(...). It patches no bytecode, so only calls made through
// invoke reach the hooks.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInFramework implements XposedInterface {
    private final ApplicationInfo module;
    private final Map<Executable, List<Handle>> hooks = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();

    public StandInFramework(ApplicationInfo module) {
        this.module = module;
    }

    /** Creates the entry class that the module's java_init.list names and attaches this framework. */
    public XposedModule load(ClassLoader moduleLoader) throws ReflectiveOperationException, IOException {
        String entry;
        try (InputStream in = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) throw new IOException("The module has no META-INF/xposed/java_init.list");
            entry = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine().trim();
        }
        XposedModule instance = (XposedModule) moduleLoader.loadClass(entry).getDeclaredConstructor().newInstance();
        instance.attachFramework(this);
        return instance;
    }

    public void moduleLoaded(XposedModule instance, String processName) {
        instance.onModuleLoaded(() -> processName);
    }

    public void packageReady(XposedModule instance, String packageName, ClassLoader classLoader) {
        instance.onPackageReady(new XposedModule.PackageReadyParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public boolean isFirstPackage() { return true; }
            @Override public ClassLoader getClassLoader() { return classLoader; }
        });
    }

    /** Calls the host's method or constructor as the framework would: through its hooks, if any. */
    public Object invoke(Executable target, Object thisObject, Object... args) throws Throwable {
        List<Handle> registered = hooks.getOrDefault(target, Collections.emptyList());
        return new StandInChain(target, thisObject, args, new ArrayList<>(registered), 0).proceed();
    }

    /** The lines the module logged through the framework. */
    public List<String> logLines() {
        return Collections.unmodifiableList(log);
    }

    @Override
    public int getApiVersion() {
        return 102;
    }

    @Override
    public String getFrameworkName() {
        return "StandInFramework";
    }

    @Override
    public String getFrameworkVersion() {
        return "1.0";
    }

    @Override
    public ApplicationInfo getModuleApplicationInfo() {
        return module;
    }

    @Override
    public void log(int priority, String tag, String message) {
        log.add(tag + ": " + message);
        Log.println(priority, tag, message);
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return new HookBuilder() {
            private String id = "";
            private ExceptionMode mode = ExceptionMode.DEFAULT;

            @Override
            public HookBuilder setId(String value) {
                id = value;
                return this;
            }

            @Override
            public HookBuilder setExceptionMode(ExceptionMode value) {
                mode = value;
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                Handle handle = new Handle(origin, id, mode, hooker);
                hooks.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(handle);
                return handle;
            }
        };
    }

    private final class Handle implements HookHandle {
        final Executable executable;
        final String id;
        final ExceptionMode mode;
        final Hooker hooker;

        Handle(Executable executable, String id, ExceptionMode mode, Hooker hooker) {
            this.executable = executable;
            this.id = id;
            this.mode = mode;
            this.hooker = hooker;
        }

        @Override public Executable getExecutable() { return executable; }
        @Override public String getId() { return id; }
        @Override public void unhook() {
            List<Handle> list = hooks.get(executable);
            if (list != null) list.remove(this);
        }
    }

    /** Each hooker in turn; the last proceed calls the real method. */
    private static final class StandInChain implements Chain {
        private final Executable target;
        private final Object thisObject;
        private final Object[] args;
        private final List<Handle> handles;
        private final int index;
        private boolean proceeded;

        StandInChain(Executable target, Object thisObject, Object[] args, List<Handle> handles, int index) {
            this.target = target;
            this.thisObject = thisObject;
            this.args = args;
            this.handles = handles;
            this.index = index;
        }

        @Override public Executable getExecutable() { return target; }
        @Override public Object getThisObject() { return thisObject; }
        @Override public List<Object> getArgs() { return Arrays.asList(args); }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] values) throws Throwable {
            proceeded = true;
            if (index < handles.size()) {
                Handle handle = handles.get(index);
                StandInChain next = new StandInChain(target, thisObject, values, handles, index + 1);
                try {
                    return handle.hooker.intercept(next);
                } catch (Throwable failure) {
                    // A protective hook that throws before it proceeded is skipped: the call goes
                    // on without it. Anything thrown after proceeding is the call's own outcome.
                    if (handle.mode != ExceptionMode.PROTECTIVE || next.proceeded) throw failure;
                    return next.proceed();
                }
            }
            try {
                if (target instanceof Method method) {
                    method.setAccessible(true);
                    return method.invoke(thisObject, values);
                }
                Constructor<?> constructor = (Constructor<?>) target;
                constructor.setAccessible(true);
                return constructor.newInstance(values);
            } catch (InvocationTargetException thrown) {
                throw thrown.getCause();
            }
        }
    }
}
