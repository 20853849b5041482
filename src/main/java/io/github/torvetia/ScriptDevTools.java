/*
 * Talks to the browser's DevTools protocol for one tab over an abstract-namespace local socket
 * owned by this same process. The constructor first reads the target list to confirm the tab is a
 * page, then reconnects, upgrades to that page's endpoint and starts a reader thread. Each command
 * gets an id and a Pending entry, a deadline on the shared timer thread, and a write queued on a
 * single writer thread. The reader completes entries by id and forwards events. All shutdown goes
 * through closeWithReason, which fails every call still waiting.
 */
package io.github.torvetia;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScriptDevTools implements AutoCloseable {
  /**
   * Shared by every instance, so one daemon thread fires all command deadlines; stopDeadlines ends
   * it for the whole process.
   */
  private static final ScheduledExecutorService deadlines =
      Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Userscript-CDP-timeout");
        thread.setDaemon(true);
        return thread;
      });

  private final Consumer<JSONObject> events;
  private final Consumer<String> disconnected;
  /**
   * Both are written only inside closeWithReason under the monitor; volatile lets the reader loop
   * and isClosed see them without locking.
   */
  private volatile boolean closed;
  private volatile String closeReason;
  private LocalSocket socket;
  private DevToolsWire wire;
  /**
   * One thread sends requests in submission order; close shuts it down, after which execute
   * rejects new writes.
   */
  private final ExecutorService writes = Executors.newSingleThreadExecutor(r -> {
    Thread thread = ReloadWorkers.thread(r, "Chrome-CDP-write");
    thread.setDaemon(true);
    return thread;
  });
  private final AtomicInteger sequence = new AtomicInteger();
  /**
   * Maps request id to the waiting call. Removal always passes both id and entry, so only one of
   * reader, deadline, cleanup or sessionsDetached can claim it.
   */
  private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();

  boolean isClosed() {
    return closed;
  }

  /**
   * Waits in one-second steps until the timer thread has fully stopped; an interrupt during the
   * wait is remembered and restored afterwards instead of ending the wait.
   */
  static void stopDeadlines() {
    deadlines.shutdownNow();
    boolean interrupted = false;
    while (!deadlines.isTerminated()) {
      try {
        deadlines.awaitTermination(1, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
  }

  /**
   * If anything fails, close runs before rethrowing so the socket and writer thread are released.
   */
  ScriptDevTools(int tabId, Consumer<JSONObject> events,
      Consumer<String> disconnected) throws Exception {
    this.events = events;
    this.disconnected = disconnected;
    try {
      wire = connect();
      JSONArray targets = new JSONArray(wire.targets());
      boolean pageFound = false;
      for (int i = 0; i < targets.length(); i++) {
        JSONObject target = targets.getJSONObject(i);
        // Both the id and the type "page" must match on the same target; |= keeps scanning the
        // rest.
        pageFound |= target.optString("id").equals(String.valueOf(tabId))
            && target.optString("type").equals("page");
      }
      // The first connection only serves the target list and is closed before the second one is
      // opened.
      closeSocket();
      if (!pageFound) throw new IOException("当前标签页的脚本预注册入口不可用");
      wire = connect();
      wire.upgrade("/devtools/page/" + tabId);
      // A timeout of 0 blocks reads indefinitely, since the reader waits for events; the 5-second
      // limit from connect covers only the handshake.
      socket.setSoTimeout(0);
      Thread reader = ReloadWorkers.thread(this::read,
          "Userscript-CDP-" + tabId);
      reader.setDaemon(true);
      reader.start();
    } catch (Exception e) {
      close();
      throw e;
    }
  }

  /**
   * Tries the per-process name first (for pid 1234, chrome_devtools_remote_1234), then the shared
   * name; each failure closes its socket and the last error becomes the cause.
   */
  private DevToolsWire connect() throws IOException {
    String baseName = "chrome_devtools_remote";
    IOException cause = null;
    for (String name : new String[]{
        baseName + "_" + android.os.Process.myPid(), baseName}) {
      try {
        socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(name,
            LocalSocketAddress.Namespace.ABSTRACT));
        socket.setSoTimeout(5000);
        // Only accept a debugging socket owned by this very process.
        Credentials peer = socket.getPeerCredentials();
        // Both pid and uid of the peer must equal this process's, otherwise that name counts as a
        // failed attempt.
        if (peer.getPid() != android.os.Process.myPid()
            || peer.getUid() != android.os.Process.myUid())
          throw new IOException("调试服务不属于当前 Chrome");
        return new DevToolsWire(
            new BufferedInputStream(socket.getInputStream()),
            socket.getOutputStream());
      } catch (IOException e) {
        cause = e;
        closeSocket();
      }
    }
    throw new CdpErrors.ServiceUnavailableException(
        "Chrome 本地脚本预注册服务不可用", cause);
  }

  /**
   * One-shot reload: opens a connection with no-op callbacks, sends Page.reload and closes. A
   * negative id or any failure yields false.
   */
  static boolean reloadTab(int tabId) {
    if (tabId < 0) return false;
    try (ScriptDevTools worker = new ScriptDevTools(tabId,
        event -> {
        }, reason -> {
        })) {
      worker.command("Page.reload", new JSONObject());
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  JSONObject command(String method, JSONObject params) throws Exception {
    return command("", method, params);
  }

  JSONObject command(String session, String method, JSONObject params)
      throws Exception {
    // Waits 11 seconds, one beyond the 10-second deadline, so the deadline normally fails the
    // future first with its own message. Only root-session calls (empty session) close the
    // connection on timeout.
    return commandAsync(session, method, params, 10_000,
        session.isEmpty()).get(11, TimeUnit.SECONDS);
  }

  CompletableFuture<JSONObject> commandAsync(String method, JSONObject params,
      long timeoutMillis) {
    return commandAsync(method, params, timeoutMillis, true);
  }

  CompletableFuture<JSONObject> commandAsync(String method, JSONObject params,
      long timeoutMillis, boolean timeoutClosesConnection) {
    return commandAsync("", method, params, timeoutMillis,
        timeoutClosesConnection);
  }

  CompletableFuture<JSONObject> commandAsync(String session, String method,
      JSONObject params, long timeoutMillis,
      boolean timeoutClosesConnection) {
    CompletableFuture<JSONObject> result = new CompletableFuture<>();
    Pending response = new Pending(session, result);
    int id;
    // Registering under the same monitor as closeWithReason means a call is either rejected here
    // or seen by close's sweep.
    synchronized (this) {
      if (closed) {
        result.completeExceptionally(new IOException(closeReason));
        return result;
      }
      id = sequence.incrementAndGet();
      pending.put(id, response);
    }
    ScheduledFuture<?> timeout = deadlines.schedule(() -> {
      // Acts only if the entry is still unclaimed; when requested, closing first fails every other
      // waiting call with the same message.
      if (pending.remove(id, response) && !result.isDone()) {
        String message = method + " 等待 Chrome 确认超时";
        if (timeoutClosesConnection) closeWithReason(message);
        result.completeExceptionally(new IOException(message));
      }
    }, timeoutMillis, TimeUnit.MILLISECONDS);
    // Whatever completes the future, including caller cancellation, stops the timer and drops the
    // entry.
    result.whenComplete((ignored, failure) -> {
          timeout.cancel(false);
          pending.remove(id, response);
        });
    try {
      writes.execute(() -> {
        // Skips requests that timed out or were cancelled while queued.
        if (result.isDone()) return;
        try {
          JSONObject request = new JSONObject().put("id", id)
              .put("method", method).put("params", params);
          if (!session.isEmpty()) request.put("sessionId", session);
          wire.sendLarge(request.toString());
        } catch (Exception e) {
          // A write failure fails this and every other waiting call, with a reason naming the
          // method and exception type.
          closeWithReason(
              method + " 写入失败（" + e.getClass().getSimpleName() + "）");
        }
      });
    } catch (RejectedExecutionException e) {
      // Reached once close has shut the writer down.
      result.completeExceptionally(new IOException(closeReason, e));
    }
    return result;
  }

  /**
   * Messages without an id are events, except a root-level Inspector.detached, which ends the loop
   * with a reason naming its detach reason if given. Responses with an unknown id, for example
   * already timed out, are skipped.
   */
  private void read() {
    String reason = "Chrome 调试连接已关闭";
    try {
      while (!closed) {
        JSONObject message = new JSONObject(wire.receive());
        if (!message.has("id")) {
          if ("Inspector.detached".equals(message.optString("method"))
              && !message.has("sessionId")) {
            JSONObject params = message.optJSONObject("params");
            String detachReason = params == null ? ""
                : params.optString("reason");
            reason = detachReason.isEmpty()
                ? "Chrome 已分离此标签页的调试连接"
                : "Chrome 已分离此标签页的调试连接（"
                + detachReason + "）";
            break;
          }
          events.accept(message);
          continue;
        }
        int id = message.getInt("id");
        JSONObject error = message.optJSONObject("error");
        // A success response without result throws here and ends the loop through the generic
        // catch.
        JSONObject result = error == null ? message.getJSONObject("result")
            : null;
        Pending response = pending.remove(id);
        if (response == null) continue;
        CompletableFuture<JSONObject> callFuture = response.result();
        if (error != null) {
          callFuture.completeExceptionally(
              new CdpErrors.ProtocolException(error.optInt("code"),
                  error.optString("message")));
        } else {
          callFuture.complete(result);
        }
      }
    } catch (EOFException e) {
      reason = "Chrome 已结束此标签页的调试连接";
    } catch (IOException e) {
      reason = "读取调试连接失败（" + e.getMessage() + "）";
    } catch (Exception e) {
      reason = "调试消息处理失败（" + e.getClass().getSimpleName() + "）";
    } finally {
      // closeReason may differ from reason when an earlier close already set it, since the first
      // reason is kept.
      closeWithReason(reason);
      disconnected.accept(closeReason);
    }
  }

  /**
   * Each step's failure is ignored so the later steps still run; the null check makes repeated
   * calls harmless.
   */
  private void closeSocket() {
    if (socket == null) return;
    try {
      socket.shutdownInput();
    } catch (IOException ignored) {
    }
    try {
      socket.shutdownOutput();
    } catch (IOException ignored) {
    }
    try {
      socket.close();
    } catch (IOException ignored) {
    }
    socket = null;
  }

  @Override
  public void close() {
    closeWithReason("调试连接已关闭");
  }

  void close(String reason) {
    closeWithReason(reason == null || reason.isEmpty() ? "调试连接已关闭" : reason);
  }

  /**
   * Fails only calls with a non-empty session in the given set; the conditional remove keeps a
   * concurrent response from completing the same call.
   */
  void sessionsDetached(Set<String> sessions) {
    pending.forEach((id, response) -> {
      if (!response.session().isEmpty() && sessions.contains(response.session())
          && pending.remove(id, response))
        response.result().completeExceptionally(
            new CdpErrors.SessionDetachedException());
    });
  }

  /**
   * Runs once: later calls return early and the first reason stays.
   */
  private synchronized void closeWithReason(String reason) {
    if (closed) return;
    closeReason = reason;
    closed = true;
    closeSocket();
    writes.shutdownNow();
    for (Pending response : pending.values())
      response.result().completeExceptionally(new IOException(reason));
    pending.clear();
  }

  /**
   * session is empty for commands on the root connection.
   */
  private record Pending(String session, CompletableFuture<JSONObject> result) {
  }
}
