/*
 * Drives CDP auto-attach for child targets and tracks each attached session as a Lease from
 * admission to release. enable and disable chain root-session Target.setAutoAttach commands on
 * rootOperation, so each one waits for the previous one. attached admits or rejects a new session.
 * retire tears a session and its descendants down: it removes the registration, turns nested
 * auto-attach off and sends detachFromTarget. Completion callbacks run on loop, and the volatile
 * counters report this work; failures that leave a target in an unknown state call
 * transport.abort.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Frame-target attach lifecycle. */
final class AdBlockFrameTargets {
  /**
   * Auto-attach settings for the root session and each admitted iframe: iframes, service workers
   * and shared workers are included, and the final typeless entry excludes all other target types.
   */
  private static final Map<String, Object> ENABLE =
      Map.of(
          "autoAttach", true, "waitForDebuggerOnStart", false, "flatten", true,
          "filter", List.of(
              Map.of("type", "iframe", "exclude", false),
              Map.of("type", "service_worker", "exclude", false),
              Map.of("type", "shared_worker", "exclude", false),
              Map.of("exclude", true)));

  /**
   * Turns auto-attach off; sent to an iframe session before it is detached, and to the root
   * session by disable.
   */
  private static final Map<String, Object> DISABLE =
      Map.of("autoAttach", false, "waitForDebuggerOnStart", false, "flatten", true);

  private static final Set<String> SUPPORTED_TYPES =
      Set.of("iframe", "worker", "service_worker", "shared_worker");

  private final Transport transport;
  private final Registrations registrations;
  private final ScheduledExecutorService loop;
  private final long timeout;
  /**
   * Sessions by id in attach order. A retiring lease stays here until its teardown ends or times
   * out, so it still counts toward the 48-session cap and still blocks a repeated attach of the
   * same id.
   */
  private final Map<String, Lease> children = new LinkedHashMap<>();
  private CompletableFuture<?> rootOperation = CompletableFuture.completedFuture(null);
  private boolean enabled;
  /**
   * enabled records the request; accepting is set only when the enable step actually runs on loop,
   * and attached rejects sessions while it is false.
   */
  private boolean accepting;
  private boolean closed;
  /**
   * waiting counts admitted sessions still setting up and connected counts those fully set up;
   * released counts finished teardowns and failures counts timeouts and errors.
   */
  volatile int waiting;
  volatile int connected;
  volatile long released;
  volatile long failures;

  AdBlockFrameTargets(
      Transport transport, Registrations registrations, ScheduledExecutorService loop, long timeout) {
    this.transport = transport;
    this.registrations = registrations;
    this.loop = loop;
    this.timeout = timeout;
  }

  /**
   * Repeated enables, and any enable after close, return the pending operation unchanged. The
   * handle step discards an earlier failure, so enable still runs after a failed disable.
   */
  CompletableFuture<?> enable() {
    if (closed || enabled) return rootOperation;
    enabled = true;
    return rootOperation =
        rootOperation
            .handle((ignored, ignoredError) -> null)
            .thenComposeAsync(
                ignored -> {
                  // Rechecked on loop because disable or close may have run since this step was
                  // queued.
                  if (closed || !enabled) return CompletableFuture.completedFuture(null);
                  accepting = true;
                  return send("", "Target.setAutoAttach", ENABLE);
                },
                loop)
            .whenCompleteAsync(
                (done, error) -> {
                  if (error == null) return;
                  // A failed root command resets both flags, so a later enable can try again.
                  failures++;
                  enabled = false;
                  accepting = false;
                  transport.abort();
                },
                loop);
  }

  void attached(
      String id, String parent, String type, String url, boolean waitingForDebugger) {
    attached(id, parent, type, url, "", waitingForDebugger);
  }

  void attached(
      String id, String parent, String type, String url, String loaderId,
      boolean waitingForDebugger) {
    // Ignores an empty id or one already known, so a repeated attach event never creates a second
    // lease.
    if (id.isEmpty() || children.containsKey(id)) return;
    Lease child = new Lease(id, parent, "iframe".equals(type), waitingForDebugger);
    // The lease is stored before the checks so that a rejected session is still detached through
    // retire.
    children.put(id, child);
    // Rejects a session after close, while not accepting, for an unsupported type, or above 48
    // sessions counting this one, so the 49th is refused. It also rejects a session whose parent
    // is unknown or already retiring; an empty parent means the root session.
    if (closed || !accepting || !SUPPORTED_TYPES.contains(type)
        || children.size() > 48
        || !parent.isEmpty() && (!children.containsKey(parent) || children.get(parent).retiring)) {
      retire(child);
      return;
    }

    // counted lets forget and retire undo this count exactly once.
    waiting++;
    child.counted = true;
    child.deadline =
        loop.schedule(
            () -> {
              if (child.retiring) return;
              failures++;
              retire(child);
            },
            timeout,
            TimeUnit.MILLISECONDS);
    CompletableFuture<?> resumed = resume(child);
    CompletableFuture<?> registered;
    try {
      // A synchronous throw becomes a failed future, so it takes the same retire path as an
      // asynchronous failure.
      registered = registrations.prepare(id, parent, url, type, loaderId);
    } catch (RuntimeException error) {
      registered = failed(error);
    }
    // Setup needs the debugger resume, the registration and, for iframes, nested auto-attach so
    // their own children are reported; any failure retires the session.
    CompletableFuture.allOf(
            resumed,
            registered,
            "iframe".equals(type)
                ? send(id, "Target.setAutoAttach", ENABLE)
                : CompletableFuture.completedFuture(null))
        .whenCompleteAsync(
            (done, error) -> {
              if (child.retiring) return;
              if (error != null) {
                failures++;
                retire(child);
                return;
              }
              // Success stops the deadline and moves the lease from waiting to connected.
              child.deadline.cancel(false);
              child.deadline = null;
              waiting--;
              connected++;
              child.ready = true;
            },
            loop);
  }

  /**
   * Releases a target paused on start. An error clears waitingForDebugger when the session is
   * detached or the target is gone; otherwise it aborts the transport. The returned future still
   * carries the original error.
   */
  private CompletableFuture<?> resume(Lease child) {
    if (!child.waitingForDebugger) return CompletableFuture.completedFuture(null);
    return send(child.session, "Runtime.runIfWaitingForDebugger", Collections.emptyMap())
        .whenCompleteAsync(
            (done, error) -> {
              if (error == null || child.detached || isGoneTargetError(error)) {
                child.waitingForDebugger = false;
                return;
              }
              transport.abort();
            },
            loop);
  }

  /**
   * Handles a target's own detach: no further commands are sent, a pending retirement completes
   * normally, and child sessions are detached recursively. An unknown id is ignored.
   */
  void detached(String id) {
    Lease child = children.get(id);
    if (child == null) return;
    child.detached = true;
    forget(child);
    registrations.detached(id);
    if (child.retirement != null) child.retirement.complete(null);
    for (Lease grandchild : new ArrayList<>(children.values())) {
      if (grandchild.parent.equals(id)) detached(grandchild.session);
    }
  }

  /**
   * Undoes the counters and cancels the deadline. It does nothing for a lease already removed, so
   * the watchdog, detach and teardown paths may all call it.
   */
  private void forget(Lease child) {
    if (children.remove(child.session) == null) return;
    if (child.counted) {
      if (!child.ready) waiting--; else connected--;
      child.counted = false;
    }
    if (child.deadline != null) {
      child.deadline.cancel(false);
      child.deadline = null;
    }
    child.retiring = true;
  }

  /**
   * Runs once per lease; later calls return the same retirement future. The counters drop at once,
   * but the lease leaves children only when teardown ends. Descendant retirements are awaited
   * before this session is detached.
   */
  private CompletableFuture<Void> retire(Lease child) {
    if (child.retirement != null) return child.retirement;
    if (child.counted) {
      if (!child.ready) waiting--; else connected--;
      child.counted = false;
    }
    if (child.deadline != null) {
      child.deadline.cancel(false);
      child.deadline = null;
    }
    child.retiring = true;
    child.retirement = new CompletableFuture<>();
    CompletableFuture<?> resumed = resume(child);
    List<CompletableFuture<?>> descendants = new ArrayList<>();
    for (Lease descendant : new ArrayList<>(children.values())) {
      if (descendant.parent.equals(child.session)) descendants.add(retire(descendant));
    }
    CompletableFuture<?> removed;
    try {
      removed = registrations.remove(child.session);
    } catch (RuntimeException error) {
      removed = failed(error);
    }
    // A registration-removal error fails teardown only for iframes; for other targets it is
    // discarded.
    @SuppressWarnings("unchecked")
    CompletableFuture<Object> normalizedRemoval =
        (CompletableFuture<Object>)
            (child.isIframe ? removed : removed.handle((done, error) -> null));
    // If teardown is still pending after timeout milliseconds, it fails with a TimeoutException
    // and the lease is dropped; for an iframe the transport is also aborted.
    ScheduledFuture<?> watchdog =
        loop.schedule(
            () -> {
              if (child.retirement.isDone()) return;
              failures++;
              if (child.isIframe) transport.abort();
              forget(child);
              child.retirement.completeExceptionally(new TimeoutException("iframe cleanup"));
            },
            timeout,
            TimeUnit.MILLISECONDS);
    // An iframe still attached has nested auto-attach turned off, and then the session is detached
    // through its parent session. Both steps are skipped once the target has detached itself.
    CompletableFuture.allOf(
            resumed, normalizedRemoval, CompletableFuture.allOf(descendants.toArray(CompletableFuture[]::new)))
        .thenComposeAsync(
            ignored ->
                child.detached || !child.isIframe
                    ? CompletableFuture.completedFuture(null)
                    : send(child.session, "Target.setAutoAttach", DISABLE),
            loop)
        .thenComposeAsync(
            ignored ->
                child.detached
                    ? CompletableFuture.completedFuture(null)
                    : send(child.parent, "Target.detachFromTarget", Map.of("sessionId", child.session)),
            loop)
        .whenCompleteAsync(
            (done, error) -> {
              // released also counts teardowns that the watchdog already failed. Only a
              // non-gone-target error on a still attached iframe fails the retirement and aborts;
              // every other outcome completes it.
              watchdog.cancel(false);
              forget(child);
              released++;
              if (error != null && !child.detached && child.isIframe
                  && !isGoneTargetError(error)) {
                if (!child.retirement.isDone()) {
                  failures++;
                  transport.abort();
                  child.retirement.completeExceptionally(error);
                }
              } else {
                child.retirement.complete(null);
              }
            },
            loop);
    return child.retirement;
  }

  /**
   * Retires every lease and waits for them and for the prior root operation before turning root
   * auto-attach off. A failed retirement skips that command and, like a failed command, counts a
   * failure and aborts.
   */
  CompletableFuture<?> disable() {
    enabled = false;
    accepting = false;
    List<CompletableFuture<?>> cleanup = new ArrayList<>();
    for (Lease child : new ArrayList<>(children.values())) cleanup.add(retire(child));
    cleanup.add(rootOperation);
    return rootOperation =
        CompletableFuture.allOf(cleanup.toArray(CompletableFuture[]::new))
            .thenComposeAsync(
                ignored -> send("", "Target.setAutoAttach", DISABLE),
                loop)
            .whenCompleteAsync(
                (done, error) -> {
                  if (error == null) return;
                  failures++;
                  transport.abort();
                },
                loop);
  }

  CompletableFuture<?> close() {
    // After close, enable does nothing and attached retires every new session.
    closed = true;
    return disable();
  }

  private CompletableFuture<?> send(String session, String method, Map<String, Object> params) {
    try {
      return transport.command(session, method, params);
    } catch (RuntimeException error) {
      return failed(error);
    }
  }

  private static boolean isGoneTargetError(Throwable error) {
    return CdpErrors.isGoneTarget(error);
  }

  static <T> CompletableFuture<T> failed(Throwable error) {
    var result = new CompletableFuture<T>();
    result.completeExceptionally(error);
    return result;
  }

  interface Transport {
    CompletableFuture<?> command(String session, String method, Map<String, Object> params);
    void abort();
  }

  /**
   * The five-argument form drops type and loaderId by default.
   */
  interface Registrations {
    default CompletableFuture<?> prepare(
        String id, String parent, String url, String type, String loaderId) {
      return prepare(id, parent, url);
    }

    CompletableFuture<?> prepare(String id, String parent, String url);
    CompletableFuture<?> remove(String id);
    void detached(String id);
  }

  /**
   * counted means the lease adds to waiting while not ready, or to connected once ready. retiring
   * is set when teardown or detach begins.
   */
  private final class Lease {
    final String session;
    final String parent;
    final boolean isIframe;
    boolean waitingForDebugger;
    boolean counted;
    boolean ready;
    boolean detached;
    boolean retiring;
    ScheduledFuture<?> deadline;
    CompletableFuture<Void> retirement;

    Lease(String session, String parent, boolean isIframe, boolean waitingForDebugger) {
      this.session = session;
      this.parent = parent;
      this.isIframe = isIframe;
      this.waitingForDebugger = waitingForDebugger;
    }
  }
}
