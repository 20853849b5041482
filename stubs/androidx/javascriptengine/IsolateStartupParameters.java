// Stand-in for AndroidX JavaScriptEngine (androidx.javascriptengine), which no registry here serves:
// only the members AdBlockEngine calls, written from that caller. Evaluation is handed on to
// GraalJS, so the JavaScript really runs.
package androidx.javascriptengine;

public final class IsolateStartupParameters {
    /** The JavaScriptSandbox default cap on one evaluation's result. */
    int maxEvaluationReturnSizeBytes = 20 * 1024 * 1024;
    long maxHeapSizeBytes;

    public void setMaxHeapSizeBytes(long size) {
        maxHeapSizeBytes = size;
    }

    public void setMaxEvaluationReturnSizeBytes(int size) {
        maxEvaluationReturnSizeBytes = size;
    }
}
