/*
 * Resolves named members of the host app at run time and serves them by key. prepare starts a
 * worker thread that loads the scan result from a cache file or, failing that, scans the base and
 * split APKs and rewrites the cache. Each found entry is then reflected into a Method or Field
 * through the given class loader. The results replace three volatile maps, and a post to the main
 * looper sets ready and runs the callback. call, get and set go through require and requireField,
 * which throw IllegalStateException with the recorded reason for any key that did not resolve.
 */
package io.github.torvetia;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chrome's obfuscated members, found by ChromeDexIndex in Chrome's own APK files and reflected
 * through Chrome's class loader, each under its key. Scanning runs once per Chrome version: the
 * encoded members are cached beside Chrome's data, keyed by its version and the index SCHEMA.
 */
final class ChromeHostResolver {
    /**
     * The cache lives under this name in the host's no-backup files directory.
     */
    private static final String CACHE_FILE = "torvetia_host_members.json";
    /**
     * Used to run onReady, and to set ready, on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each map is replaced whole and never changed in place; volatile lets other threads see the
     * new unmodifiable map once resolve assigns it.
     */
    private static volatile Map<String, Member> members = Collections.emptyMap();
    private static volatile Map<String, String> failures = Collections.emptyMap();
    private static volatile Map<String, Integer> themeAttrs = Collections.emptyMap();
    /**
     * Becomes true only inside the main-looper post, after the maps are in place.
     */
    private static volatile boolean ready;
    private static volatile boolean preparing;

    private ChromeHostResolver() {
    }

    /**
     * Resolves every key off the main thread and then runs onReady on the main looper. A key that
     * fails is recorded with its reason; the others still work. A second call while one is under
     * way is ignored.
     */
    static synchronized void prepare(Application application, ClassLoader loader, Runnable onReady) {
        // A call made while one is running returns at once, and its onReady is never run.
        if (preparing) return;
        preparing = true;
        // ready goes back to false until the new maps are set; the old maps keep serving in the
        // meantime.
        ready = false;
        ReloadWorkers.thread(() -> {
            try {
                resolve(application, loader);
            } catch (Throwable error) {
                Map<String, String> failed = new LinkedHashMap<>();
                for (String key : ChromeDexIndex.KEYS) failed.put(key, describe(error));
                members = Collections.emptyMap();
                failures = failed;
            }
            // The post happens whether resolve succeeded or not, so onReady always runs once for
            // an accepted prepare.
            MAIN.post(() -> {
                ready = true;
                try {
                    onReady.run();
                } finally {
                    // Cleared in finally, so an onReady that throws still lets a later prepare
                    // run.
                    preparing = false;
                }
            });
        }, "Torvetia-host-resolver").start();
    }

    static boolean ready() {
        return ready;
    }

    static boolean preparing() {
        return preparing;
    }

    static boolean has(String key) {
        return members.containsKey(key);
    }

    /** The method under key, or an IllegalStateException saying why it is missing. */
    static Method require(String key) {
        Member member = member(key);
        // A field stored under a method key fails here too.
        if (member instanceof Method method) return method;
        throw new IllegalStateException("Host member is not a method: " + key);
    }

    /** The field under key, or an IllegalStateException saying why it is missing. */
    static Field requireField(String key) {
        Member member = member(key);
        if (member instanceof Field field) return field;
        throw new IllegalStateException("Host member is not a field: " + key);
    }

    /** Calls the method under key on target (null for a static method). */
    static Object call(String key, Object target, Object... args) {
        try {
            // Exceptions thrown by the target method are unwrapped, and their cause is carried in
            // HostReflection.Failure.
            return require(key).invoke(target, args);
        } catch (InvocationTargetException error) {
            throw new HostReflection.Failure(error.getCause());
        } catch (IllegalAccessException error) {
            throw new HostReflection.Failure(error);
        }
    }

    /** Reads the field under key from target (null for a static field). */
    static Object get(String key, Object target) {
        try {
            return requireField(key).get(target);
        } catch (IllegalAccessException error) {
            throw new HostReflection.Failure(error);
        }
    }

    static void set(String key, Object target, Object value) {
        try {
            requireField(key).set(target, value);
        } catch (IllegalAccessException error) {
            throw new HostReflection.Failure(error);
        }
    }

    /** Chrome's theme attribute for a colour role, read from its resource table, or 0. */
    static int themeAttr(Context context, String role) {
        // Returns 0 when the role was not found, which includes every call made before prepare
        // finishes.
        Integer attr = themeAttrs.get(role);
        return attr == null ? 0 : attr;
    }

    private static Member member(String key) {
        Member member = members.get(key);
        if (member != null) return member;
        String reason = failures.get(key);
        // The message adds the recorded reason if there is one, otherwise " (not resolved yet)"
        // while not ready. So a lookup before prepare ends reads "Host member unavailable: k (not
        // resolved yet)".
        throw new IllegalStateException("Host member unavailable: " + key
                + (reason != null ? " (" + reason + ")" : ready ? "" : " (not resolved yet)"));
    }

    private static void resolve(Application application, ClassLoader loader) throws Exception {
        ApplicationInfo info = application.getApplicationInfo();
        List<File> apks = new ArrayList<>();
        // The base APK and every split APK are scanned.
        apks.add(new File(info.sourceDir));
        if (info.splitSourceDirs != null) {
            for (String split : info.splitSourceDirs) apks.add(new File(split));
        }
        PackageInfo version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        // The key joins the version code, the last update time and the schema, so 123, 456 and 7
        // give "123:456:7". A reinstall of the same version changes the update time and forces a
        // rescan.
        String cacheKey = version.getLongVersionCode() + ":" + version.lastUpdateTime + ":" + ChromeDexIndex.SCHEMA;
        // The no-backup directory is left out of the platform's backups.
        File cache = new File(application.getNoBackupFilesDir(), CACHE_FILE);

        Map<String, ChromeDexIndex.Member> found = new LinkedHashMap<>();
        Map<String, String> failed = new LinkedHashMap<>();
        Map<String, Integer> attrs = new HashMap<>();
        // readCache may fill the maps partly before it fails, so they are emptied before the scan
        // fills them.
        if (!readCache(cache, cacheKey, found, failed, attrs)) {
            found.clear();
            failed.clear();
            attrs.clear();
            ChromeDexIndex.Result result = ChromeDexIndex.scan(apks);
            found.putAll(result.members());
            failed.putAll(result.failures());
            attrs.putAll(ChromeThemeAttrs.scan(apks));
            // Scan failures are cached as well, so a key that failed stays failed without a rescan
            // until the cache key changes.
            writeCache(cache, cacheKey, found, failed, attrs);
        }

        Map<String, Member> reflected = new HashMap<>();
        // A reflection failure is recorded for its key alone; the other keys keep their members.
        found.forEach((key, value) -> {
            try {
                reflected.put(key, reflect(value, loader));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                failed.put(key, describe(error));
            }
        });
        // Any expected key that nothing reported gets "Not found"; putIfAbsent keeps a more
        // specific reason already recorded.
        for (String key : ChromeDexIndex.KEYS) {
            if (!reflected.containsKey(key)) failed.putIfAbsent(key, "Not found");
        }
        // All three maps are published only at the end, so readers see the old set or the complete
        // new one.
        members = Collections.unmodifiableMap(reflected);
        failures = Collections.unmodifiableMap(failed);
        themeAttrs = Collections.unmodifiableMap(attrs);
    }

    private static Member reflect(ChromeDexIndex.Member member, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> owner = type(member.owner(), loader);
        Member result;
        if (member.isField()) {
            Field field = owner.getDeclaredField(member.name());
            // The field type must match exactly; a changed type counts as not found, so a member
            // with another signature is never used.
            if (field.getType() != type(member.result(), loader)) {
                throw new NoSuchFieldException("Field type changed: " + member.name());
            }
            result = field;
        } else {
            Class<?>[] parameters = new Class<?>[member.parameters().size()];
            for (int index = 0; index < parameters.length; index++) {
                parameters[index] = type(member.parameters().get(index), loader);
            }
            Method method = owner.getDeclaredMethod(member.name(), parameters);
            // getDeclaredMethod matches only the name and parameters, so the return type is
            // checked separately.
            if (method.getReturnType() != type(member.result(), loader)) {
                throw new NoSuchMethodException("Return type changed: " + member.name());
            }
            result = method;
        }
        // The static flag must match the scan's. A mismatch is reported as NoSuchFieldException
        // even for methods.
        if (Modifier.isStatic(result.getModifiers()) != member.isStatic()) {
            throw new NoSuchFieldException("Static modifier changed: " + member.name());
        }
        ((java.lang.reflect.AccessibleObject) result).setAccessible(true);
        return result;
    }

    /** The class for a dex type descriptor such as I, [J or Lorg/chromium/url/GURL;. */
    private static Class<?> type(String descriptor, ClassLoader loader) throws ClassNotFoundException {
        // The descriptor's first character decides its kind; primitive codes map straight to their
        // classes.
        switch (descriptor.charAt(0)) {
            case 'V': return void.class;
            case 'Z': return boolean.class;
            case 'B': return byte.class;
            case 'S': return short.class;
            case 'C': return char.class;
            case 'I': return int.class;
            case 'J': return long.class;
            case 'F': return float.class;
            case 'D': return double.class;
            // For arrays, Class.forName takes the descriptor with dots, so only slashes change:
            // [Lorg/x/Y; becomes [Lorg.x.Y;, and [J stays as it is.
            case '[': return Class.forName(descriptor.replace('/', '.'), false, loader);
            case 'L':
                // Drops the leading L and trailing ; and swaps slashes, so Lorg/chromium/url/GURL;
                // becomes org.chromium.url.GURL; false means the class is loaded without being
                // initialised.
                return Class.forName(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'),
                        false, loader);
            default: throw new ClassNotFoundException("Invalid type descriptor: " + descriptor);
        }
    }

    private static boolean readCache(File cache, String key, Map<String, ChromeDexIndex.Member> found,
                                     Map<String, String> failed, Map<String, Integer> attrs) {
        try {
            // Any problem reading the file returns false, and resolve then scans.
            if (!cache.isFile()) return false;
            JSONObject json = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
            // A different key means the cache belongs to another version or schema.
            if (!key.equals(json.optString("key"))) return false;
            // getJSONObject throws when a section is missing, so a file without all three sections
            // counts as unreadable.
            JSONObject stored = json.getJSONObject("members");
            for (Iterator<String> names = stored.keys(); names.hasNext(); ) {
                String name = names.next();
                // A damaged entry makes the whole cache count as missing, so the scan runs again.
                found.put(name, ChromeDexIndex.Member.decode(stored.getString(name)));
            }
            JSONObject failures = json.getJSONObject("failures");
            for (Iterator<String> names = failures.keys(); names.hasNext(); ) {
                String name = names.next();
                failed.put(name, failures.getString(name));
            }
            JSONObject theme = json.getJSONObject("theme");
            for (Iterator<String> names = theme.keys(); names.hasNext(); ) {
                String name = names.next();
                attrs.put(name, theme.getInt(name));
            }
            return true;
        } catch (Exception unreadable) {
            return false;
        }
    }

    private static void writeCache(File cache, String key, Map<String, ChromeDexIndex.Member> found,
                                   Map<String, String> failed, Map<String, Integer> attrs) {
        try {
            JSONObject members = new JSONObject();
            for (Map.Entry<String, ChromeDexIndex.Member> entry : found.entrySet()) {
                members.put(entry.getKey(), entry.getValue().encode());
            }
            JSONObject json = new JSONObject()
                    .put("key", key)
                    .put("members", members)
                    .put("failures", new JSONObject(failed))
                    .put("theme", new JSONObject(attrs));
            // The data is written to a .tmp file and then renamed, so a half-written file never
            // sits under the cache name; if the rename fails, the temporary file is removed.
            File temporary = new File(cache.getPath() + ".tmp");
            Files.write(temporary.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            if (!temporary.renameTo(cache)) temporary.delete();
        } catch (Exception ignored) {
            // Without a cache the next start scans again.
        }
    }

    private static String describe(Throwable error) {
        // Uses the message when there is one, else the exception's simple class name.
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
}
