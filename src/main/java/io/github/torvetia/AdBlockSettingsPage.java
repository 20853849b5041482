/*
 * Builds the ad-block settings screen: a status card with a live brief status and two metrics, an
 * on/off toggle and links to three sub-pages. A refresh closure stored on the page redraws the
 * card. It runs once when the page is built and again each time the view attaches. While the view
 * is attached, status changes from the ad-block holder call it only while the page is active. The
 * helpers below guard self-test starts against a running script test or subscription update. They
 * also add custom allow rules with an undo action and remove them again.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

final class AdBlockSettingsPage {
	private AdBlockSettingsPage() {}

	static View overview(NativeScriptUi ui, ChromeSettingsPages.Page page) {
		var prefs = new NativePreferences(page, key -> ui.pages.open(page.activity, key));
		var content = prefs.contents;
		var context = content.getContext();
		var status = ui.card(content);
		status.setPadding(NativeScriptUi.dp(context, 20), NativeScriptUi.dp(context, 20), NativeScriptUi.dp(context, 20), NativeScriptUi.dp(context, 20));
		ui.secondary(status, "运行状态");
		var viewStatus = ui.text(status, "", 24);
		viewStatus.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		viewStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		var stats = ui.actions(status);
		stats.setPadding(0, NativeScriptUi.dp(context, 20), 0, 0);
		// Index 0 holds the rule count and index 1 the total blocked, matching labels and the
		// metrics array built in refresh.
		var values = new TextView[2];
		var labels = new String[] {"规则数量", "累计拦截"};
		for (int i = 0; i < values.length; ++i) {
			var column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			// The first column gets 12dp end padding and the second 12dp start padding, leaving a
			// 24dp gap. Weight 1 on each splits the row width evenly.
			column.setPaddingRelative(i == 0 ? 0 : NativeScriptUi.dp(context, 12), 0, i == 0 ? NativeScriptUi.dp(context, 12) : 0, 0);
			stats.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			values[i] = ui.text(column, "—", 28);
			values[i].setMaxLines(1);
			// With one line allowed, large numbers shrink from 28sp down to 12sp in 1sp steps
			// instead of wrapping.
			values[i].setAutoSizeTextTypeUniformWithConfiguration(12, 28, 1, TypedValue.COMPLEX_UNIT_SP);
			values[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
			values[i].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ui.secondary(column, labels[i]);
		}
		// Filtering is off until it is switched on here.
		prefs.toggle(prefs.screen, "广告过滤", null, ui.adblock::enabled, value -> {
			// Any exception from save is rethrown as IllegalStateException, so a failed write
			// surfaces from the toggle callback instead of being ignored.
			try {
				ui.adblock.save("enabled", value);
			} catch (Exception error) {
				throw new IllegalStateException(error);
			}
		});
		String[][] links = {
			{"订阅来源", "adblock_subscriptions"},
			{"自定义规则", "adblock_rules"},
			{"站点例外", "adblock_sites"}
		};
		for (var link : links)
			prefs.link(prefs.screen, link[0], "", link[1]);
		var numberFormat = NumberFormat.getIntegerInstance();
		page.refresh = () -> {
			// Skips work when the activity is gone or the page is on its way out, because the
			// views may no longer be shown.
			if (!ui.alive(page.activity) || page.leaving)
				return;
			var brief = ui.adblock.briefStatus();
			// Text is only set when it differs, which avoids redundant updates to views that are
			// refreshed on every status change.
			if (!TextUtils.equals(viewStatus.getText(), brief))
				viewStatus.setText(brief);
			var metrics = new long[] {ui.adblock.ruleCount(), ui.adblock.totalBlocked()};
			for (int i = 0; i < values.length; ++i) {
				// A negative metric means the value is not loaded yet and is shown as a dash.
				// Otherwise it is formatted for the locale, for example 12345 becomes 12,345 in
				// English locales.
				var value = metrics[i] < 0 ? "—" : numberFormat.format(metrics[i]);
				if (!TextUtils.equals(values[i].getText(), value))
					values[i].setText(value);
				// The content description pairs the label with the value, so screen readers
				// announce the metric name along with the number.
				var description = labels[i] + "，" + (metrics[i] < 0 ? "尚未加载" : value);
				if (!TextUtils.equals(values[i].getContentDescription(), description))
					values[i].setContentDescription(description);
			}
		};
		var changed = (Runnable)() -> {
			// 只在页面处于活动状态时刷新。
			if (page.active)
				page.refresh.run();
		};
		prefs.root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View v) {
				// The observer lives only while the view is attached. The refresh right after
				// registering picks up changes made while the page was detached.
				ui.adblock.observeStatus(changed);
				page.refresh.run();
			}
			@Override public void onViewDetachedFromWindow(View v) {
				ui.adblock.removeStatusObserver(changed);
			}
		});
		// Fills the card before the first attach so it does not show placeholder values longer
		// than needed.
		page.refresh.run();
		return prefs.root;
	}

	/**
	 * Only shows an explanatory row saying the built-in automatic test is unavailable in this
	 * build.
	 */
	static void selfTestPreferences(NativeScriptUi ui, ChromeSettingsPages.Page page, NativePreferences prefs, ScriptSelfTest scriptSelfTest) {
		Activity activity = page.activity;
		prefs.row(
			prefs.screen,
			"自动测试仅在测试版可用",
			"正式版已隐藏内置自动测试。",
			null
		);
	}

	// 用户脚本测试或订阅更新进行中时拒绝启动。
	private static void startTest(ScriptSelfTest scriptSelfTest, NativeScriptUi ui, AdBlockSelfTest test, Activity activity) {
		if (scriptSelfTest.busyForReload() || ui.adblock.preparing())
			throw new IllegalStateException("请等待用户脚本测试或订阅更新结束");
		test.start(activity);
	}

	/**
	 * The picker lists group labels in enum order, so the chosen index maps straight back to the
	 * same Group value.
	 */
	private static void startGroupTest(ScriptSelfTest scriptSelfTest, NativeScriptUi ui, Activity activity, AdBlockSelfTest test) {
		if (scriptSelfTest.busyForReload() || ui.adblock.preparing())
			throw new IllegalStateException("请等待用户脚本测试或订阅更新结束");
		var groups = AdBlockSelfTest.Group.values();
		var labels = new String[groups.length];
		for (int i = 0; i < groups.length; ++i)
			labels[i] = groups[i].label;
		ui.showGroupPicker(
			activity,
			"选择广告拦截测试分组",
			labels,
			which -> test.start(activity, groups[which])
		);
	}

	private static void retryFailed(ScriptSelfTest scriptSelfTest, NativeScriptUi ui, AdBlockSelfTest test, Activity activity) {
		if (scriptSelfTest.busyForReload() || ui.adblock.preparing())
			throw new IllegalStateException("请等待用户脚本测试或订阅更新结束");
		// retryFailed returns false when there is nothing to rerun, and the user is then told
		// there are no failed items.
		if (!test.retryFailed(activity))
			ui.toast(activity, "当前没有失败项");
	}

	private static void copyReport(NativeScriptUi ui, Activity activity, AdBlockSelfTest test) {
		// Passing false yields the plain report; copyDiagnostics passes true for the
		// failure-diagnostics variant.
		ui.copySelfTestReport(activity, "广告拦截自动测试", test.report(false));
	}

	private static void copyDiagnostics(NativeScriptUi ui, Activity activity, AdBlockSelfTest test) {
		ui.copySelfTestReport(activity, "广告拦截失败诊断", test.report(true));
	}

	private static void addRow(
		Map<String, Object> rows,
		NativePreferences prefs,
		Object parent,
		String key,
		String label
	) {
		// Each row is stored under its case key so that updateSummary can look up that case's
		// result later.
		rows.put(key, prefs.row(parent, label, "", null));
	}

	private static void updateSummary(
		NativeScriptUi ui,
		Activity activity,
		NativePreferences prefs,
		Object summary,
		AdBlockSelfTest test,
		Map<String, Object> rows,
		Object failedItems
	) {
		if (!ui.alive(activity))
			return;
		// Row summaries show the result label with its duration, plus " · " and the detail when
		// there is one. Failed cases are collected by their display names from CASES for the
		// combined failure line.
		prefs.summary(summary, test.summary());
		var failed = new ArrayList<String>();
		rows.forEach((key, row) -> {
			var result = test.result(key);
			if ("failed".equals(result.status))
				failed.add(AdBlockSelfTest.CASES.get(key));
			prefs.summary(row, result.labelWithDuration() + (result.detail.isEmpty() ? "" : " · " + result.detail));
		});
		prefs.summary(
			failedItems,
			failed.isEmpty() ? "当前无失败项" : "共 " + failed.size() + " 项失败：" + String.join("、", failed)
		);
	}

	static void appendAllowRule(NativeScriptUi ui, Activity activity, View root, String rule) {
		try {
			JSONObject config = ui.adblockConfig();
			String existing = config.optString("customRules", "");
			// Duplicates are detected by trimming each line and ignoring case, so "@@||a.com^" and
			// " @@||A.COM^ " count as the same rule.
			for (String line : existing.split("\\R"))
				if (line.trim().equalsIgnoreCase(rule)) {
					if (root != null)
						NativeUi.snackbar(root, "放行规则已存在：" + rule, null, null);
					else
						ui.toast(activity, "放行规则已存在：" + rule);
					return;
				}
			// The new rule goes on its own line: a newline is inserted only when the existing text
			// does not already end with one, and empty rules text becomes just the rule.
			String merged = existing.isEmpty() ? rule : (existing.endsWith("\n") ? existing : existing + "\n") + rule;
			ui.adblock.save("customRules", merged, config.toString());
			// 有视图时用 Snackbar 提供撤销，否则用 Toast 提示。
			if (root != null) {
				NativeUi.snackbar(root, "已放行 " + rule, "撤销", () -> removeRule(ui, activity, root, rule));
				return;
			}
			ui.toast(activity, "已添加放行规则 " + rule + "，刷新页面后生效");
		} catch (Exception e) {
			ui.toast(activity, "添加放行规则失败：" + e.getMessage());
		}
	}

	private static void removeRule(NativeScriptUi ui, Activity activity, View root, String rule) {
		try {
			JSONObject config = ui.adblockConfig();
			String previous = config.optString("customRules", "");
			var next = new StringBuilder();
			boolean removed = false;
			// The remaining lines are joined with single newlines.
			for (String line : previous.split("\\R")) {
				// 只删除第一条相同的规则。
				if (!removed && line.trim().equalsIgnoreCase(rule)) {
					removed = true;
					continue;
				}
				if (!next.isEmpty())
					next.append('\n');
				next.append(line);
			}
			// Nothing is saved when no line matches, for example when the rule was already removed
			// elsewhere.
			if (!removed)
				return;
			ui.adblock.save("customRules", next.toString(), config.toString());
			if (root != null)
				NativeUi.snackbar(root, "已撤销放行规则 " + rule, null, null);
		} catch (Exception e) {
			ui.toast(activity, "撤销失败：" + e.getMessage());
		}
	}
}
