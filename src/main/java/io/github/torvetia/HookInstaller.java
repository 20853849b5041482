package io.github.torvetia;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

final class HookInstaller {
    private static final ThreadLocal<Invocation> current = new ThreadLocal<>();
    private static volatile XposedInterface framework;
    private static volatile boolean retired;

    static void retire() {
        retired = true;
    }

    static void initialize(XposedInterface value) {
        // Rejects frameworks below API 102; reinitialising also clears the retired flag.
        if (value.getApiVersion() < 102) throw new IllegalStateException("API 102 required");
        framework = value;
        retired = false;
    }

    static void log(String message) {
        XposedInterface value = framework;
        if (value != null) value.log(Log.INFO, "Torvetia", message);
    }

    private static <T> T install(Callback callback, String display, Installation<T> installation) {
        HookStatus.attempting(callback.id, display);
        try {
            T result = installation.install();
            HookStatus.installed(callback.id);
            return result;
        } catch (RuntimeException | Error exception) {
            HookStatus.failed(callback.id, exception);
            // Rethrown unchanged after HookStatus records it; install() declares no checked
            // exceptions.
            throw exception;
        }
    }

    static XposedInterface.HookHandle find(Class<?> type, String name, Object... args) {
        Callback callback = callback(args);
        return install(callback, signature(type.getName(), name, args), () ->
                register(HostReflection.findMethodExact(type, name, types(args)), callback));
    }

    static XposedInterface.HookHandle find(String className, ClassLoader loader, String name, Object... args) {
        Callback callback = callback(args);
        return install(callback, signature(className, name, args), () ->
                register(HostReflection.findMethodExact(HostReflection.findClass(className, loader),
                        name, types(args)), callback));
    }

    static XposedInterface.HookHandle method(Member member, Callback callback) {
        return install(callback, member.toString(), () -> {
            if (!(member instanceof Executable executable)) throw new IllegalArgumentException("Expected executable");
            return register(executable, callback);
        });
    }

    static Set<XposedInterface.HookHandle> all(Class<?> type, String name, Callback callback) {
        return install(callback, type.getName() + "#" + name + "（全部重载）", () -> {
            Set<XposedInterface.HookHandle> handles = new LinkedHashSet<>();
            Throwable failure = null;
            try {
                Method[] methods = type.getDeclaredMethods();
                // Sorted by toString so overloads are always registered in the same order.
                Arrays.sort(methods, Comparator.comparing(Method::toString));
                for (Method method : methods) {
                    if (method.getName().equals(name)) handles.add(register(method, callback));
                }
                if (handles.isEmpty()) throw new IllegalStateException("No host method found");
                return handles;
            } catch (RuntimeException | Error throwable) {
                failure = throwable;
                // Rolls back the overloads already hooked so a failure leaves none registered;
                // unhook errors are attached to the original failure.
                for (XposedInterface.HookHandle handle : handles) {
                    try {
                        handle.unhook();
                    } catch (Throwable unhookFailure) {
                        failure.addSuppressed(unhookFailure);
                    }
                }
                throw throwable;
            }
        });
    }

    private static XposedInterface.HookHandle register(Executable executable, Callback callback) {
        XposedInterface value = framework;
        if (value == null) throw new IllegalStateException("Module has not been loaded");
        HookStatus.Target target = HookStatus.target(callback.id, executable.toString());
        XposedInterface.HookHandle handle = value.hook(executable)
                .setId(callback.id)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> callback.intercept(chain, target));
        // The check re-resolves the member by name and parameter types and requires the handle to
        // report the same executable and id.
        HookStatus.registered(target, () -> {
            Executable verified = executable instanceof Method method
                    ? executable.getDeclaringClass().getDeclaredMethod(method.getName(), method.getParameterTypes())
                    : executable.getDeclaringClass().getDeclaredConstructor(executable.getParameterTypes());
            if (executable.equals(verified) && executable.equals(handle.getExecutable())
                    && callback.id.equals(handle.getId())) {
                return;
            }
            throw new IllegalStateException("Hook target mismatch");
        });
        return handle;
    }

    private static Callback callback(Object[] args) {
        // The callback must be the last vararg; the ones before it are parameter classes, e.g.
        // find(String.class, "trim", cb) looks up trim().
        if (args.length != 0 && args[args.length - 1] instanceof Callback callback) return callback;
        throw new IllegalArgumentException("Missing hook callback");
    }

    private static Class<?>[] types(Object[] args) {
        // callback() has already ensured at least one element, so the length is never negative.
        Class<?>[] result = new Class<?>[args.length - 1];
        for (int index = 0; index < result.length; index++) {
            if (!(args[index] instanceof Class<?> type)) {
                throw new IllegalArgumentException("Expected explicit parameter class");
            }
            result[index] = type;
        }
        return result;
    }

    /**
     * Only takes effect while beforeCall or afterCall runs on this thread; otherwise the throwable
     * is dropped.
     */
    static void error(Throwable throwable) {
        Invocation invocation = current.get();
        if (invocation != null) invocation.error(throwable);
    }

    private static String signature(String owner, String name, Object[] args) {
        StringBuilder builder = new StringBuilder(owner).append('#').append(name).append('(');
        // Skips the trailing callback; a non-Class value is printed as is, before types() rejects
        // it.
        for (int index = 0; index < args.length - 1; index++) {
            if (index > 0) builder.append(", ");
            Object value = args[index];
            builder.append(value instanceof Class<?> type ? type.getTypeName() : value);
        }
        return builder.append(')').toString();
    }

    private static final class Invocation {
        final String id;
        final HookStatus.Target target;
        Throwable failure;

        Invocation(String id, HookStatus.Target target) {
            this.id = id;
            this.target = target;
        }

        void error(Throwable throwable) {
            failure = throwable;
            if (target == null) HookStatus.error(id, throwable);
            else HookStatus.error(target, throwable);
        }
    }

    abstract static class Callback implements XposedInterface.Hooker {
        final String id;

        Callback(String id) {
            this.id = id;
        }

        protected void beforeCall(Call call) throws Throwable {
        }

        protected void afterCall(Call call) throws Throwable {
        }

        /**
         * Decided once per instance: a subclass that overrides neither hook skips building a Call
         * and just proceeds.
         */
        private final boolean hasBefore = overrides(getClass(), "beforeCall");
        private final boolean hasAfter = overrides(getClass(), "afterCall");

        private static boolean overrides(Class<?> type, String name) {
            // Stops below Callback, so the empty defaults declared here never count as overrides.
            for (Class<?> current = type; current != null && current != Callback.class; current = current.getSuperclass()) {
                try {
                    current.getDeclaredMethod(name, Call.class);
                    return true;
                } catch (NoSuchMethodException ignored) {
                }
            }
            return false;
        }

        @Override
        public final Object intercept(XposedInterface.Chain chain) throws Throwable {
            return intercept(chain, null);
        }

        private Object intercept(XposedInterface.Chain chain, HookStatus.Target target) throws Throwable {
            // Once retired, every hook passes straight through and records nothing.
            if (retired) return chain.proceed();
            if (!hasBefore && !hasAfter) {
                Object result = chain.proceed();
                // Checked again because retire() may run while the original method executes.
                if (!retired && target != null) HookStatus.completed(target, null);
                return result;
            }

            Invocation invocation = new Invocation(id, target);
            Call call = new Call(chain.getThisObject(), chain.getArgs().toArray());
            if (hasBefore) {
                // Snapshot taken before beforeCall can mutate args in place, so a failing callback
                // can be undone; zero-length args need no copy.
                Object[] originalArgs = call.args.length > 0 ? call.args.clone() : null;
                try {
                    invoke(call, true, invocation);
                } catch (Throwable throwable) {
                    record(invocation, throwable);
                    if (originalArgs != null) {
                        // Restore the arguments as they were before the failed callback.
                        System.arraycopy(originalArgs, 0, call.args, 0, originalArgs.length);
                    }
                    // Clears any early return the failed callback set, so the original method
                    // still runs with the restored arguments.
                    call.outcome(null, null);
                }
            }
            if (!call.returnEarly) {
                try {
                    // Only pass call.args when beforeCall could have changed them; otherwise
                    // proceed with the untouched originals.
                    call.outcome(hasBefore ? chain.proceed(call.args) : chain.proceed(), null);
                } catch (Throwable throwable) {
                    call.outcome(null, throwable);
                }
            }
            if (hasAfter && !retired) {
                // Saved so a failing afterCall cannot leave a half-changed result or throwable
                // behind.
                Object previousResult = call.result;
                Throwable previousThrowable = call.throwable;
                try {
                    invoke(call, false, invocation);
                } catch (Throwable throwable) {
                    record(invocation, throwable);
                    call.outcome(previousResult, previousThrowable);
                }
            }

            if (!retired && target != null) HookStatus.completed(target, invocation.failure);
            // Whatever throwable remains, from the original method or a callback, is rethrown to
            // the caller.
            if (call.throwable != null) throw call.throwable;
            return call.result;
        }

        private void invoke(Call call, boolean before, Invocation invocation) throws Throwable {
            // Hooked calls can nest on one thread, so the outer invocation is restored afterwards
            // and error() always reaches the innermost running callback.
            Invocation outer = current.get();
            current.set(invocation);
            try {
                if (before) beforeCall(call);
                else afterCall(call);
            } finally {
                if (outer == null) current.remove();
                else current.set(outer);
            }
        }

        private void record(Invocation invocation, Throwable throwable) {
            invocation.error(throwable);
            try {
                // Logging failures are swallowed so they cannot replace the callback's own
                // failure.
                HookInstaller.log("HOOK_CALLBACK id=" + id + " type=" + throwable.getClass().getName());
            } catch (Throwable ignored) {
                // Callback error recording must not replace the original callback failure.
            }
        }
    }

    static final class Call {
        final Object thisObject;
        final Object[] args;
        private Object result;
        private Throwable throwable;
        private boolean returnEarly;

        Call(Object thisObject, Object[] args) {
            this.thisObject = thisObject;
            this.args = args;
        }

        Object getResult() {
            return result;
        }

        boolean hasThrowable() {
            return throwable != null;
        }

        Throwable getThrowable() {
            return throwable;
        }

        /**
         * Setting a result in beforeCall marks an early return, so the original method is skipped.
         */
        void setResult(Object value) {
            result = value;
            throwable = null;
            returnEarly = true;
        }

        private void outcome(Object value, Throwable failure) {
            result = value;
            throwable = failure;
            returnEarly = false;
        }
    }

    private interface Installation<T> {
        T install();
    }
}
