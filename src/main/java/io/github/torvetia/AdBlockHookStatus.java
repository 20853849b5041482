/*
 * Turns engine flags, rule counts and per-tab snapshots into five display entries: rule engine,
 * request connection, request callbacks, element hiding and scriptlets. Each entry has a short
 * summary, longer details and a health level. The tab list is scanned once for its totals and
 * per-tab detail lines. Each entry then picks its text and health from those values in a fixed
 * priority order.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.List;

final class AdBlockHookStatus {
    static List<Entry> entries(boolean enabled, boolean rulesLoading, boolean rulesReady, String rulesSummary,
                               long urlRules, long scriptletRules, List<Tab> tabs) {
        // A tab can count as both ready and failed, because the two counts check separate fields.
        var ready = tabs.stream().filter(Tab::ready).count();
        var failed = tabs.stream().filter(tab -> tab.failure != null).count();
        var connectionDetails = new StringBuilder();
        var cosmeticDetails = new StringBuilder();
        var scriptletDetails = new StringBuilder();
        var observed = 0L;
        var confirmed = 0L;
        var failOpen = 0L;
        // Each tab adds one line to each detail builder. In the connection line, failure text wins
        // over the ready flag.
        for (var tab : tabs) {
            observed += tab.observed;
            confirmed += tab.confirmed;
            failOpen += tab.failOpen;
            connectionDetails.append("\n标签页 ").append(tab.id).append("：")
                    .append(tab.failure != null ? tab.failure : tab.ready ? "Fetch 已获确认" : "等待连接");
            cosmeticDetails.append("\n标签页 ").append(tab.id).append("：").append(tab.cosmetics);
            scriptletDetails.append("\n标签页 ").append(tab.id).append("：").append(tab.scriptlets);
        }
        // Shared fallback summary: disabled, then rules loading, then engine not ready, and only
        // when rules are ready does it say it is waiting for pages.
        var idleSummary = !enabled ? "已关闭"
                : !rulesReady ? (rulesLoading ? "规则准备中" : "引擎未就绪")
                : "等待网页连接";
        var scriptletFailed = tabs.stream().anyMatch(Tab::scriptletFailure);
        var result = new ArrayList<Entry>();
        // Disabled gives DONE and ready rules give OK. Otherwise loading gives PENDING and
        // anything else gives ERROR.
        result.add(new Entry("engine", "广告规则引擎",
                !enabled ? "已关闭" : rulesReady ? "可用 · " + urlRules + " 条规则" : idleSummary,
                rulesSummary + "\nScriptlet 规则：" + scriptletRules
                        + "\n状态来自生产引擎；不包含自动测试的临时引擎。",
                !enabled ? HookStatus.Health.DONE : rulesReady ? HookStatus.Health.OK
                : rulesLoading ? HookStatus.Health.PENDING : HookStatus.Health.ERROR));
        // Any failed tab makes health ERROR even when others are connected, so ready=2 and
        // failed=1 lists both counts but reports ERROR. Rules that are neither ready nor loading
        // also give ERROR.
        result.add(new Entry("connection", "广告请求入口",
                enabled ? (ready > 0 ? "已连接 " + ready + " 个标签页"
                        + (failed > 0 ? " · " + failed + " 个异常" : "")
                        : failed > 0 ? "连接异常 · " + failed + " 个标签页" : idleSummary) : idleSummary,
                "Page / Network / Fetch 的当前连接与协议确认。" + connectionDetails,
                !enabled ? HookStatus.Health.DONE
                : failed <= 0 && (rulesReady || rulesLoading)
                        ? ready > 0 ? HookStatus.Health.OK : HookStatus.Health.PENDING
                : HookStatus.Health.ERROR));
        // With observed=5 and failOpen=2, confirmed=0 gives ERROR and confirmed=3 gives PENDING.
        // Only failOpen=0 reaches OK.
        result.add(new Entry("requests", "请求回调与动作确认",
                !enabled ? idleSummary
                        : observed == 0 ? "尚未观察到请求回调"
                        : "已接收 " + observed + " · 已确认 " + confirmed + " · 故障放行 " + failOpen,
                "只统计当前生产连接。确认包含放行、拦截、参数清理和替代资源，不等于拦截数量或测试通过。",
                !enabled ? HookStatus.Health.DONE : observed == 0 ? HookStatus.Health.PENDING
                : failOpen > 0 && confirmed == 0 ? HookStatus.Health.ERROR
                : failOpen > 0 ? HookStatus.Health.PENDING : HookStatus.Health.OK));
        // This entry never reports ERROR. Tab results appear only in its details.
        result.add(new Entry("cosmetics", "元素隐藏入口",
                !enabled || ready == 0 ? idleSummary : "查看各标签页执行状态",
                "隔离环境与样式应用的实际状态；协议确认不代表视觉效果验收。" + cosmeticDetails,
                !enabled ? HookStatus.Health.DONE : ready == 0 ? HookStatus.Health.PENDING
                : HookStatus.Health.OK));
        // Zero scriptlet rules gives DONE before tab state is checked, and any tab's scriptlet
        // failure outranks readiness.
        result.add(new Entry("scriptlets", "Scriptlet 新文档入口",
                !enabled ? idleSummary : scriptletRules == 0 ? "没有适用的规则"
                : scriptletFailed ? "存在注册或同步调用异常"
                : ready == 0 ? idleSummary : "查看注册与执行状态",
                "预注册与观察到执行分别记录；调用次数不等于广告拦截数量，异步效果仍需页面验证。" + scriptletDetails,
                !enabled || scriptletRules == 0 ? HookStatus.Health.DONE
                : scriptletFailed ? HookStatus.Health.ERROR
                : ready == 0 ? HookStatus.Health.PENDING : HookStatus.Health.OK));
        return result;
    }

    record Entry(String id, String title, String summary, String details, HookStatus.Health health) { }

    record Tab(int id, boolean ready, String failure, long observed, long confirmed, long failOpen,
               String cosmetics, String scriptlets, boolean scriptletFailure) { }
}
