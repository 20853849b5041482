// Stand-in for AndroidX JavaScriptEngine (androidx.javascriptengine), which no registry here serves:
// only the members AdBlockEngine calls, written from that caller. Evaluation is handed on to
// GraalJS, so the JavaScript really runs.
package androidx.javascriptengine;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

public final class JavaScriptSandbox implements AutoCloseable {
    private static final Set<String> FEATURES = Set.of(
            "JS_FEATURE_PROMISE_RETURN",
            "JS_FEATURE_EVALUATE_WITHOUT_TRANSACTION_LIMIT",
            "JS_FEATURE_ISOLATE_TERMINATION",
            "JS_FEATURE_ISOLATE_MAX_HEAP_SIZE");

    private boolean closed;

    private JavaScriptSandbox() {
    }

    public static boolean isSupported() {
        return true;
    }

    public static ListenableFuture<JavaScriptSandbox> createConnectedInstanceAsync(Context context) {
        return Futures.immediateFuture(new JavaScriptSandbox());
    }

    public boolean isFeatureSupported(String feature) {
        return FEATURES.contains(feature);
    }

    public synchronized JavaScriptIsolate createIsolate(IsolateStartupParameters parameters) {
        if (closed) throw new IllegalStateException("Sandbox is closed");
        return new JavaScriptIsolate(parameters);
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
