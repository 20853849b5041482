/*
 * Runs a one-tap self-test of the userscript runtime and keeps one result per case for a report.
 * start() resets the results and queues prepare() on a single worker thread. prepare() builds a
 * store, a local test server and generated test scripts, then posts them to the main thread, which
 * opens a new Chrome tab on the server. poll() then runs every 500 ms on the main handler until
 * finish(): it reads the GM values the scripts write back, turns them into case results, and
 * drives menu commands and the frame stage. All per-run state lives in a Run; every posted
 * callback first checks that its run is still `current` and running, so late work from a stopped
 * run is dropped.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One-button self-test for the built-in Chrome userscript runtime. */
final class ScriptSelfTest {
	/**
	 * Test groups a run can select; each constant has a display label and a key, and groupsJson()
	 * writes the keys into the main script.
	 */
	enum Group {
		/** All groups; also marks cases outside every group. */
		ALL("全部用例", "all"),
		/** Basic injection, page and CSP cases. */
		CORE("基础注入、Page 与 CSP", "core"),
		/** Cross-frame, nested, and short-lived frame lifecycle cases. */
		FRAMES("跨源、嵌套与短命框架", "frames"),
		/** Storage, cookie and network cases. */
		STORAGE_NET("存储、Cookie 与网络", "storage_net"),
		/** Page lifecycle and restoration cases. */
		LIFECYCLE("BFCache 与页面生命周期", "lifecycle");

		final String label;
		/**
		 * Written into the JSON array that replaces __GROUPS__, unless all four real groups are
		 * selected.
		 */
		final String key;

		Group(String label, String key) {
			this.label = label;
			this.key = key;
		}
	}

	/**
	 * Immutable snapshot of one case. status is "pending", "passed", "failed", "cancelled" or
	 * "skipped", and durationMs is -1 when no timing is known.
	 */
	static final class Result {
		final String status;
		final String detail;
		final long durationMs;

		/**
		 * Uses -1 as the duration, so labelWithDuration() shows the bare label.
		 */
		Result(String status, String detail) {
			this(status, detail, -1);
		}

		Result(String status, String detail, long durationMs) {
			this.status = status;
			this.detail = detail;
			this.durationMs = durationMs;
		}

		/**
		 * Any status not listed, "pending" included, maps to the not-yet-run label.
		 */
		String label() {
			switch (status) {
				case "passed": return "通过";
				case "failed": return "失败";
				case "cancelled": return "已停止";
				case "skipped": return "未覆盖";
				default: return "待运行";
			}
		}

		String labelWithDuration() {
			// Only passed or failed results with a non-negative duration show timing. For example,
			// native_bridge is recorded with 0 ms and shows "通过 (0 ms)", while a -1 duration shows
			// just "通过".
			if (durationMs >= 0 && ("passed".equals(status) || "failed".equals(status)))
				return label() + " (" + durationMs + " ms)";
			return label();
		}
	}

	/**
	 * Insertion order follows the table in the static block and is the stable display order used
	 * by reset(), finish() and orderedCaseIds().
	 */
	static final Map<String, String> CASES;
	/**
	 * Same keys as CASES; Group.ALL marks cases that belong to no runnable group ("mcp" and
	 * "external").
	 */
	static final Map<String, Group> CASE_GROUP;

	/**
	 * Run only when includeSystem is set and STORAGE_NET is requested, because they need
	 * notification permission, manual taps or a clipboard write.
	 */
	private static final Set<String> SYSTEM_CASES = Set.of(
			"notifications", "notification_click", "notification_leave", "clipboard");
	/**
	 * Long stress cases that run only when includeHeavy is set.
	 */
	private static final Set<String> HEAVY_CASES = Set.of(
			"storage_capacity", "capacity_restore",
			"download_capacity", "xhr_capacity");
	/**
	 * Always reported as skipped with this detail. result() refuses to overwrite these ids and
	 * poll() does not read them from the report.
	 */
	private static final Map<String, String> UNCOVERED = Map.of(
			"mcp", "尚未接入一键测试；注册、调用、撤权及离页处理需另行验证。",
			"external", "下载超时/离页/撤权、Cookie 完整权限与浏览器配置隔离、跨标签页同步、auto 回退、跨站 BFCache/前进恢复、CSP 下的样式/脚本元素及浏览器重启需另行验证。");
	static {
		Map<String, String> cases = new LinkedHashMap<>();
		Map<String, Group> groups = new LinkedHashMap<>();
		// Each row is id, label, group, and row order becomes the CASES order. Some STORAGE_NET
		// rows come after the LIFECYCLE rows, so the display order does not follow group
		// boundaries.
		Object[][] names = {
				{ "native_bridge", "原生 DevTools 桥接状态", Group.CORE },
				{ "inject", "Chrome 注入与原生通信", Group.CORE },
				{ "early_content", "document-start 隔离环境", Group.CORE },
				{ "early_page", "document-start 与 unsafeWindow", Group.CORE },
				{ "auto_page", "auto 页面环境选择", Group.CORE },
				{ "body_content", "document-body 隔离环境", Group.CORE },
				{ "body_page", "document-body 页面环境", Group.CORE },
				{ "await_content", "顶层 await 隔离环境与 GM 往返", Group.CORE },
				{ "await_page", "顶层 await 页面环境与依赖顺序", Group.CORE },
				{ "csp_content", "严格 CSP 隔离环境", Group.CORE },
				{ "csp_page", "严格 CSP 页面环境", Group.CORE },
				{ "csp_auto", "严格 CSP auto 环境", Group.CORE },
				{ "info", "GM_info 浏览器与脚本信息", Group.CORE },
				{ "dom", "添加元素与样式", Group.CORE },
				{ "iframe_same", "同源 iframe 与独立通信", Group.FRAMES },
				{ "iframe_cross", "跨源 iframe 与独立通信", Group.FRAMES },
				{ "iframe_nested", "嵌套 iframe", Group.FRAMES },
				{ "iframe_noframes", "@noframes 排除子框架", Group.FRAMES },
				{ "iframe_menu", "多框架菜单路由", Group.FRAMES },
				{ "iframe_churn", "短命跨源 iframe 频繁插拔", Group.FRAMES },
				{ "storage", "存储读写、复制与删除", Group.STORAGE_NET },
				{ "storage_numbers", "特殊数值存储", Group.STORAGE_NET },
				{ "batch", "批量存储接口", Group.STORAGE_NET },
				{ "listener", "值变化监听与注销", Group.STORAGE_NET },
				{ "resources", "依赖、资源与资源 URL", Group.STORAGE_NET },
				{ "menu", "菜单注册与原生回调", Group.STORAGE_NET },
				{ "storage_capacity", "大容量存储与多键写入", Group.STORAGE_NET },
				{ "capacity_restore", "大容量存储刷新后读取", Group.STORAGE_NET },
				{ "tabdata", "标签页数据", Group.STORAGE_NET },
				{ "cookie_modern", "Cookie Promise 读写与删除", Group.STORAGE_NET },
				{ "cookie_legacy", "Cookie 传统回调与参数快照", Group.STORAGE_NET },
				{ "cookie_scope", "Cookie 范围与默认权限", Group.STORAGE_NET },
				{ "download_blob", "Blob 分块与对象地址下载", Group.STORAGE_NET },
				{ "download_data", "data 地址下载", Group.STORAGE_NET },
				{ "download_http", "HTTP 文件下载", Group.STORAGE_NET },
				{ "download_abort", "下载取消与结束回调", Group.STORAGE_NET },
				{ "download_saveas", "选择下载保存位置", Group.STORAGE_NET },
				{ "download_saveas_cancel", "取消保存位置选择", Group.STORAGE_NET },
				{ "download_files", "下载文件内容与清理", Group.STORAGE_NET },
				{ "download_capacity", "超过 32 MiB 的文件下载", Group.STORAGE_NET },
				{ "xhr_capacity", "大请求正文与分块响应", Group.STORAGE_NET },
				{ "xhr_json", "跨主机 JSON 请求", Group.STORAGE_NET },
				{ "xhr_post", "PATCH 与中文正文", Group.STORAGE_NET },
				{ "xhr_identity", "浏览器请求标识与自定义方法", Group.STORAGE_NET },
				{ "xhr_stream_body", "流式请求正文与取消", Group.STORAGE_NET },
				{ "xhr_legacy", "传统网络回调", Group.STORAGE_NET },
				{ "xhr_options", "请求参数与回调快照", Group.STORAGE_NET },
				{ "xhr_document", "XML 与文档响应", Group.STORAGE_NET },
				{ "xhr_error", "HTTP 错误状态", Group.STORAGE_NET },
				{ "xhr_abort", "请求取消", Group.STORAGE_NET },
				{ "bfcache", "BFCache 返回后的原生通信", Group.LIFECYCLE },
				{ "urlchange", "同文档网址变化", Group.LIFECYCLE },
				{ "reload", "自动刷新后的数据保留", Group.LIFECYCLE },
				{ "matching", "网址匹配与自定义排除", Group.STORAGE_NET },
				{ "backup", "独立测试数据备份与恢复", Group.STORAGE_NET },
				{ "tabs_lifecycle", "标签页打开与关闭回调", Group.STORAGE_NET },
				{ "notifications", "通知显示、替换、移除与超时", Group.STORAGE_NET },
				{ "notification_click", "通知点击与完成回调", Group.STORAGE_NET },
				{ "notification_leave", "刷新后的通知清理", Group.STORAGE_NET },
				{ "clipboard", "系统剪贴板", Group.STORAGE_NET },
				{ "gm_log", "GM 日志与原生记录", Group.STORAGE_NET },
				{ "mcp", "MCP 注册与调用", Group.ALL },
				{ "external", "其他兼容性", Group.ALL },
		};
		// The casts assume each row holds exactly String, String, Group; a malformed row would
		// fail class initialisation.
		for (Object[] item : names) {
			String key = (String) item[0];
			cases.put(key, (String) item[1]);
			groups.put(key, (Group) item[2]);
		}
		CASES = Collections.unmodifiableMap(cases);
		CASE_GROUP = Collections.unmodifiableMap(groups);
	}

	/**
	 * Collects the groups of the given ids and ignores unknown ids and Group.ALL. If nothing
	 * remains (null input, an empty list, or only "mcp"/"external"), it falls back to all four
	 * runnable groups, so the result is never empty. Example: ["xhr_json", "bfcache"] gives
	 * {STORAGE_NET, LIFECYCLE}, while ["mcp"] gives all four.
	 */
	static Set<Group> groupsForCases(Collection<String> caseIds) {
		EnumSet<Group> groups = EnumSet.noneOf(Group.class);
		if (caseIds != null) for (String id : caseIds) {
			Group group = CASE_GROUP.get(id);
			if (group != null && group != Group.ALL) groups.add(group);
		}
		return groups.isEmpty()
				? EnumSet.of(Group.CORE, Group.FRAMES, Group.STORAGE_NET, Group.LIFECYCLE)
				: groups;
	}

	/** 失败优先，同时保持未失败项仍按原稳定顺序排列。 */
	static List<String> orderedCaseIds(Map<String, Result> values) {
		// Single pass over CASES that splits ids into failed and the rest, so each group keeps
		// table order. Example: if inject and xhr_abort failed, the list starts inject, xhr_abort,
		// then every other id in table order. Ids with no result count as not failed.
		List<String> failed = new ArrayList<>(), others = new ArrayList<>();
		for (String id : CASES.keySet()) {
			Result result = values.get(id);
			if (result != null && "failed".equals(result.status)) failed.add(id);
			else others.add(id);
		}
		failed.addAll(others);
		return failed;
	}

	/**
	 * Mutable state of one run. After prepare() hands off, the fields are written on the main
	 * thread; jsExceptions uses a synchronized list plus explicit locking because the engine's
	 * diagnostic listener appends to it while finish() copies it.
	 */
	private static final class Run {
		final EnumSet<Group> groups;
		/**
		 * The three option flags were already combined with "STORAGE_NET requested" in start(),
		 * because all their cases belong to that group.
		 */
		final boolean savePicker;
		final boolean system;
		final boolean heavy;
		/**
		 * Monotonic clock, so the deadline and the total duration are unaffected by wall-clock
		 * changes.
		 */
		final long startedAtMs = SystemClock.elapsedRealtime();
		/**
		 * Three minutes normally, ten minutes when any manual or heavy option is on. Example:
		 * started at 1,000 ms with heavy set gives a deadline of 601,000 ms.
		 */
		final long deadline;
		final List<String> jsExceptions = Collections.synchronizedList(new ArrayList<>());
		ScriptStore store;
		ScriptTestServer server;
		ScriptEngine engine;
		ScriptBrowserDiagnostics browser;
		ScriptDownloadDiagnostics downloads;
		/**
		 * Store ids from store.save(). contentId, pageId and autoId exist only with CORE; frameId
		 * and noframesId exist only with FRAMES; otherwise they stay null.
		 */
		String scriptId, contentId, pageId, autoId, frameId, noframesId;
		JSONObject reportValues;
		/**
		 * Cached values of the main script plus the store revision they came from; -1 forces the
		 * first read.
		 */
		long reportRevision = -1;
		/**
		 * Cleared only by finish(); every posted callback and poll() tick checks it before
		 * touching results.
		 */
		boolean running = true;
		/**
		 * Set once the main script's selftest-menu command has been sent, so it is sent at most
		 * once per run.
		 */
		boolean menuSent;
		/**
		 * Allows at most one engine snapshot in flight; the snapshot callback clears it.
		 */
		boolean inspecting;
		/**
		 * Set up front in prepare's handoff when STORAGE_NET is not requested, so completion does
		 * not wait for a download check that never runs.
		 */
		boolean downloadsChecked;
		/**
		 * Keeps poll() from queueing downloads.verify() a second time while it is already
		 * scheduled.
		 */
		boolean checkingDownloads;
		/** 首次收到完成标记的时间；超过 10 秒后未完成项标为失败。 */
		long completedAt;
		/**
		 * Elapsed time when __historyPending was first seen; 0 means not seen yet. After 30 s
		 * without __done, bfcache is failed.
		 */
		long historyStartedAt;
		final ScriptFrameTestStage frameStage = new ScriptFrameTestStage();
		/**
		 * Frame name mapped to the frame id whose menu was already commanded. Cleared when a new
		 * frame stage begins, and an entry is dropped when its command fails, so the next snapshot
		 * retries it.
		 */
		final Map<String, String> frameMenusSent = new HashMap<>();
		/**
		 * Case id mapped to script id for the body, await and CSP checks. These cases read their
		 * own script's __execution value instead of the main report.
		 */
		final Map<String, String> executionScripts = new LinkedHashMap<>();
		Run(EnumSet<Group> groups, boolean savePicker, boolean system, boolean heavy) {
			this.groups = groups;
			this.savePicker = savePicker;
			this.system = system;
			this.heavy = heavy;
			deadline = startedAtMs + ((savePicker || system || heavy) ? 600000 : 180000);
		}
		/**
		 * Weak link to the first web contents that asked engine() for this run. poll() watches it
		 * for closing or navigation without keeping a closed tab alive.
		 */
		WeakReference<Object> contents = new WeakReference<>(null);
		boolean wantCore() { return groups.contains(Group.CORE); }
		boolean wantFrames() { return groups.contains(Group.FRAMES); }
		boolean wantStorageNet() { return groups.contains(Group.STORAGE_NET); }
		boolean wantLifecycle() { return groups.contains(Group.LIFECYCLE); }
		/**
		 * Returns ["all"] when all four groups are present; otherwise the keys in enum order, e.g.
		 * {FRAMES, LIFECYCLE} gives ["frames","lifecycle"].
		 */
		JSONArray groupsJson() {
			JSONArray array = new JSONArray();
			if (wantCore() && wantFrames() && wantStorageNet() && wantLifecycle()) {
				array.put("all");
				return array;
			}
			for (Group group : groups) array.put(group.key);
			return array;
		}
		/**
		 * Ignores null or empty messages and duplicates, and keeps at most 12 distinct messages.
		 */
		void recordException(String message) {
			if (message == null || message.isEmpty()) return;
			synchronized (jsExceptions) {
				if (jsExceptions.size() < 12 && !jsExceptions.contains(message))
					jsExceptions.add(message);
			}
		}
		/**
		 * Returns an empty string when there are no messages, so callers can append it
		 * unconditionally. Otherwise it quotes at most the first two messages, joined by " | ".
		 */
		String exceptionEvidence() {
			synchronized (jsExceptions) {
				if (jsExceptions.isEmpty()) return "";
				return "；JS异常=" + String.join(" | ",
						jsExceptions.subList(0, Math.min(2, jsExceptions.size())));
			}
		}
	}

	private final Application application;
	/**
	 * All result, summary and observer state is read and written on this main-looper handler.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Single worker thread, so prepare(), download verification and download cleanup run one at a
	 * time, in submission order.
	 */
	private final ExecutorService preparation =
			Executors.newSingleThreadExecutor(
					ReloadWorkers.named("Script-selftest"));
	/**
	 * Listeners are held weakly, so a caller must keep its own strong reference or the listener
	 * disappears.
	 */
	private final List<WeakReference<Runnable>> observers = new ArrayList<>();
	/**
	 * After reset(), holds an entry for every CASES key; pending() and finish() rely on that.
	 */
	private final Map<String, Result> results = new LinkedHashMap<>();
	/**
	 * Stays set after finish(), so running() depends on run.running, and stale callbacks compare
	 * against it.
	 */
	private Run current;
	private boolean includeSavePicker;
	private boolean includeSystem;
	private boolean includeHeavy;
	/**
	 * Counts prepare() tasks in flight. It is incremented before submitting and decremented
	 * through a main-thread post, so only the main thread changes it.
	 */
	private int preparations;
	/**
	 * Data copied from the finished run for report(); startedAt is wall-clock time for the report,
	 * and lastTotalDurationMs stays -1 until a run finishes.
	 */
	private final List<String> lastJsExceptions = new ArrayList<>();
	private String lastDiagSummary = "";
	private long startedAt, lastTotalDurationMs = -1;
	private String summary = "点击运行后自动打开测试标签页，无需安装测试脚本。";
	private String browser = "未知";

	/**
	 * Resets with all groups and no preservation, so every case has a result before any run. If
	 * the Chrome version cannot be read, browser keeps "未知".
	 */
	ScriptSelfTest(Application context) {
		application = context;
		reset(EnumSet.of(Group.CORE, Group.FRAMES, Group.STORAGE_NET, Group.LIFECYCLE), false);
		try {
			browser = context.getPackageManager()
					.getPackageInfo("com.android.chrome", 0).versionName;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Without preserve, every case starts pending. Then uncovered cases become skipped, and cases
	 * outside the requested groups become skipped, except native_bridge and inject, which always
	 * run. With preserve, cases outside the groups keep their previous result, but every in-group
	 * case, passed ones included, is reset to pending or to the option-skip reason. Example:
	 * retrying STORAGE_NET with includeSystem now off turns a previously failed clipboard case
	 * into skipped.
	 */
	private void reset(EnumSet<Group> groups, boolean preserve) {
		if (!preserve) {
			results.clear();
			for (String id : CASES.keySet())
				results.put(id, new Result("pending", ""));
		}
		for (String id : CASES.keySet()) {
			if (UNCOVERED.containsKey(id)) {
				results.put(id, new Result("skipped", UNCOVERED.get(id)));
				continue;
			}
			Group group = CASE_GROUP.get(id);
			if (group != Group.ALL
					&& !groups.contains(group)
					&& !"native_bridge".equals(id)
					&& !"inject".equals(id)) {
				if (!preserve) results.put(id,
						new Result("skipped", "本次分组未包含此项"));
				continue;
			}
			if (SYSTEM_CASES.contains(id) && !includeSystem) {
				results.put(id, new Result("skipped",
						"开启“包含系统交互”后运行；通知需授权并手动点击，剪贴板会临时写入测试内容。"));
			} else if (("download_saveas".equals(id)
					|| "download_saveas_cancel".equals(id))
					&& !includeSavePicker) {
				results.put(id, new Result("skipped",
						"开启“包含保存位置选择”后运行；需要手动操作文件选择器。"));
			} else if (HEAVY_CASES.contains(id) && !includeHeavy) {
				results.put(id, new Result("skipped",
						"开启“包含大容量压测”后运行；默认跳过以加快日常回归。"));
			} else {
				results.put(id, new Result("pending", ""));
			}
		}
	}

	/** 将通知意图转交给当前运行的测试引擎。 */
	void notificationIntent(Intent intent) {
		// Hands the intent to the active run's engine; it is dropped if no run is active or the
		// engine is not yet attached.
		Run local = current;
		if (local != null && local.running && local.engine != null)
			local.engine.notificationIntent(intent);
	}

	boolean includeSystem() { return includeSystem; }

	void includeSystem(boolean value) {
		// Options are copied into the Run at start(), so changing them mid-run is rejected instead
		// of silently ignored.
		if (running()) throw new IllegalStateException("请先停止当前测试");
		includeSystem = value;
	}

	boolean includeSavePicker() { return includeSavePicker; }

	void includeSavePicker(boolean value) {
		if (running()) throw new IllegalStateException("请先停止当前测试");
		includeSavePicker = value;
	}

	boolean includeHeavy() { return includeHeavy; }

	void includeHeavy(boolean value) {
		if (running()) throw new IllegalStateException("请先停止当前测试");
		includeHeavy = value;
	}
	/**
	 * Reads current once into a local, so the null check and the running check use the same Run.
	 */
	boolean running() { Run local = current; return local != null && local.running; }
	String summary() { return summary; }
	Result result(String id) { return results.get(id); }
	List<String> orderedCases() { return orderedCaseIds(results); }

	boolean hasFailed() {
		for (Result result : results.values()) {
			if ("failed".equals(result.status)) return true;
		}
		return false;
	}

	void observe(Runnable listener) { observers.add(new WeakReference<>(listener)); }

	/**
	 * Removes cleared references first, then iterates over a copy, because the loop itself may
	 * remove a listener. A listener that throws a RuntimeException is dropped.
	 */
	private void changed() {
		observers.removeIf(reference -> reference.get() == null);
		for (WeakReference<Runnable> reference : new ArrayList<>(observers)) {
			Runnable listener = reference.get();
			if (listener != null) {
				try {
					listener.run();
				} catch (RuntimeException ignored) {
					observers.remove(reference);
				}
			}
		}
	}

	private void result(String id, boolean ok, String detail) {
		result(id, ok, detail, -1);
	}

	/**
	 * Ignores unknown and uncovered ids. A null detail becomes "", and longer details are cut to
	 * 500 characters.
	 */
	private void result(String id, boolean ok, String detail, long durationMs) {
		if (CASES.containsKey(id) && !UNCOVERED.containsKey(id))
			results.put(id, new Result(ok ? "passed" : "failed",
					detail == null ? "" : detail.substring(0, Math.min(500, detail.length())), durationMs));
	}

	void start(Activity activity) {
		start(activity, Group.ALL);
	}
	/**
	 * A null or ALL group means all four groups; a single-group start never preserves earlier
	 * results.
	 */
	void start(Activity activity, Group group) {
		start(activity, group == null || group == Group.ALL
				? EnumSet.of(Group.CORE, Group.FRAMES, Group.STORAGE_NET, Group.LIFECYCLE)
				: EnumSet.of(group), false);
	}

	/** 仅重跑上一轮失败项所属的分组，并保留其他结果。 */
	boolean retryFailed(Activity activity) {
		// Returns false without starting when nothing failed. Otherwise it reruns the failed
		// cases' groups with preserve set; groupsForCases() never returns an empty set, so
		// EnumSet.copyOf() cannot fail on emptiness.
		List<String> failed = new ArrayList<>();
		results.forEach((id, result) -> {
			if ("failed".equals(result.status)) failed.add(id);
		});
		if (failed.isEmpty()) return false;
		start(activity, EnumSet.copyOf(groupsForCases(failed)), true);
		return true;
	}

	void start(Activity activity, Set<Group> requested, boolean preserve) {
		// Precondition: no run may be active. A null, empty or ALL-containing request is widened
		// to all four groups.
		if (running()) throw new IllegalStateException("测试正在运行，请保持测试标签页在前台");
		EnumSet<Group> groups = requested == null || requested.isEmpty()
				|| requested.contains(Group.ALL)
				? EnumSet.of(Group.CORE, Group.FRAMES, Group.STORAGE_NET, Group.LIFECYCLE)
				: EnumSet.copyOf(requested);
		reset(groups, preserve);
		startedAt = System.currentTimeMillis();
		lastJsExceptions.clear();
		lastDiagSummary = "";
		lastTotalDurationMs = -1;
		summary = "正在准备内置测试…";
		// Each option takes effect only if STORAGE_NET is in this run.
		Run run = new Run(groups,
				includeSavePicker && groups.contains(Group.STORAGE_NET),
				includeSystem && groups.contains(Group.STORAGE_NET),
				includeHeavy && groups.contains(Group.STORAGE_NET));
		current = run;
		// Replaces the blank pending entries set by reset() with a detail that tells the user
		// manual interaction is coming.
		if (run.system) for (String id : SYSTEM_CASES) results.put(id, new Result(
				"pending", "本轮包含通知和剪贴板测试。"));
		if (run.savePicker) for (String id : new String[] {
				"download_saveas", "download_saveas_cancel" }) {
			results.put(id, new Result(
				"pending", "本轮需要手动操作文件选择器。"));
		}
		// Recorded immediately with 0 ms and always passes; the detail only states whether the
		// native bridge or the CDP-only path is in use.
		result("native_bridge", true, ((NativeDevToolsBridge.isActive()
				? "原生 OOPIF 继承桥接已激活（" : "已降级到纯 CDP 路径（")
				+ NativeDevToolsBridge.status() + "）"), 0L);
		changed();
		// Held weakly so a long preparation does not keep a closed activity alive.
		WeakReference<Activity> actor = new WeakReference<>(activity);
		++preparations;
		preparation.execute(() -> {
			try { prepare(run, actor); }
			finally { main.post(() -> --preparations); }
		}); // busyForReload 已覆盖准备期间
		// The first tick only checks the deadline until prepare's handoff sets run.store.
		main.postDelayed(() -> poll(run), 500);
	}

	/**
	 * Runs on the preparation thread and keeps everything in locals until it posts one handoff to
	 * the main thread. If the run was stopped meanwhile, the handoff closes the server and engine
	 * instead. On an exception, the server is closed here, the engine or store is closed on the
	 * main thread, and the run fails.
	 */
	private void prepare(Run run, WeakReference<Activity> actor) {
		ScriptTestServer server = null;
		ScriptStore store = null;
		String scriptId, frameId = null, noframesId = null, contentId = null,
				pageId = null, autoId = null;
		Map<String, String> executionScripts = new LinkedHashMap<>();
		ScriptEngine engine = null;
		String nativeIssue = null;
		long nativeDuration = 0;
		Exception failure = null;
		try {
			store = new ScriptStore(application, null);
			long started = SystemClock.elapsedRealtime();
			// A nativeChecks() failure does not abort preparation; its message becomes the failed
			// detail of both matching and backup.
			try {
				if (run.wantStorageNet()) nativeChecks(application, store);
			} catch (Exception e) { nativeIssue = e.getMessage(); }
			nativeDuration = SystemClock.elapsedRealtime() - started;
			server = new ScriptTestServer();
			String include = "/^" + server.root.replace(".", "\\.")
					.replace("/", "\\/") + "suite(?:\\?.*)?(?:#.*)?$/";
			// The root is JSON-quoted so it becomes a JS string literal; the other placeholders
			// take booleans, the groups array or whole helper resources.
			scriptId = store.save(null, resource("selftest.user.js")
					.replace("__ROOT__", JSONObject.quote(server.root))
					.replace("__INCLUDE__", include)
					.replace("__SAVE_PICKER__", Boolean.toString(run.savePicker))
					.replace("__HEAVY__", Boolean.toString(run.heavy))
					.replace("__GROUPS__", run.groupsJson().toString())
					.replace("__DOWNLOAD_CHECK__",
							resource("selftest-download.js"))
					.replace("__SYSTEM__", Boolean.toString(run.system))
					.replace("__BROWSER_CHECK__",
							resource("selftest-browser.js"))
					.replace("__LIFECYCLE_CHECK__",
							resource("selftest-lifecycle.js"))
					.replace("__FRAME_STAGE__",
							resource("selftest-frame-stage.js")), true);
			// The auto script is built from the page variant by plain text replacement, which adds
			// a throw when the runtime does not pick page. A phrase missing from the source leaves
			// the script unchanged, without an error.
			if (run.wantCore()) {
				contentId = store.save(null, earlySource(include, false), true);
				pageId = store.save(null, earlySource(include, true), true);
				autoId = store.save(null, earlySource(include, true)
						.replace("内置早期测试 page", "内置 auto 测试")
						.replace("@inject-into page", "@inject-into auto")
						.replace("const page = true;",
								"const page = true;\nif (GM_info.injectInto !== 'page') throw new Error('auto 未选择 page');"), true);
				for (String key : new String[] {
						"body_content", "body_page", "await_content", "await_page" })
					executionScripts.put(key, store.save(
							null, executionSource(include, key), true));
				// Points the same include pattern at the csp page instead of the suite page.
				String cspInclude = include.replace("suite", "csp");
				// One document-start script per realm; only the page and auto realms get the
				// unsafeWindow grant.
				for (String realm : new String[] { "content", "page", "auto" })
					executionScripts.put("csp_" + realm, store.save(null,
							"// ==UserScript==\n"
							+ "// @name 内置 CSP " + realm + "\n"
							+ "// @include " + cspInclude + "\n"
							+ "// @run-at document-start\n"
							+ "// @inject-into " + realm + "\n"
							+ "// @grant GM.setValue\n"
							+ "// @grant GM.getValue\n"
							+ (realm.equals("content") ? ""
							: "// @grant unsafeWindow\n")
							+ "// ==/UserScript==\n"
							+ resource("selftest-csp.js")
							.replace("__REALM__", JSONObject.quote(realm)), true));
			}
			if (run.wantFrames()) {
				String frameInclude = "/^" + server.root.replace(".", "\\.")
						.replace("/", "\\/").replace(
								"127\\.0\\.0\\.1", "(?:127\\.0\\.0\\.1|localhost)")
						+ "(?:suite|frame)(?:\\?.*)?(?:#.*)?$/";
				// Shared header with no closing line; each script appends its own @name and extra
				// lines before ==/UserScript==.
				String header = "// ==UserScript==\n"
						+ "// @namespace chrome-userscripts-selftest\n"
						+ "// @include " + frameInclude + "\n"
						+ "// @run-at document-start\n"
						+ "// @inject-into content\n"
						+ "// @grant GM.setValue\n";
				frameId = store.save(null, header + "// @name 内置框架测试\n"
						+ "// @grant GM.registerMenuCommand\n"
						+ "// ==/UserScript==\n"
						+ resource("selftest-frames.js"), true);
				// In a child frame it sets __child, which frameResults() treats as failure. In the
				// top frame it stores the page's frame generation as __top once the DOM is ready.
				noframesId = store.save(null, header + "// @name 内置 noframes 测试\n"
						+ "// @noframes\n// ==/UserScript==\n"
						+ "if(window!==top){GM.setValue('__child',true);}else{const report=()=>GM.setValue('__top',document.documentElement.dataset.frameGeneration);if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',report,{once:true});else report();}", true);
			}
			// Fails preparation if any saved script has unsupported metadata, since that script
			// might otherwise not run and show up only as a timeout.
			for (ScriptStore.Entry entry : store.all()) {
				if (!entry.script.limitations.isEmpty())
					throw new IllegalStateException("内置脚本元数据不受支持："
							+ String.join("、", entry.script.limitations));
			}
			ModuleLog log = new ModuleLog();
			engine = new ScriptEngine(application, store, log);
			// Effectively-final copies so the handoff lambda can capture them.
			ScriptEngine engineRef = engine;
			ScriptTestServer serverRef = server;
			ScriptStore storeRef = store;
			String scriptRef = scriptId, contentRef = contentId, pageRef = pageId,
					autoRef = autoId, frameRef = frameId, noframesRef = noframesId;
			String nativeIssueRef = nativeIssue;
			long nativeDurationRef = nativeDuration;
			Map<String, String> scriptsRef = executionScripts;
			// Registered before the handoff, so exceptions reported during the first page load are
			// kept as evidence.
			engine.setDiagnosticListener(run::recordException);
			main.post(() -> {
				// A run stopped during preparation never receives the server or engine; both are
				// closed here instead.
				if (current != run || !run.running) {
					serverRef.close();
					engineRef.close();
					return;
				}
				run.store = storeRef;
				run.server = serverRef;
				run.engine = engineRef;
				run.scriptId = scriptRef;
				run.contentId = contentRef;
				run.pageId = pageRef;
				run.autoId = autoRef;
				run.frameId = frameRef;
				run.noframesId = noframesRef;
				run.executionScripts.putAll(scriptsRef);
				// Diagnostic objects and engine observers exist only for STORAGE_NET runs; the
				// download directory name comes from the server path.
				if (run.wantStorageNet()) {
					run.browser = new ScriptBrowserDiagnostics(storeRef, scriptRef,
							engineRef, log, run.system);
					engineRef.tabObserver = run.browser::opened;
					engineRef.notificationObserver =
							run.browser::published;
					engineRef.clipboardObserver = run.browser::clipboardWritten;
					// Strips the fixed prefix and the last character; e.g.
					// "/__chrome_userscripts_selftest/ab12/" gives "ab12".
					String testId = serverRef.path.substring(
							"/__chrome_userscripts_selftest/".length(),
							serverRef.path.length() - 1);
					run.downloads = new ScriptDownloadDiagnostics(
							application, "chrome-userscripts-selftest-" + testId,
							run.savePicker, run.heavy);
					engineRef.downloadObserver = run.downloads::record;
					// matching and backup share the same nativeChecks() outcome and duration.
					result("matching", nativeIssueRef == null,
							nativeIssueRef == null ? "正则、片段、排除优先及规则编辑；使用独立测试数据。"
							: nativeIssueRef, nativeDurationRef);
					result("backup", nativeIssueRef == null,
							nativeIssueRef == null ? "备份恢复保留源码、排除和 GM 数据；无效备份未改变原数据。"
							: nativeIssueRef, nativeDurationRef);
				} else run.downloadsChecked = true;
				Activity opener = actor.get();
				// A closed launching activity ends the run as cancelled, not failed.
				if (opener == null || opener.isFinishing() || opener.isDestroyed()) {
					finish(run, "启动页面已关闭", true);
					return;
				}
				try {
					// Opens the warmup page in a new tab of the Chrome package; if the launch
					// throws, the run fails.
					opener.startActivity(new Intent(
							Intent.ACTION_VIEW, Uri.parse(serverRef.root + "warmup"))
							.setPackage("com.android.chrome")
							.putExtra("create_new_tab", true));
				} catch (RuntimeException e) {
					finish(run, "无法打开测试标签页：" + e.getMessage(), false);
					return;
				}
				summary = run.savePicker
						? "运行中；保存测试出现后按提示操作：第一次保存，第二次取消。"
						: "运行中，请保持测试标签页在前台；完成后返回此页查看报告。";
				changed();
			});
			// Returns here so the cleanup below runs only after an exception.
			return;
		} catch (Exception e) {
			failure = e;
		}
		// The server is closed right away on this thread. On the main thread the engine is closed
		// if it was created, otherwise only the store.
		if (failure != null && server != null) server.close();
		ScriptStore cleanupStore = store;
		Exception error = failure;
		ScriptEngine cleanupEngine = engine;
		main.post(() -> {
			if (cleanupEngine != null) cleanupEngine.close();
			else if (cleanupStore != null) cleanupStore.close();
			// Cleanup always happens, but the run is failed only if it is still the current active
			// run.
			if (current != run || !run.running) return;
			finish(run, "测试准备失败：" + error.getMessage(), false);
		});
	}

	/** 仅为当前运行的测试页面（非无痕且为同一页面）返回测试引擎。 */
	ScriptEngine engine(Object web, String url) {
		// Returns the engine only for the active run, a URL owned by its server, and a
		// non-incognito tab. The first web contents to ask claims the run, and any other contents
		// get null afterwards.
		Run local = current;
		if (local == null || !local.running || local.engine == null
				|| !local.server.owns(url) || ChromeHost.incognito(web)) return null;
		Object owner = local.contents.get();
		if (owner != null && owner != web) return null;
		local.contents = new WeakReference<>(web);
		return local.engine;
	}

	private void poll(Run run) {
		// Each tick checks, in order: deadline, tab state, readiness, menus, values, report
		// mapping, per-script results, frames, history, completion.
		if (current != run || !run.running) return;
		if (SystemClock.elapsedRealtime() >= run.deadline) {
			finish(run, "测试超时：未完成项标为失败。请确认测试页在前台，并检查 Chrome 注入入口或早期运行通道。", false);
			return;
		}
		try {
			Object web = run.contents.get();
			// A null web means no tab has claimed the run yet, so polling continues. A claimed tab
			// that was destroyed, or whose main frame left the server, cancels the run.
			Object mainFrame = web == null || ChromeHost.destroyed(web) ? null : ChromeHost.mainFrame(web);
			if (web != null && (ChromeHost.destroyed(web) || run.server == null
					|| (mainFrame != null && !run.server.owns(ChromeHost.frameUrl(mainFrame))))) {
				finish(run, "测试标签页已关闭或离开", true);
				return;
			}
			if (run.store != null) {
				// One-way flag, set once the engine reports early readiness for this tab.
				if (web != null && !run.server.ready && run.engine.earlyReady(web))
					run.server.ready = true;
				ScriptEngine.Session session = web == null ? null : run.engine.session(web);
				// Starts a snapshot only while the main menu is unsent (STORAGE_NET runs) or a
				// frame stage is active, and never while another snapshot is pending.
				if (session != null && !run.inspecting
						&& ((!run.menuSent && run.wantStorageNet()) || run.frameStage.active()))
					inspectMenu(run, session);
				// Re-reads the main script's values only when the store revision changes.
				long revision = run.store.valuesRevision();
				if (run.reportValues == null || run.reportRevision != revision) {
					run.reportValues = run.store.values(run.scriptId);
					run.reportRevision = revision;
				}
				JSONObject values = run.reportValues;
				if (run.browser != null) run.browser.poll(web, values);
				Object decoded = decoded(values, "__report");
				JSONObject report = decoded instanceof JSONObject ? (JSONObject) decoded : null;
				// Skips ids whose results come from elsewhere: per-script values, native checks,
				// the frame stage or download verification. Only report entries with a boolean ok
				// change a result.
				if (report != null) for (String id : CASES.keySet()) {
					if (UNCOVERED.containsKey(id)
							|| run.executionScripts.containsKey(id)
							|| Set.of("native_bridge", "matching",
							"backup", "early_content", "early_page", "auto_page",
							"iframe_same", "iframe_cross", "iframe_nested",
							"iframe_noframes", "iframe_menu",
							"download_files").contains(id)) continue;
					JSONObject value = report.optJSONObject(id);
					if (value != null && value.opt("ok") instanceof Boolean) {
						long durationMs = value.optLong("durationMs", -1);
						// bfcache alone may report itself as skipped, which bypasses result() and
						// keeps the duration.
						if (id.equals("bfcache") && value.optBoolean("skipped")) {
							results.put(id, new Result("skipped", value.optString("message"), durationMs));
							continue;
						}
						result(id, value.getBoolean("ok"), value.optString("message"),
								durationMs);
					}
				}
				if (run.wantCore()) {
					readEarly(run, run.contentId, "early_content");
					readEarly(run, run.pageId, "early_page");
					readEarly(run, run.autoId, "auto_page");
					// Each body, await or CSP script reports through its own __execution value, in
					// the same {"value": ...} wrapping.
					for (Map.Entry<String, String> item : run.executionScripts.entrySet()) {
						Object execution = decoded(run.store.values(item.getValue()), "__execution");
						if (execution instanceof JSONObject && ((JSONObject) execution).opt("ok") instanceof Boolean)
							result(item.getKey(), ((JSONObject) execution).getBoolean("ok"),
									((JSONObject) execution).optString("message"));
					}
				}
				if (run.wantFrames()) readFrames(run, values);
				if (run.wantLifecycle() && run.historyStartedAt == 0
						&& Boolean.TRUE.equals(decoded(values, "__historyPending")))
					run.historyStartedAt = SystemClock.elapsedRealtime();
				// True when LIFECYCLE is requested, __done is absent, and history was pending more
				// than 30 s ago. Example: pending first seen at 100,000 ms; at 130,001 ms with no
				// __done, bfcache fails and the completion path runs.
				boolean finishedByHistory = run.wantLifecycle()
						&& !Boolean.TRUE.equals(decoded(values, "__done"))
						&& run.historyStartedAt > 0
						&& SystemClock.elapsedRealtime() - run.historyStartedAt > 30000;
				if (finishedByHistory) {
					result("bfcache", false,
							"历史返回后未收到最终确认；返回导航或恢复后的原生通信超时。"
							+ run.exceptionEvidence());
				}
				if (Boolean.TRUE.equals(decoded(values, "__done"))
						|| finishedByHistory) {
					// Verification runs once on the worker thread, and its result is posted back
					// with a duration that includes any queue wait.
					if (!run.downloadsChecked && !run.checkingDownloads
							&& run.downloads != null) {
						run.checkingDownloads = true;
						long downloadStarted = SystemClock.elapsedRealtime();
						preparation.execute(() -> {
							String issue;
							try {
								run.downloads.verify();
								issue = null;
							} catch (Exception error) {
								issue = error.getMessage();
							}
							long duration = SystemClock.elapsedRealtime() - downloadStarted;
							String message = issue;
							main.post(() -> {
								if (current != run || !run.running) return;
								run.downloadsChecked = true;
								result("download_files", message == null,
										message == null
												? (run.savePicker
														? "测试下载及手选文件内容正确；自动下载已清理，手选文件请自行删除。"
														: run.heavy
														? "四种来源及大文件内容正确，测试下载已清理。"
														: "四种来源文件内容正确，测试下载已清理。") : message, duration);
								changed();
							});
						});
					}
					if (run.completedAt == 0) run.completedAt = SystemClock.elapsedRealtime();
					// 完成标记出现 10 秒后，仍未完成的项标为失败。
					if (SystemClock.elapsedRealtime() - run.completedAt > 10000) {
						String status = run.engine.earlyStatus(web) + "；"
								+ run.engine.earlyDiagnostics(web)
								+ run.exceptionEvidence();
						// Fails only cases still pending; results already received stay unchanged.
						for (String id : run.executionScripts.keySet()) if (pending(id))
							result(id, false, "未收到运行时机/顶层 await 结果；" + status);
						if (run.wantCore()) for (String id : new String[] {
								"early_content", "early_page", "auto_page" }) if (pending(id)) result(id, false,
								"未收到预注册脚本结果；" + status);
						if (run.wantFrames()) for (String id : new String[] {
								"iframe_same", "iframe_cross", "iframe_nested",
								"iframe_noframes", "iframe_menu" }) if (pending(id))
							result(id, false, results.get(id).detail
									+ "（等待超时；" + run.engine.earlyDiagnostics(web)
									+ run.exceptionEvidence() + "）");
					}
					boolean coreDone = (!run.wantCore()) || (!pending("early_content")
							&& !pending("early_page") && !pending("auto_page")
							&& run.executionScripts.keySet().stream().noneMatch(this::pending));
					boolean framesDone = !run.wantFrames() || (!pending("iframe_same")
							&& !pending("iframe_cross") && !pending("iframe_nested")
							&& !pending("iframe_noframes") && !pending("iframe_menu"));
					// The run finishes only when core, frames and downloads are all settled;
					// otherwise the ticks continue until this condition or the deadline.
					if (coreDone && framesDone && run.downloadsChecked) {
						finish(run, "测试完成", false);
						return;
					}
				}
				changed();
			}
		} catch (Exception e) {
			finish(run, "测试结果读取失败：" + e.getMessage(), false);
			return;
		}
		// Reached only on paths that keep the run going; every finishing path returns first.
		main.postDelayed(() -> poll(run), 500);
	}

	private boolean pending(String id) { return results.get(id).status.equals("pending"); }

	/**
	 * GM values are stored as JSON text wrapped as {"value": ...}, and this returns the inner
	 * value. It returns null when the key is missing; e.g. "{\"value\":42}" gives Integer 42. Text
	 * that is not a JSON object throws.
	 */
	static Object decoded(JSONObject values, String key) throws Exception {
		return !values.has(key) ? null : new JSONObject(values.getString(key)).opt("value");
	}

	/**
	 * A null scriptId means CORE is not in this run, so nothing is read. Only a boolean ok
	 * produces a result.
	 */
	private void readEarly(Run run, String scriptId, String id) throws Exception {
		if (scriptId == null) return;
		Object early = decoded(run.store.values(scriptId), "__early");
		if (early instanceof JSONObject && ((JSONObject) early).opt("ok") instanceof Boolean)
			result(id, ((JSONObject) early).getBoolean("ok"), ((JSONObject) early).optString("message"));
	}

	/**
	 * __frameStage holds the generation string. A newly begun stage clears the sent-menu record,
	 * and values from any other generation are ignored. When the stage reports done, that
	 * generation is written back as __frameStageDone in the same {"value": ...} wrapping decoded()
	 * reads.
	 */
	private void readFrames(Run run, JSONObject mainValues) throws Exception {
		if (run.frameId == null || run.noframesId == null) return;
		Object stage = decoded(mainValues, "__frameStage");
		if (!(stage instanceof String)) return;
		long now = SystemClock.elapsedRealtime();
		if (run.frameStage.begin((String) stage, now)) run.frameMenusSent.clear();
		if (!run.frameStage.active() || !((String) stage).equals(run.frameStage.generation()))
			return;
		boolean done = run.frameStage.observe(frameResults(run.store.values(run.frameId),
				run.store.values(run.noframesId), (String) stage), now);
		results.putAll(run.frameStage.results());
		if (done)
			run.store.changeValues(run.scriptId,
					new JSONObject().put("__frameStageDone", new JSONObject()
							.put("value", (String) stage).toString()), null);
	}

	/** 由框架脚本与 noframes 脚本的存储值计算各框架用例结果。 */
	static Map<String, Result> frameResults(JSONObject values, JSONObject noframesValues)
			throws Exception {
		// An empty generation accepts results of any generation.
		return frameResults(values, noframesValues, "");
	}

	/** generation 非空时，只采纳该代际发布的框架结果。 */
	static Map<String, Result> frameResults(JSONObject values,
			JSONObject noframesValues, String generation) throws Exception {
		// Frames with no result count in failed. A frame's menu counts as delivered only when
		// __menu_<name> equals the document the frame reported.
		Map<String, Result> out = new LinkedHashMap<>();
		List<String> failed = new ArrayList<>();
		List<String> menuFailed = new ArrayList<>();
		for (String name : List.of("same", "cross", "nested")) {
			Object decoded = decoded(values, "__frame_" + name);
			JSONObject value = decoded instanceof JSONObject ? (JSONObject) decoded : null;
			if (value != null && !generation.isEmpty()
					&& !generation.equals(value.optString("generation"))) value = null;
			boolean present = value != null && value.opt("ok") instanceof Boolean;
			boolean ok = present && value.getBoolean("ok");
			out.put("iframe_" + name, new Result(present ? (ok ? "passed" : "failed") : "pending",
					present ? value.optString("message") : "未收到 " + name + " 框架注入结果"));
			if (!ok) failed.add(name);
			String menuDocument = value == null ? "" : value.optString("document");
			if (menuDocument.isEmpty()
					|| !menuDocument.equals(decoded(values, "__menu_" + name)))
				menuFailed.add(name);
		}
		Object child = decoded(noframesValues, "__child");
		// Checked in order: child execution fails; a missing or mismatched __top stays pending;
		// any sibling frame not yet passed stays pending; otherwise passed. Example: same and
		// cross ok, nested missing gives pending "子框架对照尚未通过：nested".
		out.put("iframe_noframes", Boolean.TRUE.equals(child)
				? new Result("failed", "@noframes 脚本在子框架中执行")
				: (generation.isEmpty()
						? !Boolean.TRUE.equals(decoded(noframesValues, "__top"))
						: !generation.equals(decoded(noframesValues, "__top")))
						? new Result("pending", "未收到 @noframes 主文档执行结果")
						: !failed.isEmpty()
						? new Result("pending", "子框架对照尚未通过："
						+ String.join("、", failed))
						: new Result("passed", "主文档执行，三个子框架均未执行"));
		// Never set to failed here; only poll()'s 10 s grace turns a stuck pending into failure.
		out.put("iframe_menu", new Result(menuFailed.isEmpty() ? "passed" : "pending",
				menuFailed.isEmpty() ? "同一脚本的三个同 ID 菜单分别回到对应框架"
						: "未收到菜单回调：" + String.join("、", menuFailed)));
		return out;
	}

	/**
	 * The generation is captured when the snapshot is requested, so menus that arrive after the
	 * stage changed are ignored. inspecting is cleared even when the callback finds the run stale.
	 */
	private void inspectMenu(Run run, ScriptEngine.Session session) {
		run.inspecting = true;
		String generation = run.frameStage.generation();
		run.engine.snapshot(session, model -> {
			run.inspecting = false;
			if (current != run || !run.running || model == null) return;
			JSONArray scripts = model.optJSONArray("scripts");
			if (scripts == null) return;
			for (int index = 0; index < scripts.length(); index++) {
				JSONObject script = scripts.optJSONObject(index);
				if (script == null) continue;
				if (run.frameId != null && run.frameId.equals(script.optString("id"))) {
					if (!run.frameStage.active()
							|| !generation.equals(run.frameStage.generation())) continue;
					JSONArray menus = script.optJSONArray("menus");
					if (menus == null) continue;
					for (int menuIndex = 0; menuIndex < menus.length(); menuIndex++) {
						JSONObject menu = menus.optJSONObject(menuIndex);
						if (menu == null) continue;
						// The frame name is the title text before " · "; only same, cross and
						// nested are commanded, each once per distinct frame id.
						String name = menu.optString("title").split(" · ", 2)[0];
						String frame = menu.optString("frame");
						if (!Set.of("same", "cross", "nested").contains(name)
								|| frame.isEmpty() || frame.equals(run.frameMenusSent.get(name)))
							continue;
						run.frameMenusSent.put(name, frame);
						// A failed command in the same generation forgets the entry, so the next
						// snapshot retries it.
						run.engine.command(session, run.frameId, menu.optString("id"),
								frame, ok -> { if (!ok
										&& generation.equals(run.frameStage.generation()))
									run.frameMenusSent.remove(name, frame); });
					}
					continue;
				}
				if (run.menuSent || !run.scriptId.equals(script.optString("id"))) continue;
				JSONArray menus = script.optJSONArray("menus");
				if (menus == null) return;
				for (int menuIndex = 0; menuIndex < menus.length(); ++menuIndex) {
					JSONObject menu = menus.optJSONObject(menuIndex);
					// Sends the main script's menu only when its id, hint and autoClose=false all
					// match the registration the test script is expected to make.
					if (menu != null && menu.optString("id").equals("selftest-menu")
							&& menu.optString("hint").equals("自动验证回调")
							&& !menu.optBoolean("autoClose", true)) {
						run.menuSent = true;
						run.engine.command(session, run.scriptId,
								"selftest-menu", status -> {});
						break;
					}
				}
			}
		});
	}

	/** 测试运行或准备期间视为忙碌。 */
	boolean busyForReload() {
		// Includes the window between submitting prepare() and its main-thread decrement, when no
		// run may be marked active yet.
		return running() || preparations != 0;
	}

	/**
	 * Cancels first so finish() still runs its cleanup. Tasks already queued on the worker still
	 * run after shutdown(), while pending main-thread callbacks are discarded.
	 */
	void close() {
		cancel();
		preparation.shutdown();
		main.removeCallbacksAndMessages(null);
		observers.clear();
	}

	void cancel() {
		if (running()) finish(current, "测试已停止", true);
	}

	/**
	 * The guard makes finish() act once per run. Cases still pending become cancelled or failed
	 * with the message plus JS evidence. Download cleanup goes to the worker thread after
	 * verification.
	 */
	private void finish(Run run, String message, boolean cancelled) {
		if (current != run || !run.running) return;
		run.running = false;
		lastTotalDurationMs = SystemClock.elapsedRealtime() - run.startedAtMs;
		synchronized (run.jsExceptions) {
			lastJsExceptions.clear();
			lastJsExceptions.addAll(run.jsExceptions);
		}
		if (run.engine != null) {
			Object web = run.contents.get();
			lastDiagSummary = run.engine.earlyDiagnostics(web);
			run.engine.setDiagnosticListener(null);
		}
		for (String id : CASES.keySet()) {
			if (pending(id)) results.put(id, new Result(cancelled ? "cancelled" : "failed",
					message + run.exceptionEvidence()));
		}
		if (run.browser != null) {
			try { run.browser.close(); } catch (Exception ignored) {}
		}
		if (run.server != null) run.server.close();
		if (run.engine != null) run.engine.close();
		if (run.downloads != null) {
			preparation.execute(() -> {
				try { run.downloads.close(); } catch (Exception ignored) {}
			});
		}
		long total = lastTotalDurationMs;
		// Under one second shows milliseconds, otherwise seconds with one decimal; e.g. 65,432 ms
		// gives "65.4 s". The stopped count appears only for cancellation.
		String durationStr = total < 1000 ? total + " ms"
				: String.format(java.util.Locale.ROOT, "%.1f s", total / 1000.0);
		summary = message + " · " + count("passed") + " 项通过，"
				+ count("failed") + " 项失败，" + count("skipped") + " 项跳过"
				+ (cancelled ? "，" + count("cancelled") + " 项停止" : "")
				+ "（" + durationStr + "）";
		changed();
	}

	private long count(String status) {
		return results.values().stream().filter(result -> result.status.equals(status)).count();
	}

	String report() { return report(false); }

	String report(boolean appDiagnostics) {
		// Reports the first supported ABI, or "unknown" when the list is null or empty.
		String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
				? Build.SUPPORTED_ABIS[0] : "unknown";
		return AdBlockSelfTest.formatReport("torvetia 用户脚本自动测试",
				"0.4.105",
				browser,
				abi,
				(NativeDevToolsBridge.isActive() ? "已激活"
						: "降级/未激活") + " ("
						+ NativeDevToolsBridge.status() + ")",
				startedAt, lastTotalDurationMs, summary, CASES, results,
				lastDiagSummary, lastJsExceptions, appDiagnostics);
	}

	/**
	 * Reads a classpath resource from the package directory as UTF-8; a missing resource throws,
	 * which fails preparation.
	 */
	static String resource(String name) throws Exception {
		try (InputStream input = ScriptSelfTest.class.getResourceAsStream(
				"/io/github/torvetia/" + name)) {
			if (input == null) throw new IllegalStateException("缺少内置测试资源");
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int size; (size = input.read(buffer)) != -1; )
				output.write(buffer, 0, size);
			return output.toString(StandardCharsets.UTF_8.name());
		}
	}

	/**
	 * Both variants run at document-start; the page variant also grants unsafeWindow, and __PAGE__
	 * becomes the literal true or false.
	 */
	static String earlySource(String include, boolean page) throws Exception {
		return "// ==UserScript==\n// @name 内置早期测试 "
				+ (page ? "page" : "content") + "\n"
				+ "// @namespace chrome-userscripts-selftest\n"
				+ "// @include " + include + "\n"
				+ "// @run-at document-start\n"
				+ "// @inject-into " + (page ? "page" : "content") + "\n"
				+ "// @grant GM.setValue\n"
				+ (page ? "// @grant unsafeWindow\n" : "")
				+ "// ==/UserScript==\n"
				+ resource("selftest-early.js").replace("__PAGE__", Boolean.toString(page));
	}

	static String executionSource(String include, String key) throws Exception {
		boolean bodyDependency = key.startsWith("body_");
		boolean page = key.endsWith("_page");
		if (!Set.of("body_content", "body_page", "await_content",
				"await_page").contains(key)) {
			throw new IllegalArgumentException("未知的内置执行检查");
		}
		String header = "// ==UserScript==\n// @name 内置执行检查 "
				+ key + "\n// @namespace chrome-userscripts-selftest\n// @include "
				+ include + "\n// @run-at "
				+ (bodyDependency ? "document-body" : "document-end")
				+ "\n// @inject-into " + (page ? "page" : "content")
				+ "\n// @grant GM.setValue\n// @grant GM.getValue\n"
				+ (page ? "// @grant unsafeWindow\n" : "");
		String script = bodyDependency
				? header + "// ==/UserScript==\n" + resource("selftest-body.js")
				.replace("__REALM__", JSONObject.quote(page ? "page" : "content"))
				: header + "// @top-level-await\n"
				+ "// @require data:application/javascript;base64,"
				+ Base64.encodeToString(("var executionOrder=['require-start']; "
				+ "await Promise.resolve(); executionOrder.push('require-end'); "
				+ "var dependencyValue=41;").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
				+ "\n// ==/UserScript==\n"
				+ resource("selftest-await.js").replace("__REALM__",
						JSONObject.quote(page ? "page" : "content"));
		return script;
	}

	/** Validates include/exclude matching, custom exclusions and backup/restore. */
	static void nativeChecks(Context context, ScriptStore store) throws Exception {
		String id = store.save(null, "// ==UserScript==\n"
				+ "// @name 内置规则验证\n"
				+ "// @namespace chrome-userscripts-selftest\n"
				+ "// @include /^https:\\/\\/example\\.test\\/items\\/\\d+(?:#.*)?$/\n"
				+ "// @exclude /#private$/\n"
				+ "// ==/UserScript==\nvoid 0;", true);
		require(store.runnable(store.find(id), "https://example.test/items/42#public"),
				"正则 include 未匹配");
		require(!store.runnable(store.find(id), "https://example.test/items/42#private"),
				"exclude 未优先处理片段");
		store.addExclusion(id, "/#public$/");
		require(!store.runnable(store.find(id), "https://example.test/items/42#public"),
				"自定义排除未生效");
		// 源码更新后应保留自定义排除。
		store.save(id, "// ==UserScript==\n"
				+ "// @name 内置规则验证\n"
				+ "// @namespace chrome-userscripts-selftest\n"
				+ "// @include /^https:\\/\\/example\\.test\\/items\\/\\d+(?:#.*)?$/\n"
				+ "// @exclude /#private$/\n"
				+ "// ==/UserScript==\nvoid 0;\n// 更新", true);
		require(!store.runnable(store.find(id), "https://example.test/items/42#public"),
				"源码更新丢失自定义排除");
		store.changeValues(id, new JSONObject().put("key", "{\"value\":42}"),
				new JSONArray());
		String backup = store.backup();
		try (ScriptStore restored = new ScriptStore(context, null)) {
			restored.restore(backup);
			// The text block unescapes to the same single-backslash regex as the Java literal, and
			// has no final newline after "// 更新", matching the updated source exactly.
			require(restored.find(id).script.source.equals("""
					// ==UserScript==
					// @name 内置规则验证
					// @namespace chrome-userscripts-selftest
					// @include /^https:\\/\\/example\\.test\\/items\\/\\d+(?:#.*)?$/
					// @exclude /#private$/
					// ==/UserScript==
					void 0;
					// 更新"""),
					"备份源码变化");
			require(!restored.runnable(restored.find(id), "https://example.test/items/42#public"),
					"备份排除丢失");
			require(Integer.valueOf(42).equals(decoded(restored.values(id), "key")),
					"备份 GM 数据丢失");
			// 无效备份不得改变现有数据。
			String previous = restored.backup();
			// Only IllegalArgumentException or JSONException counts as rejection; if restore("{}")
			// succeeds, the thrown IllegalStateException is not caught and fails the check.
			try {
				restored.restore("{}");
				throw new IllegalStateException("无效备份意外通过");
			} catch (IllegalArgumentException | JSONException expected) {
				require(previous.equals(restored.backup()), "无效备份改变原数据");
			}
		}
		store.removeExclusion(id, "/#public$/");
		require(store.runnable(store.find(id), "https://example.test/items/42#public"),
				"删除排除未恢复匹配");
		store.delete(id);
	}

	private static void require(boolean value, String message) {
		if (!value) throw new IllegalStateException(message);
	}
}
