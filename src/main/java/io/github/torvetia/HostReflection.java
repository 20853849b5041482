/*
 * Finds host classes, calls methods and constructors by name, reads and writes fields, and
 * attaches extra named values to arbitrary objects. Overload lookup works from the runtime classes
 * of the arguments: key builds the cache key, resolve or newInstance gathers candidates, and
 * choose keeps the applicable ones, using better and cost to pick one most specific member. Found
 * members are made accessible and cached per owning class, so each name and argument-class
 * combination is searched once. Extra values live in an identity-keyed map of weak references,
 * guarded by the class lock and pruned of collected objects before each access. Reflective errors
 * surface as the unchecked Failure, with a target's own exception unwrapped as the cause.
 */
package io.github.torvetia;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

final class HostReflection {
    /**
     * Holds the runtime classes of the arguments, with null for a null argument, so calls with
     * differently typed arguments get separate cache entries.
     */
    private record Key(String name, List<Class<?>> types, boolean staticCall) {}

    /**
     * A lookup function that throws inside computeIfAbsent records no entry, so a failed search is
     * repeated on the next call.
     */
    private static final class Members {
        final Map<Key, Method> methods = new ConcurrentHashMap<>();
        final Map<Key, Constructor<?>> constructors = new ConcurrentHashMap<>();
        final Map<String, Field> fields = new ConcurrentHashMap<>();
    }

    // Weak, identity-based key; equal only while both still refer to the same live object.
    private static final class IdentityReference extends WeakReference<Object> {
        /**
         * Captured up front so the key stays in the same bucket after its referent is collected
         * and get() returns null.
         */
        private final int hash;

        IdentityReference(Object value, boolean notify) {
            // Only stored keys are registered with the queue; temporary lookup keys must never be
            // enqueued for reap.
            super(Objects.requireNonNull(value), notify ? collected : null);
            this.hash = System.identityHashCode(value);
        }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object other) {
            // Once the referent is collected get() is null, so an enqueued key can only match
            // itself; reap depends on this.
            if (this == other) return true;
            return other instanceof IdentityReference r && get() != null && get() == r.get();
        }
    }

    static final class Failure extends RuntimeException {
        Failure(Throwable cause) { super("Host reflection failed", cause); }
    }

    private static final Map<Class<?>, Members> cache = new ConcurrentHashMap<>();
    private static final ReferenceQueue<Object> collected = new ReferenceQueue<>();
    /**
     * Plain HashMap, so every access goes through the synchronized methods below.
     */
    private static final Map<IdentityReference, Map<String, Object>> extras = new HashMap<>();

    private HostReflection() {}

    private static Members members(Class<?> owner) {
        return cache.computeIfAbsent(owner, unused -> new Members());
    }

    static Class<?> findClass(String name, ClassLoader loader) {
        // Loads the class without running its static initializers.
        try { return Class.forName(name, false, loader); }
        catch (ClassNotFoundException e) { throw new Failure(e); }
    }

    static Class<?> findClassIfExists(String name, ClassLoader loader) {
        try { return Class.forName(name, false, loader); }
        catch (ClassNotFoundException e) { return null; }
    }

    static Method findMethodExact(Class<?> owner, String name, Class<?>... types) {
        Class<?> c = owner;
        // Walks superclasses so inherited private or protected methods are found; the first exact
        // signature wins, static or not, and nothing is cached.
        while (c != null) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            }
        }
        throw new Failure(new NoSuchMethodException(owner.getName() + "#" + name));
    }

    static Object callMethod(Object target, String name, Object... args) {
        Objects.requireNonNull(target);
        // Lookup uses the runtime class of target, not any declared type.
        return invoke(resolve(target.getClass(), name, false, args), target, args);
    }

    static Object callStaticMethod(Class<?> owner, String name, Object... args) {
        return invoke(resolve(owner, name, true, args), null, args);
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Callers see the invoked method's own exception as the cause.
            throw new Failure(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new Failure(e);
        }
    }

    static Object newInstance(Class<?> owner, Object... args) {
        // Only owner's declared constructors are candidates, since constructors are not inherited.
        Key key = key("<init>", false, args);
        Constructor<?> ctor = members(owner).constructors.computeIfAbsent(key, unused -> {
            Constructor<?> found = choose(List.of(owner.getDeclaredConstructors()), args);
            found.setAccessible(true);
            return found;
        });
        return construct(ctor, args);
    }

    /**
     * Bypasses overload choice and the cache, for calls choose reports as ambiguous.
     */
    static Object newInstance(Class<?> owner, Class<?>[] types, Object... args) {
        try {
            Constructor<?> ctor = owner.getDeclaredConstructor(types);
            ctor.setAccessible(true);
            return construct(ctor, args);
        } catch (NoSuchMethodException e) {
            throw new Failure(e);
        }
    }

    private static Object construct(Constructor<?> ctor, Object[] args) {
        try {
            return ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new Failure(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new Failure(e);
        }
    }

    private static Key key(String name, boolean staticCall, Object[] args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Example: arguments ("a", null) give types [String, null].
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        return new Key(name, Arrays.asList(types), staticCall);
    }

    private static Method resolve(Class<?> owner, String name, boolean staticCall, Object[] args) {
        Key key = key(name, staticCall, args);
        return members(owner).methods.computeIfAbsent(key, unused -> {
            // Fast path: exact runtime classes are tried as a declared signature, so an Integer
            // argument matches only an Integer parameter here and an int overload falls through to
            // the full search.
            if (!key.types().contains(null)) {
                Class<?>[] types = key.types().toArray(Class<?>[]::new);
                for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                    try {
                        Method method = c.getDeclaredMethod(name, types);
                        // A match of the wrong static kind is skipped and the walk continues
                        // upward.
                        if (Modifier.isStatic(method.getModifiers()) == staticCall) {
                            method.setAccessible(true);
                            return method;
                        }
                    } catch (NoSuchMethodException ignored) {}
                }
            }
            // Keyed by parameter list; subclasses are visited first, so an override shadows the
            // method it overrides.
            Map<List<Class<?>>, Method> visible = new LinkedHashMap<>();
            for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) add(visible, method, name, staticCall);
            }
            // Adds public members, such as interface default methods, that the superclass walk
            // does not reach.
            for (Method method : owner.getMethods()) add(visible, method, name, staticCall);
            Method found = choose(new ArrayList<>(visible.values()), args);
            found.setAccessible(true);
            return found;
        });
    }

    private static void add(Map<List<Class<?>>, Method> out, Method method, String name, boolean staticCall) {
        if (!method.getName().equals(name)
                || Modifier.isStatic(method.getModifiers()) != staticCall) return;
        List<Class<?>> signature = Arrays.asList(method.getParameterTypes());
        Method existing = out.get(signature);
        // The first method per signature stays, except that a bridge is replaced by a non-bridge
        // method of the same class.
        if (existing == null
                || existing.getDeclaringClass() == method.getDeclaringClass()
                && existing.isBridge() && !method.isBridge()) {
            out.put(signature, method);
        }
    }

    private static <T extends Executable> T choose(List<T> candidates, Object[] args) {
        List<T> applicable = new ArrayList<>();
        for (T candidate : candidates) {
            Class<?>[] types = candidate.getParameterTypes();
            // Arity must match exactly; varargs are not expanded.
            if (types.length != args.length) continue;
            boolean ok = true;
            for (int i = 0; ok && i < args.length; i++) ok = cost(types[i], args[i]) >= 0;
            if (ok) applicable.add(candidate);
        }
        List<T> best = new ArrayList<>();
        for (T candidate : applicable) {
            // Keeps each candidate no other strictly beats; tied candidates both survive and make
            // the result ambiguous.
            boolean strict = applicable.stream().anyMatch(other -> other != candidate && better(other, candidate, args));
            if (!strict) best.add(candidate);
        }
        if (best.size() != 1) {
            throw new Failure(new NoSuchMethodException(best.isEmpty()
                    ? "No compatible host member"
                    : "Ambiguous host member; use explicit parameter types"));
        }
        return best.get(0);
    }

    private static boolean better(Executable first, Executable second, Object[] args) {
        Class<?>[] firstTypes = first.getParameterTypes();
        Class<?>[] secondTypes = second.getParameterTypes();
        boolean strict = false;
        for (int i = 0; i < args.length; i++) {
            if (firstTypes[i] == secondTypes[i]) continue;
            int firstCost = cost(firstTypes[i], args[i]);
            int secondCost = cost(secondTypes[i], args[i]);
            // Example: for an Integer argument int costs 1 and long 2, so int wins; for a String
            // argument CharSequence and Object both cost 3, and CharSequence wins as the narrower
            // type.
            if (firstCost < secondCost
                    || firstCost == secondCost && secondTypes[i].isAssignableFrom(firstTypes[i])) {
                strict = true;
            } else {
                return false;
            }
        }
        // No worse everywhere is not enough; at least one position must be strictly better.
        return strict;
    }

    // Conversion cost of passing value as type; -1 means not applicable.
    // Primitive widening is ranked by distance in the descriptor-letter order.
    private static int cost(Class<?> type, Object value) {
        // Null fits any reference type at the cost of a subtype match, but never a primitive.
        if (value == null) return type.isPrimitive() ? -1 : 3;
        Class<?> actual = value.getClass();
        if (type == actual) return 0;
        // A box passed to a reference parameter, such as Integer to Object, costs 3, more than its
        // own primitive.
        if (!type.isPrimitive()) return type.isAssignableFrom(actual) ? 3 : -1;
        if (type == boolean.class) return actual == Boolean.class ? 1 : -1;
        // Each string begins with the boxed value's own primitive, followed by the types it widens
        // to; any other value gets an empty string and is rejected.
        String order = actual == Byte.class ? "BSIJFD"
                : actual == Short.class ? "SIJFD"
                : actual == Character.class ? "CIJFD"
                : actual == Integer.class ? "IJFD"
                : actual == Long.class ? "JFD"
                : actual == Float.class ? "FD"
                : actual == Double.class ? "D" : "";
        int rank = order.indexOf(type == byte.class ? 'B'
                : type == short.class ? 'S'
                : type == char.class ? 'C'
                : type == int.class ? 'I'
                : type == long.class ? 'J'
                : type == float.class ? 'F'
                : type == double.class ? 'D' : '?');
        // Example: a Short passed to float finds 'F' at index 3 in "SIJFD", cost 4; passed to
        // byte, 'B' is absent, so -1.
        return rank < 0 ? -1 : rank + 1;
    }

    private static Field field(Class<?> owner, String name) {
        // The first class up the chain that declares the name wins, so a subclass field shadows a
        // superclass one.
        return members(owner).fields.computeIfAbsent(name, unused -> {
            Class<?> c = owner;
            while (c != null) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new Failure(new NoSuchFieldException(owner.getName() + "#" + name));
        });
    }

    static Object getObjectField(Object target, String name) {
        try { return field(target.getClass(), name).get(target); }
        catch (IllegalAccessException e) { throw new Failure(e); }
    }

    static void setObjectField(Object target, String name, Object value) {
        try { field(target.getClass(), name).set(target, value); }
        catch (IllegalAccessException e) { throw new Failure(e); }
    }

    static int getIntField(Object target, String name) {
        // Field.get boxes an int field as Integer; any other value fails this cast.
        return (Integer) getObjectField(target, name);
    }

    private static void reap() {
        // The polled reference is the stored key itself, which equals matches by identity even
        // after collection.
        for (Reference<?> r; (r = collected.poll()) != null; ) extras.remove(r);
    }

    static synchronized Object getAdditionalInstanceField(Object target, String name) {
        reap();
        // A temporary unqueued key finds the entry through the identity hash and the live
        // referent.
        Map<String, Object> values = extras.get(new IdentityReference(target, false));
        return values == null ? null : values.get(name);
    }

    static synchronized void setAdditionalInstanceField(Object target, String name, Object value) {
        reap();
        extras.computeIfAbsent(new IdentityReference(target, true), unused -> new HashMap<>())
                .put(name, value);
    }

    static synchronized Object removeAdditionalInstanceField(Object target, String name) {
        reap();
        IdentityReference key = new IdentityReference(target, false);
        Map<String, Object> values = extras.get(key);
        if (values == null) return null;
        Object old = values.remove(name);
        // Drops the emptied map so the entry does not linger until the object is collected.
        if (values.isEmpty()) extras.remove(key);
        return old;
    }
}
