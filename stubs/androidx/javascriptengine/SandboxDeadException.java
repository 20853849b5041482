// Stand-in for AndroidX JavaScriptEngine (androidx.javascriptengine), which no registry here serves:
// only the members AdBlockEngine calls, written from that caller. Evaluation is handed on to
// GraalJS, so the JavaScript really runs.
package androidx.javascriptengine;

/** The sandbox that ran an isolate is gone; every later call on it fails with this. */
public final class SandboxDeadException extends Exception {
    public SandboxDeadException(String message) {
        super(message);
    }
}
