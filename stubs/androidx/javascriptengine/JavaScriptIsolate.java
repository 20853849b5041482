// Stand-in for AndroidX JavaScriptEngine (androidx.javascriptengine), which no registry here serves:
// only the members AdBlockEngine calls, written from that caller. Evaluation is handed on to
// GraalJS, so the JavaScript really runs.
package androidx.javascriptengine;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * One JavaScript global scope, run on a thread of its own. An evaluation's result is its last
 * value as a string; a returned Promise is awaited and its settled value taken instead.
 */
public final class JavaScriptIsolate implements AutoCloseable {
    private final int maxReturnBytes;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread worker = new Thread(runnable, "JavaScriptIsolate");
        worker.setDaemon(true);
        return worker;
    });
    private final Context context;
    private volatile boolean closed;

    JavaScriptIsolate(IsolateStartupParameters parameters) {
        maxReturnBytes = parameters.maxEvaluationReturnSizeBytes;
        try {
            context = thread.submit(() -> Context.newBuilder("js")
                    .option("engine.WarnInterpreterOnly", "false")
                    .build()).get();
        } catch (Exception error) {
            thread.shutdownNow();
            throw new IllegalStateException("JavaScript engine failed to start", error);
        }
    }

    public ListenableFuture<String> evaluateJavaScriptAsync(String code) {
        SettableFuture<String> result = SettableFuture.create();
        if (closed) {
            result.setException(new IllegalStateException("Isolate is closed"));
            return result;
        }
        thread.execute(() -> {
            if (result.isCancelled()) return;
            try {
                Value value = context.eval("js", code);
                if (value.canInvokeMember("then")) {
                    Consumer<Value> fulfilled = settled -> complete(result, settled);
                    Consumer<Value> rejected = reason -> result.setException(
                            new IllegalStateException("Promise rejected: " + reason));
                    value.invokeMember("then", fulfilled, rejected);
                    // GraalJS drains its promise jobs when an eval ends, so an empty one settles
                    // the chain registered above.
                    context.eval("js", "");
                } else {
                    complete(result, value);
                }
            } catch (PolyglotException error) {
                result.setException(new IllegalStateException(error.getMessage(), error));
            } catch (RuntimeException error) {
                result.setException(error);
            }
        });
        return result;
    }

    private void complete(SettableFuture<String> result, Value value) {
        String text = value.isNull() ? "" : value.isString() ? value.asString() : value.toString();
        if (text.getBytes(StandardCharsets.UTF_8).length > maxReturnBytes) {
            result.setException(new IllegalStateException("Evaluation result exceeds "
                    + maxReturnBytes + " bytes"));
        } else {
            result.set(text);
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        thread.execute(() -> context.close(true));
        thread.shutdown();
    }
}
