/*
 * Runs an ad-blocking rule engine inside an AndroidX JavaScriptSandbox isolate and exposes its
 * JavaScript calls as Java methods. Factory connects one shared sandbox on demand, checks the
 * required features, and starts each isolate with a random session ID plus engine.js, which must
 * answer "ready". prepare then loads filter lists into the isolate, reusing compiled exports from
 * a cache where it can, and stores the resulting status. After that, match, matchPopup, cosmetic,
 * scriptletsForHost and appendRule run asynchronously through evaluate, which caps in-flight calls
 * and marks the engine failed on errors. Two small LRU caches hold match and per-host scriptlet
 * results; engine resource files are read once per process.
 */
package io.github.torvetia;

import android.content.Context;

import androidx.javascriptengine.IsolateStartupParameters;
import androidx.javascriptengine.JavaScriptIsolate;
import androidx.javascriptengine.JavaScriptSandbox;
import androidx.javascriptengine.SandboxDeadException;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdBlockEngine implements AutoCloseable, AdBlockLists.IncludePlanner {
  /**
   * Owns the single sandbox connection shared by every engine it creates; borrowers counts
   * retain/release pairs so closeIfUnused can tell whether anyone still holds the sandbox.
   */
  static final class Factory implements AutoCloseable {
    private final Context context;
    private JavaScriptSandbox sandbox;
    private int borrowers;

    Factory(Context context) {
      this.context = context;
    }

    /**
     * Connects the sandbox on the first call, or again after close reset it to null; later calls
     * reuse it and only create a new isolate.
     */
    synchronized AdBlockEngine create() throws Exception {
      AdBlockResources.ensureLoaded();
      if (sandbox == null) {
        if (!JavaScriptSandbox.isSupported()) {
          throw new IllegalStateException("系统 WebView 不支持 JavaScriptSandbox");
        }
        ListenableFuture<JavaScriptSandbox> future =
            JavaScriptSandbox.createConnectedInstanceAsync(context);
        try {
          sandbox = future.get(15, TimeUnit.SECONDS);
        } catch (Exception error) {
          // Cancels the connection attempt on timeout or failure before rethrowing, so the next
          // create starts a fresh connect.
          future.cancel(false);
          throw error;
        }
        for (String feature : REQUIRED_FEATURES) {
          if (!sandbox.isFeatureSupported(feature)) {
            // Closing here leaves sandbox null, so a later create reconnects instead of reusing a
            // sandbox that lacks a feature.
            close();
            throw new IllegalStateException("系统 WebView 缺少广告引擎能力：" + feature);
          }
        }
      }
      // Both features are in REQUIRED_FEATURES, which were checked when this sandbox connected, so
      // the heap and return-size limits are applied.
      IsolateStartupParameters parameters = new IsolateStartupParameters();
      if (sandbox.isFeatureSupported("JS_FEATURE_ISOLATE_MAX_HEAP_SIZE")) {
        parameters.setMaxHeapSizeBytes(MAX_ISOLATE_HEAP_BYTES);
      }
      if (sandbox.isFeatureSupported("JS_FEATURE_EVALUATE_WITHOUT_TRANSACTION_LIMIT")) {
        parameters.setMaxEvaluationReturnSizeBytes(MAX_RETURN_BYTES);
      }
      JavaScriptIsolate javaScriptIsolate = sandbox.createIsolate(parameters);
      try {
        // The session ID is assigned to globalThis before engine.js runs, so the script can read
        // it while it initializes.
        String sessionID = UUID.randomUUID().toString();
        String initialize =
            "globalThis.__adblockSession=" + JSONObject.quote(sessionID) + ";\n"
                + resource("engine.js");
        String status = javaScriptIsolate.evaluateJavaScriptAsync(initialize)
            .get(30, TimeUnit.SECONDS);
        if (!"ready".equals(status)) {
          throw new IllegalStateException("广告引擎初始化未确认");
        }
        // The engine starts with an empty status until prepare replaces it.
        return new AdBlockEngine(javaScriptIsolate, new JSONObject());
      } catch (Exception error) {
        // Any failure closes the new isolate. The sandbox is closed only when the cause is
        // SandboxDeadException, so the next create reconnects.
        javaScriptIsolate.close();
        Throwable cause = error instanceof ExecutionException ? error.getCause() : error;
        if (cause instanceof SandboxDeadException) {
          close();
        }
        throw error;
      }
    }

    synchronized void retain() {
      borrowers++;
    }

    /**
     * Throws rather than going negative when release is called more often than retain.
     */
    synchronized void release() {
      if (borrowers <= 0) {
        throw new IllegalStateException("Unbalanced sandbox borrow");
      }
      borrowers--;
    }

    synchronized void closeIfUnused() {
      if (borrowers == 0) {
        close();
      }
    }

    /**
     * Walks at most 8 levels of causes looking for SandboxDeadException, which bounds the walk
     * even if a cause chain loops; other errors leave the sandbox open.
     */
    synchronized void discardOnFailure(Throwable error) {
      Throwable current = error;
      for (int index = 0; current != null && index < 8;
          index++, current = current.getCause()) {
        if (current instanceof SandboxDeadException) {
          close();
          return;
        }
      }
    }

    @Override
    public synchronized void close() {
      // Idempotent; resetting to null is what makes create reconnect.
      if (sandbox != null) {
        sandbox.close();
        sandbox = null;
      }
    }
  }

  private static final long MAX_ISOLATE_HEAP_BYTES = 384L * 1024 * 1024;
  private static final int MAX_RETURN_BYTES = 8 * 1024 * 1024;
  private static final int MATCH_CACHE_CAPACITY = 512;
  private static final int HOST_CACHE_CAPACITY = 64;
  /**
   * Exports up to 3 × 8 MiB = 25,165,824 characters are cached; read in 2,000,000-character
   * slices, the largest needs 13 reads.
   */
  private static final int COMPILED_CHUNK_BYTES = 8 * 1024 * 1024;
  private static final int EXPORT_SLICE_LENGTH = 2000000;
  private static final String[] REQUIRED_FEATURES = {
      "JS_FEATURE_PROMISE_RETURN",
      "JS_FEATURE_EVALUATE_WITHOUT_TRANSACTION_LIMIT",
      "JS_FEATURE_ISOLATE_TERMINATION",
      "JS_FEATURE_ISOLATE_MAX_HEAP_SIZE"
  };

  private static final String[] CORE_RESOURCES = {
      "engine.js",
      "public_suffix_list.dat",
      "page.js",
      "scriptlet-bootstrap.js",
      "redirect-resources.json"
  };
  /**
   * Process-wide and keyed by file name, so all engines share one copy of each resource.
   */
  private static final ConcurrentHashMap<String, String> RESOURCE_CACHE =
      new ConcurrentHashMap<>();

  private final JavaScriptIsolate isolate;
  /**
   * Holds every scriptlet when the engine is not per-host; otherwise it is an empty object and
   * scriptletsForHost asks the isolate.
   */
  JSONObject scriptlets = new JSONObject();
  /**
   * Set from finishPrepare; configure later updates its enabled and generation fields.
   */
  JSONObject status;
  private volatile boolean closed;
  /**
   * Set by evaluation errors, five consecutive timeouts or maintenance failures; nothing here
   * clears it again.
   */
  volatile boolean failed;
  // 最近一次 prepare 的编译缓存命中数、可缓存列表数与耗时。
  volatile int lastCacheHits;
  volatile int lastCacheTotal;
  volatile long lastPrepareMs;
  // Evaluations still in flight; new ones are refused above 256.
  private final AtomicInteger pending = new AtomicInteger();
  private final AtomicInteger consecutiveTimeouts = new AtomicInteger();
  /**
   * Access-ordered (the true flag), so removeEldestEntry drops the least recently used entry once
   * size passes 512. The synchronized wrapper is needed because get reorders entries and puts
   * arrive on isolate callback threads.
   */
  private final Map<String, JSONObject> matchCache = Collections.synchronizedMap(
      new LinkedHashMap<String, JSONObject>(MATCH_CACHE_CAPACITY / 4, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
          return size() > MATCH_CACHE_CAPACITY;
        }
      });
  private final Map<String, JSONObject> hostScriptletCache = Collections.synchronizedMap(
      new LinkedHashMap<String, JSONObject>(HOST_CACHE_CAPACITY, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
          return size() > HOST_CACHE_CAPACITY;
        }
      });
  /**
   * Keeps at most one maintenance evaluation outstanding.
   */
  private final AtomicBoolean maintenanceQueued = new AtomicBoolean();

  private AdBlockEngine(JavaScriptIsolate javaScriptIsolate, JSONObject preparedStatus) {
    isolate = javaScriptIsolate;
    status = preparedStatus;
  }

  void prepare(JSONObject options, JSONArray compiledLists) throws Exception {
    prepare(options, compiledLists, null, null);
  }

  void prepare(JSONObject options, JSONArray compiledLists, BiConsumer<Integer, Integer> progress)
      throws Exception {
    prepare(options, compiledLists, progress, null);
  }

  // 命中编译缓存的列表直接回灌（addCompiledChunk），其余逐条 addList 编译；
  // 可缓存列表编译后将导出结果分片读出，按列表键写入缓存。
  void prepare(JSONObject options, JSONArray compiledLists,
      BiConsumer<Integer, Integer> progress, AdBlockCompiledCache compiledCache)
      throws Exception {
    long started = System.currentTimeMillis();
    // The public suffix list is passed as a quoted JS string literal and options as JSON text.
    preparationValue(
        "ChromeAdblock.beginPrepare(" + JSONObject.quote(resource("public_suffix_list.dat")) + ","
            + options + ")",
        30);
    int listCount = compiledLists.length();
    Set<String> live = new HashSet<>();
    int cacheHits = 0;
    int cacheOf = 0;
    // Progress is reported as (index + 1, count) before each list, then (count + 1, count) once
    // all lists are loaded.
    for (int index = 0; index < listCount; index++) {
      if (progress != null) {
        progress.accept(index + 1, listCount);
      }
      JSONObject compiledList = compiledLists.getJSONObject(index);
      // Only cacheable lists get a key. live records every such key, hit or miss, so pruneExcept
      // keeps them all.
      String cacheKey = compiledCache != null && compiledCache.cacheable(compiledList)
          ? compiledCache.keyFor(compiledList) : null;
      if (cacheKey != null) {
        live.add(cacheKey);
        cacheOf++;
      }
      String payload = cacheKey == null ? null : compiledCache.read(cacheKey);
      if (payload != null) {
        try {
          // The cached export is inserted verbatim as the argument; a hit skips compilation
          // entirely.
          preparationValue("ChromeAdblock.addCompiledChunk(" + payload + ")", 30);
          cacheHits++;
          continue;
        } catch (Exception staleEntry) {
          // 缓存条目无法加载时作废它，回退到源码编译。
          compiledCache.invalidate(cacheKey);
        }
      }
      // capture asks addList to keep an export for reading back; exportLength reports its size in
      // characters.
      boolean capture = cacheKey != null;
      JSONObject added = preparationValue(
          "ChromeAdblock.addList(" + compiledList + "," + capture + ")", 60);
      int exportLength = capture ? added.optInt("exportLength", 0) : 0;
      if (capture && exportLength > 0 && exportLength <= 3 * COMPILED_CHUNK_BYTES) {
        try {
          StringBuilder assembled = new StringBuilder(exportLength);
          for (int offset = 0; offset < exportLength; offset += EXPORT_SLICE_LENGTH) {
            String slice = isolate.evaluateJavaScriptAsync("ChromeAdblock.readExportSlice("
                + offset + "," + EXPORT_SLICE_LENGTH + ")").get(30, TimeUnit.SECONDS);
            // An empty or null slice ends reading early; the length check below then prevents
            // caching a truncated export.
            if (slice == null || slice.isEmpty()) {
              break;
            }
            assembled.append(slice);
          }
          if (assembled.length() == exportLength) {
            compiledCache.write(cacheKey, assembled.toString());
          }
          continue;
        } catch (Exception ignored) {
          // 读出或写入失败只丢失这列表的缓存，引擎本身继续建立。
        }
        // Reached only when reading or writing threw; asks the isolate to drop the export it is
        // holding.
        try {
          isolate.evaluateJavaScriptAsync("ChromeAdblock.clearExport()").get(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
          // 清理失败不影响准备流程。
        }
      } else if (capture && exportLength > 3 * COMPILED_CHUNK_BYTES) {
        // 导出过大时不写缓存，直接丢弃导出结果。
        try {
          isolate.evaluateJavaScriptAsync("ChromeAdblock.clearExport()").get(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
          // 同上。
        }
      }
    }
    if (progress != null) {
      progress.accept(listCount + 1, listCount);
    }
    // status is assigned before the ready check, so a failed prepare leaves status with ready
    // false. The statistics and pruning below run only on success.
    status = preparationValue("ChromeAdblock.finishPrepare()", 60);
    scriptlets = status.optBoolean("scriptletsPerHost")
        ? new JSONObject()
        : preparationValue("ChromeAdblock.scriptlets()", 30);
    if (!status.optBoolean("ready")) {
      throw new IllegalStateException("广告规则未准备完成");
    }
    lastCacheHits = cacheHits;
    lastCacheTotal = cacheOf;
    lastPrepareMs = Math.max(0, System.currentTimeMillis() - started);
    if (compiledCache != null) {
      compiledCache.pruneExcept(live);
    }
  }

  void configure(JSONObject options) throws Exception {
    // Clears both caches because entries were computed under the previous options. enabled and
    // generation fall back to their current values when the reply omits them.
    JSONObject configured = preparationValue("ChromeAdblock.configure(" + options + ")", 15);
    matchCache.clear();
    hostScriptletCache.clear();
    if (status != null) {
      status.put("enabled", configured.optBoolean("enabled", status.optBoolean("enabled")));
      status.put("generation", configured.optInt("generation", status.optInt("generation")));
    }
  }

  boolean isUnavailable() {
    return closed || failed;
  }

  @Override
  public JSONArray urls(String raw, String originURL) throws Exception {
    JSONObject result = preparationValue(
        "ChromeAdblock.includes(" + JSONObject.quote(raw) + "," + JSONObject.quote(originURL) + ")",
        30);
    return result.getJSONArray("urls");
  }

  @Override
  public void redirect(String raw, String originURL) throws Exception {
    preparationValue(
        "ChromeAdblock.includeRedirect(" + JSONObject.quote(raw) + ","
            + JSONObject.quote(originURL) + ")",
        10);
  }

  /**
   * Blocks the caller for up to the given seconds and bypasses the closed, failed and pending
   * checks in evaluate. A reply with an error field becomes an IllegalArgumentException.
   */
  private JSONObject preparationValue(String expression, int seconds) throws Exception {
    String result = isolate.evaluateJavaScriptAsync(expression).get(seconds, TimeUnit.SECONDS);
    JSONObject value = new JSONObject(result);
    if (value.has("error")) {
      throw new IllegalArgumentException(value.getString("error"));
    }
    return value;
  }

  CompletableFuture<JSONObject> match(
      JSONObject request, boolean matchingOnly) {
    // matchingOnly requests are never cached. A hit returns the same JSONObject instance to every
    // caller. Two concurrent misses both evaluate, and the later result overwrites the earlier
    // one.
    String key = matchingOnly ? null : matchCacheKey(request);
    if (key != null) {
      JSONObject cached = matchCache.get(key);
      if (cached != null) {
        return CompletableFuture.completedFuture(cached);
      }
    }
    CompletableFuture<JSONObject> future =
        evaluate("ChromeAdblock.match(" + request + "," + matchingOnly + ")");
    if (key != null) {
      future.thenAccept(result -> {
        if (!closed && !failed && result != null && !result.has("error")) {
          matchCache.put(key, result);
        }
      });
    }
    return future;
  }

  private static String matchCacheKey(JSONObject request) {
    if (request == null) {
      return null;
    }
    String url = request.optString("url");
    if (url.isEmpty() || url.length() > 256) {
      return null;
    }
    String originURL = request.optString("originURL");
    String topURL = request.optString("topURL");
    if (originURL.length() > 128 || topURL.length() > 128) {
      return null;
    }
    return request.optString("method", "GET") + "\n"
        + request.optString("type") + "\n" + url + "\n" + originURL + "\n" + topURL;
  }

  CompletableFuture<JSONObject> matchPopup(
      JSONObject request, boolean createAction) {
    // Popup results are not cached.
    return evaluate("ChromeAdblock.matchPopup(" + request + "," + createAction + ")");
  }

  boolean hasResponseModifiers() {
    return status != null && status.optBoolean("hasResponseModifiers");
  }

  boolean perHostScriptlets() {
    return status != null && status.optBoolean("scriptletsPerHost");
  }

  CompletableFuture<JSONObject> scriptletsForHost(String host) {
    // Hosts are trimmed and lower-cased. When scriptlets are not per-host, any host, including an
    // empty one, gets the shared scriptlets object; in per-host mode an empty host gets a fresh
    // empty object without evaluation.
    String key = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
    if (!perHostScriptlets()) {
      return CompletableFuture.completedFuture(scriptlets);
    }
    if (key.isEmpty()) {
      return CompletableFuture.completedFuture(new JSONObject());
    }
    JSONObject cached = hostScriptletCache.get(key);
    if (cached != null) {
      return CompletableFuture.completedFuture(cached);
    }
    CompletableFuture<JSONObject> future =
        evaluate("ChromeAdblock.scriptletsForHost(" + JSONObject.quote(key) + ")");
    future.thenAccept(result -> {
      if (!closed && !failed && result != null && !result.has("error")) {
        hostScriptletCache.put(key, result);
      }
    });
    return future;
  }

  CompletableFuture<JSONObject> cosmetic(JSONObject request) {
    return evaluate("ChromeAdblock.cosmetic(" + request + ")");
  }

  CompletableFuture<JSONObject> appendRule(
      String scope, String hostname, String selector) throws Exception {
    // The hostname is sent under the "url" key.
    JSONObject request = new JSONObject().put("url", hostname).put("selector", selector);
    return evaluate("ChromeAdblock.appendRule(" + JSONObject.quote(scope) + "," + request + ")");
  }

  void recordTimeout() {
    // Five timeouts with no parsed reply in between mark the engine failed; evaluate resets the
    // counter on each parsed reply, including error replies.
    if (consecutiveTimeouts.incrementAndGet() >= 5) {
      failed = true;
    }
  }

  private CompletableFuture<JSONObject> evaluate(String source) {
    CompletableFuture<JSONObject> result = new CompletableFuture<>();
    // Evaluations are refused once the engine is closed or failed.
    if (closed || failed) {
      result.completeExceptionally(new IllegalStateException("广告引擎不可用"));
      return result;
    }
    // The counter is incremented before the check, so the 257th concurrent call undoes its own
    // increment and is rejected.
    if (pending.incrementAndGet() > 256) {
      pending.decrementAndGet();
      result.completeExceptionally(new IllegalStateException("广告匹配队列繁忙"));
      return result;
    }
    try {
      ListenableFuture<String> future = isolate.evaluateJavaScriptAsync(source);
      // Cancelling the returned future also cancels the isolate evaluation.
      result.whenComplete((ignored, error) -> {
        if (result.isCancelled()) {
          future.cancel(false);
        }
      });
      // Runs directly on the thread that completes the isolate future. An error field fails only
      // this call, but any other exception except cancellation, including unparsable JSON, marks
      // the whole engine failed.
      future.addListener(() -> {
        pending.decrementAndGet();
        try {
          JSONObject value = new JSONObject(future.get());
          consecutiveTimeouts.set(0);
          if (value.has("error")) {
            result.completeExceptionally(new IllegalArgumentException(value.optString("error")));
          } else {
            result.complete(value);
          }
        } catch (Exception error) {
          if (!(error instanceof CancellationException)) {
            failed = true;
          }
          result.completeExceptionally(error);
        }
      }, Runnable::run);
    } catch (Exception error) {
      // A synchronous throw from the isolate also marks the engine failed.
      pending.decrementAndGet();
      failed = true;
      result.completeExceptionally(error);
    }
    return result;
  }

  void maintenance(Consumer<Exception> onFailure) {
    // Runs only when the engine is idle and no maintenance is queued. The compareAndSet comes last
    // so the flag is set only when the other checks pass.
    if (closed || failed || pending.get() != 0
        || !maintenanceQueued.compareAndSet(false, true)) {
      return;
    }
    try {
      ListenableFuture<String> future =
          isolate.evaluateJavaScriptAsync("ChromeAdblock.maintenance()");
      future.addListener(() -> {
        try {
          // The result value is ignored; only success or failure matters.
          future.get();
        } catch (Exception error) {
          onFailure.accept(error);
          failed = true;
        } finally {
          maintenanceQueued.set(false);
        }
      }, Runnable::run);
    } catch (Exception error) {
      onFailure.accept(error);
      failed = true;
      maintenanceQueued.set(false);
    }
  }

  /**
   * Failures are swallowed here because resource throws again when the file is actually needed.
   */
  static void preloadCoreResources() {
    // Warm the resource cache for the core engine files.
    for (String name : CORE_RESOURCES) {
      try {
        resource(name);
      } catch (Exception ignored) {
        // The error is raised again when the resource is actually used.
      }
    }
  }

  @Override
  public void close() {
    // Closes the isolate only once; later evaluate calls are then refused.
    if (!closed) {
      closed = true;
      matchCache.clear();
      isolate.close();
    }
  }

  static String resource(String name) throws Exception {
    // Two threads can both miss and read the file; putIfAbsent keeps the first copy, but each
    // caller returns the string it read. Contents are decoded as UTF-8.
    String cached = RESOURCE_CACHE.get(name);
    if (cached != null) {
      return cached;
    }
    try (InputStream input =
        AdBlockEngine.class.getResourceAsStream("/io/github/torvetia/adblock/" + name)) {
      if (input == null) {
        throw new IllegalStateException("缺少广告引擎资源：" + name
            + "（若刚更新了 torvetia，请重启 Chrome 后重试）");
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[16 * 1024];
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
      String value = output.toString(StandardCharsets.UTF_8.name());
      RESOURCE_CACHE.putIfAbsent(name, value);
      return value;
    }
  }
}
