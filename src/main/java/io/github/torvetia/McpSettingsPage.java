/*
 * Builds the MCP server settings screen as one scrolling view. The screen has a hero card with
 * status pills and a master switch, a connection card with three mode chips plus copy and
 * token-reset buttons, three permission switches, a list of tabs that can be taken over, and a
 * list of recent tool calls. `refresh()` is the single place that reads `ScriptMcp` state and
 * rewrites every dynamic view. It runs once at construction, again on each window attach, through
 * the observer while attached, through `page.refresh`, and after every user action, so a failed
 * action is followed by a redraw from real state. The selected connection mode, the tab-list
 * expansion and the scroll offset live in `page.args`: they are read in the constructor and
 * written back through a chained `page.saveState`.
 */
package io.github.torvetia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The page is itself the outer vertical `LinearLayout` that holds the `ScrollView`; `root` is a
 * frame built around it and is what callers display.
 */
final class McpSettingsPage extends LinearLayout {
    /**
     * The mode constants double as indices into `modeChips` and into the `labels` array in
     * `refreshConnection`, so they must stay 0, 1, 2 in this order.
     */
    private static final int MODE_HTTP = 0;
    private static final int MODE_JSON = 1;
    private static final int MODE_ADB = 2;
    /**
     * When there are more tabs than this, only this many rows are shown, followed by an expand
     * row; with 5 tabs, 3 rows plus a toggle offering the other 2 are drawn.
     */
    private static final int COLLAPSED_TAB_LIMIT = 3;
    /**
     * Caps the number of activity rows drawn; the clear button still acts on every entry held by
     * `mcp`.
     */
    private static final int RECENT_ACTIVITY_LIMIT = 5;
    private final Activity activity;

    private final ChromeSettingsPages.Page page;
    private final NativeUi material;
    private final ScriptMcp mcp;
    /**
     * Built last in the constructor; it is also the anchor view handed to `NativeUi.copyText`.
     */
    final View root;
    private final TextView statusPill;
    private final TextView lanPill;
    private final TextView evalPill;
    private final CompoundButton masterToggle;
    private final CompoundButton lanToggle;
    private final TextView lanSub;
    private final LinearLayout lanRow;
    private final CompoundButton evalToggle;
    private final TextView evalSub;
    private final LinearLayout evalRow;
    private final CompoundButton persistToggle;
    private final TextView persistSub;
    private final TextView heroMetrics;
    private final LinearLayout connectionSection;
    private final TextView connectionHint;
    private final TextView commandPreview;
    private final Button copyPrimaryBtn;
    private final TextView tabsTitle;
    private final LinearLayout tabsContainer;
    private final LinearLayout activitySection;
    private final LinearLayout activityContainer;
    private final Button clearActivityBtn;
    /**
     * Medium time-only format in the default locale, shared by activity rows and the detail
     * dialog.
     */
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    /**
     * Indexed by mode constant; filled by the chip loop in the constructor and restyled in
     * `refreshConnection`.
     */
    private final Button[] modeChips = new Button[3];
    /**
     * Kept as one instance so the exact same reference is passed to `observe` on attach and to
     * `unobserve` on detach.
     */
    private final Runnable observer = this::refresh;

    // Set while toggles are synced from state so their listeners ignore the change.
    private boolean bindingMaster;

    private boolean bindingLan;

    private boolean bindingEval;

    private boolean bindingPersist;

    /**
     * Selected connection tab, always within MODE_HTTP..MODE_ADB after the clamp in the
     * constructor; `refresh` never resets it, only chip clicks change it.
     */
    private int connectMode;

    /**
     * Whether the tab list shows all rows; flipped by the expand row and saved with the page
     * state.
     */
    private boolean tabsExpanded;

    /**
     * Views are created top to bottom in display order, then state saving, the refresh hook and
     * attach observation are wired. `openModuleLog` may be null, in which case no module-log
     * button is added.
     */
    McpSettingsPage(ChromeSettingsPages.Page page, NativeUi material, ScriptMcp mcp, Runnable openModuleLog) {
        super(NativeUi.settingsContext(page.activity));
        activity = page.activity;
        this.page = page;
        this.material = material;
        this.mcp = mcp;
        // Clamps a stored mode into range, so a saved 7 becomes MODE_ADB and -1 becomes MODE_HTTP;
        // the default is MODE_HTTP.
        connectMode = Math.max(MODE_HTTP, Math.min(MODE_ADB, page.args.getInt("mcp_connect_mode", MODE_HTTP)));
        tabsExpanded = page.args.getBoolean("mcp_tabs_expanded", false);
        Context c = getContext();
        setOrientation(VERTICAL);
        setBackgroundColor(NativeUi.surface(c));
        NativeUi.focusPageOnAttach(this);
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollbarPosition(android.view.View.SCROLLBAR_POSITION_RIGHT);
        scroll.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
        // -1 is MATCH_PARENT in both directions, so the scroll view fills the page.
        addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        LinearLayout content = new LinearLayout(c);
        content.setOrientation(VERTICAL);
        scroll.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Checked only once at construction; `refresh` never adds or removes this banner.
        if (HookStatus.isReloadDeferred()) {
            LinearLayout.LayoutParams banner = new LinearLayout.LayoutParams(-1, -2);
            banner.bottomMargin = dp(12);
            content.addView(NativeUi.reloadDeferredBanner(c), banner);
        }

        LinearLayout hero = new LinearLayout(c);
        hero.setOrientation(VERTICAL);
        hero.setBackground(NativeUi.shape(c, NativeUi.groupSurface(c), 20));
        hero.setPaddingRelative(dp(18), dp(16), dp(16), dp(16));
        content.addView(hero, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout heroRow = row(c);
        hero.addView(heroRow, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout title = new LinearLayout(c);
        title.setOrientation(VERTICAL);
        heroRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        int onSurface = primary(c);
        title.addView(label(c, "torvetia MCP", 19, true, onSurface));
        LinearLayout pills = row(c);
        title.addView(pills, topMargin(6));
        // The initial texts of these pills are placeholders; `refresh` restyles them, and hides or
        // shows the LAN and eval pills, on every pass.
        statusPill = pill(c, "未开启");
        pills.addView(statusPill, new LinearLayout.LayoutParams(-2, -2));
        lanPill = pill(c, "局域网");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(dp(6));
        pills.addView(lanPill, lp);
        evalPill = pill(c, "JS 已开放");
        LinearLayout.LayoutParams evalLp = new LinearLayout.LayoutParams(-2, -2);
        evalLp.setMarginStart(dp(6));
        pills.addView(evalPill, evalLp);

        masterToggle = material.toggle(c);
        masterToggle.setContentDescription("启用 MCP 服务");
        // A start failure only shows its message; the following `refresh` then sets the switch
        // back to whatever `mcp.enabled()` reports, so a failed enable visibly flips the switch
        // off again.
        masterToggle.setOnCheckedChangeListener((b, checked) -> {
            if (bindingMaster) return;
            try {
                mcp.setEnabled(checked);
            } catch (Exception e) {
                notify("MCP 启动失败：" + e.getMessage());
            }
            refresh();
        });
        LinearLayout.LayoutParams ts = new LinearLayout.LayoutParams(-2, -2);
        ts.setMarginStart(dp(12));
        heroRow.addView(masterToggle, ts);
        // Left empty here; `refresh` writes one of three texts depending on the enabled and
        // persist state.
        heroMetrics = label(c, "", 13, false, secondary(c));
        heroMetrics.setLineSpacing(0f, 1.35f);
        hero.addView(heroMetrics, topMargin(10));

        connectionSection = new LinearLayout(c);
        connectionSection.setOrientation(VERTICAL);
        content.addView(connectionSection, topMargin(16));
        connectionSection.addView(sectionHeading(c, "连接方式"));
        LinearLayout connection = new LinearLayout(c);
        connection.setOrientation(VERTICAL);
        connection.setBackground(NativeUi.shape(c, NativeUi.groupSurface(c), 20));
        connection.setPaddingRelative(dp(16), dp(10), dp(16), dp(14));
        connectionSection.addView(connection, new LinearLayout.LayoutParams(-1, -2));
        HorizontalScrollView modeScroll = new HorizontalScrollView(c);
        modeScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(c);
        chips.setOrientation(HORIZONTAL);
        modeScroll.addView(chips, new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        connection.addView(modeScroll, new LinearLayout.LayoutParams(-1, -2));
        // One chip per mode. The loop index is copied into `mode` so each click lambda captures
        // its own value. Clicking the already selected chip does nothing, and a change redraws
        // only the connection card, not the whole page.
        for (int i = MODE_HTTP; i <= MODE_ADB; i++) {
            Button chip = material.button(c, false);
            int mode = i;
            chip.setOnClickListener(view -> {
                if (connectMode == mode) return;
                connectMode = mode;
                refreshConnection();
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
            // The start margin goes only on the second and third chips, so the first chip sits
            // flush with the card padding.
            if (i > MODE_HTTP) chipParams.setMarginStart(dp(8));
            chips.addView(chip, chipParams);
            modeChips[i] = chip;
        }
        connectionHint = label(c, "", 12, false, secondary(c));
        connectionHint.setLineSpacing(0f, 1.30f);
        connection.addView(connectionHint, topMargin(4));
        commandPreview = new TextView(c);
        commandPreview.setTextSize(12f);
        commandPreview.setTypeface(Typeface.MONOSPACE);
        commandPreview.setTextColor(onSurface);
        commandPreview.setBackground(NativeUi.shape(c, NativeUi.surface(c), 14));
        commandPreview.setPadding(dp(12), dp(10), dp(12), dp(10));
        // Selectable so the user can copy a part by hand, but the copy button reads the separate
        // full getters rather than the preview text.
        commandPreview.setTextIsSelectable(true);
        connection.addView(commandPreview, topMargin(8));
        LinearLayout actions = row(c);
        connection.addView(actions, topMargin(10));
        copyPrimaryBtn = material.compactPrimaryButton(c);
        // Copies according to the current `connectMode`, using the non-preview getters
        // (`httpConfigJson`, `connection`, `httpUrlWithToken`).
        copyPrimaryBtn.setOnClickListener(view -> copyCurrentConfig());
        actions.addView(copyPrimaryBtn, new LinearLayout.LayoutParams(-2, -2));
        Button resetToken = material.compactDangerButton(c);
        resetToken.setText("重置令牌");
        resetToken.setOnClickListener(view -> confirmRotateToken());
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(-2, -2);
        resetParams.setMarginStart(dp(8));
        actions.addView(resetToken, resetParams);

        content.addView(sectionHeading(c, "安全与权限"), topMargin(16));
        LinearLayout permissionGroup = new LinearLayout(c);
        permissionGroup.setOrientation(VERTICAL);
        content.addView(permissionGroup, new LinearLayout.LayoutParams(-1, -2));
        lanToggle = material.toggle(c);
        lanToggle.setContentDescription("允许局域网连接");
        lanSub = label(c, "", 12, false, secondary(c));
        // Positions 0, 1 and 2 of 3 let the grouped background and the selectable radius tell the
        // first, middle and last rows apart.
        lanRow = buildSwitchRow(c, "允许局域网连接 (Wi-Fi)", lanSub, lanToggle, 0, 3);
        // Turning LAN on while the service is off is refused: `refresh` puts the switch back
        // unchecked before the message. Turning it off always goes to `applyLanSetting`.
        lanToggle.setOnCheckedChangeListener((b, checked) -> {
            if (bindingLan) return;
            if (checked && !mcp.enabled()) {
                refresh();
                notify("请先开启 MCP 服务");
                return;
            }
            applyLanSetting(checked);
        });
        LinearLayout.LayoutParams lanItemParams = new LinearLayout.LayoutParams(-1, -2);
        lanItemParams.bottomMargin = dp(2);
        permissionGroup.addView(lanRow, lanItemParams);
        evalToggle = material.toggle(c);
        evalToggle.setContentDescription("允许执行页面 JS");
        evalSub = label(c, "", 12, false, secondary(c));
        evalRow = buildSwitchRow(c, "允许执行页面 JS（browser_eval）", evalSub, evalToggle, 1, 3);
        // Same gate as the LAN switch. Enabling eval requires a running service, while disabling
        // is passed straight to `mcp`.
        evalToggle.setOnCheckedChangeListener((b, checked) -> {
            if (bindingEval) return;
            if (checked && !mcp.enabled()) {
                refresh();
                notify("请先开启 MCP 服务");
                return;
            }
            mcp.setEvalEnabled(checked);
            refresh();
        });
        LinearLayout.LayoutParams evalItemParams = new LinearLayout.LayoutParams(-1, -2);
        evalItemParams.bottomMargin = dp(2);
        permissionGroup.addView(evalRow, evalItemParams);

        persistToggle = material.toggle(c);
        persistToggle.setContentDescription("重启后保持开启与固定令牌");
        persistSub = label(c, "", 12, false, secondary(c));
        LinearLayout persistRow = buildSwitchRow(c, "重启后保持开启与固定令牌", persistSub, persistToggle, 2, 3);
        // Unlike LAN and eval, persistence is not gated on the service running, and `refresh`
        // never disables this switch.
        persistToggle.setOnCheckedChangeListener((b, checked) -> {
            if (bindingPersist) return;
            mcp.setPersistEnabled(checked);
            refresh();
        });
        permissionGroup.addView(persistRow, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout tabsTop = row(c);
        tabsTop.setPaddingRelative(dp(16), dp(4), dp(8), dp(2));
        content.addView(tabsTop, topMargin(14));
        tabsTitle = label(c, "可接管标签页 (0)", 14, true, NativeUi.accent(c));
        tabsTitle.setAccessibilityHeading(true);
        tabsTop.addView(tabsTitle, new LinearLayout.LayoutParams(0, -2, 1));
        // Rereads all state, which also rebuilds the tab and activity lists.
        Button refresh = material.textButton(c);
        refresh.setText("刷新");
        refresh.setOnClickListener(view -> refresh());
        tabsTop.addView(refresh, new LinearLayout.LayoutParams(-2, -2));
        tabsContainer = new LinearLayout(c);
        tabsContainer.setOrientation(VERTICAL);
        content.addView(tabsContainer, new LinearLayout.LayoutParams(-1, -2));
        activitySection = new LinearLayout(c);
        activitySection.setOrientation(VERTICAL);
        content.addView(activitySection, topMargin(14));
        LinearLayout activityTop = row(c);
        activityTop.setPaddingRelative(dp(16), dp(4), dp(8), dp(2));
        activitySection.addView(activityTop, new LinearLayout.LayoutParams(-1, -2));
        TextView activityTitle = label(c, "最近调用", 14, true, NativeUi.accent(c));
        activityTitle.setAccessibilityHeading(true);
        activityTop.addView(activityTitle, new LinearLayout.LayoutParams(0, -2, 1));
        // Without a callback the activity header shows only the clear button.
        if (openModuleLog != null) {
            Button moduleLog = material.textButton(c);
            moduleLog.setText("模块日志");
            moduleLog.setOnClickListener(view -> openModuleLog.run());
            activityTop.addView(moduleLog, new LinearLayout.LayoutParams(-2, -2));
        }
        clearActivityBtn = material.textButton(c);
        clearActivityBtn.setText("清空");
        // Clears the stored entries in `mcp`, then redraws; with the service off, the activity
        // section then disappears entirely.
        clearActivityBtn.setOnClickListener(view -> {
            mcp.clearActivity();
            refresh();
        });
        activityTop.addView(clearActivityBtn, new LinearLayout.LayoutParams(-2, -2));
        activityContainer = new LinearLayout(c);
        activityContainer.setOrientation(VERTICAL);
        activitySection.addView(activityContainer, new LinearLayout.LayoutParams(-1, -2));

        // Chains onto any saver already installed: the earlier one runs first, then this one adds
        // the scroll offset, mode and expansion flag under the same keys the constructor and the
        // scroll post below read back.
        Runnable previousSave = page.saveState;
        page.saveState = () -> {
            previousSave.run();
            page.args.putInt("mcp_scroll_y", scroll.getScrollY());
            page.args.putInt("mcp_connect_mode", connectMode);
            page.args.putBoolean("mcp_tabs_expanded", tabsExpanded);
        };
        // Lets the page host force a redraw from outside.
        page.refresh = this::refresh;
        // State is observed only while the view is attached, and the attach-time refresh picks up
        // any change made while it was detached.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                mcp.observe(observer);
                refresh();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                mcp.unobserve(observer);
            }
        });
        // Fills every view before the first attach so nothing shows placeholder text.
        refresh();
        // Posted so the scroll runs after the first layout, when the content height is known and
        // the saved offset can be reached.
        scroll.post(() -> scroll.scrollTo(0, page.args.getInt("mcp_scroll_y")));
        // The callback receives start and end padding from the frame and applies it to the content
        // with fixed 12 dp top and 24 dp bottom padding.
        root = NativeScriptUi.settingsFrame(c, this, (start, end) -> content.setPadding(start, dp(12), end, dp(24)));
    }

    /**
     * Reads all state up front, then syncs switches, texts, pills and lists. `lan` and `eval` are
     * the effective values: both count as false whenever the service is off, even if `mcp` still
     * reports them on.
     */
    private void refresh() {
        boolean enabled = mcp.enabled();
        boolean persisted = mcp.persistEnabled();
        boolean lan = enabled && mcp.lanEnabled();
        boolean eval = enabled && mcp.evalEnabled();
        List<BrowserMcpBridge.TabInfo> tabs = mcp.normalTabs();
        List<BrowserMcpBridge.ActivityEntry> recent = mcp.recentActivity();

        // Each switch update sets its binding flag inside try/finally, so the flag is cleared even
        // if `setChecked` throws, and the listener never reacts to its own sync.
        bindingMaster = true;
        try {
            masterToggle.setChecked(enabled);
        } finally {
            bindingMaster = false;
        }
        bindingLan = true;
        try {
            // Disabling the switch and the row blocks both direct taps and the row click handler
            // in `buildSwitchRow` while the service is off.
            lanToggle.setEnabled(enabled);
            lanToggle.setChecked(lan);
            lanRow.setEnabled(enabled);
        } finally {
            bindingLan = false;
        }
        lanSub.setText(!enabled
                ? "开启 MCP 服务后可调整；默认仅监听本机 127.0.0.1"
                : lan
                ? "已监听 0.0.0.0，同 Wi-Fi 设备可凭令牌直连"
                : "关闭仅监听本机 127.0.0.1；开启后持续监听 0.0.0.0");

        bindingEval = true;
        try {
            evalToggle.setEnabled(enabled);
            evalToggle.setChecked(eval);
            evalRow.setEnabled(enabled);
        } finally {
            bindingEval = false;
        }
        evalSub.setText(!enabled
                ? "开启 MCP 服务后可调整；允许 AI 在页面执行任意 JS"
                : "高权限调试能力：允许 AI 在页面执行任意 JS；关闭 MCP 后自动复位");

        bindingPersist = true;
        try {
            persistToggle.setChecked(persisted);
        } finally {
            bindingPersist = false;
        }
        persistSub.setText(persisted
                ? "已生效：重启 Chrome 自动恢复监听状态与当前令牌"
                : "开启后重启 Chrome 自动保持运行，且令牌保持不变");
        // The status pill switches between success and neutral styling, while the LAN and eval
        // pills always use warning styling and are only shown when their effective flag is true.
        stylePill(statusPill, enabled ? "运行中" : "未开启", enabled ? STATE_ENABLED : STATE_NORMAL);
        lanPill.setVisibility(lan ? android.view.View.VISIBLE : android.view.View.GONE);
        stylePill(lanPill, "局域网", STATE_WRONG);
        evalPill.setVisibility(eval ? android.view.View.VISIBLE : android.view.View.GONE);
        stylePill(evalPill, "JS 已开放", STATE_WRONG);
        // The enabled text combines the client count, the normal-tab count, the total call count
        // and an optional fixed-token note; the disabled text depends only on `persisted`.
        heroMetrics.setText(
                enabled
                        ? "已连接 " + mcp.clientCount() + " · 普通标签页 " + tabs.size() + " · 累计调用 " + mcp.totalCalls() + " 次"
                        + (persisted ? " · 固定令牌" : "") + "\n仅接管普通页，已自动排除无痕标签页"
                        : persisted
                        ? "已启用固定令牌；开启开关后重启 Chrome 会自动保持运行"
                        : "开启后可供本地或局域网 AI 客户端接管 Chrome 普通标签页（已排除无痕页）"
        );
        // The connection card is hidden and not refreshed while the service is off, so its preview
        // getters are only read while the service runs.
        connectionSection.setVisibility(enabled ? VISIBLE : GONE);
        if (enabled) refreshConnection();
        renderTabs(tabs);
        renderActivity(enabled, recent);
    }

    /**
     * Restyles all three chips with the current selection, then sets the hint, the preview and the
     * copy button text for the selected mode. It reads the raw `lanEnabled` because it runs only
     * while the connection card is visible, that is while the service is enabled.
     */
    private void refreshConnection() {
        boolean lan = mcp.lanEnabled();
        String[] labels = {"HTTP 地址", "MCP JSON", "ADB 转发"};
        for (int i = MODE_HTTP; i <= MODE_ADB; i++) {
            NativeUi.styleFilterChip(modeChips[i], connectMode == i, labels[i]);
        }
        switch (connectMode) {
            case MODE_JSON -> {
                connectionHint.setText("可直接粘贴到支持远程 HTTP MCP 的客户端配置中；屏幕已脱敏，复制时包含完整令牌。");
                commandPreview.setText(mcp.httpConfigJsonPreview());
                copyPrimaryBtn.setText("复制 MCP JSON");
            }
            case MODE_ADB -> {
                connectionHint.setText("通过 USB / 无线 ADB 转发本机抽象套接字，无需开放局域网端口；复制时包含完整令牌。");
                commandPreview.setText(mcp.connectionPreview());
                copyPrimaryBtn.setText("复制 ADB 命令");
            }
            // The default branch covers MODE_HTTP; its hint text differs by LAN state, but the
            // preview comes from `httpPreview` in both cases.
            default -> {
                connectionHint.setText(lan
                        ? "支持 Streamable HTTP (/mcp) 与 SSE (/sse)，同 Wi-Fi 设备可凭令牌直连；屏幕已脱敏。"
                        : "支持 Streamable HTTP (/mcp) 与 SSE (/sse)，当前仅监听本机 127.0.0.1；屏幕已脱敏。");
                commandPreview.setText(mcp.httpPreview());
                copyPrimaryBtn.setText("复制 HTTP 地址");
            }
        }
    }

    /**
     * Mirrors the switch in `refreshConnection`, so the copied value always matches the mode shown
     * on screen.
     */
    private void copyCurrentConfig() {
        switch (connectMode) {
            case MODE_JSON -> copyToClipboard("torvetia MCP JSON", mcp.httpConfigJson(), "MCP 配置 JSON（含令牌）已复制");
            case MODE_ADB -> copyToClipboard("MCP ADB 连接命令", mcp.connection(), "ADB 连接命令（含令牌）已复制");
            default -> copyToClipboard("torvetia MCP HTTP 地址", mcp.httpUrlWithToken(), "HTTP 地址（含令牌）已复制");
        }
    }

    /**
     * Rebuilds the tab list from scratch. With 5 tabs collapsed: visible is 3 and rows is 4, so
     * the tabs take positions 0 to 2 of 4 and the toggle takes position 3. Expanded, visible is 5
     * and rows is 6. With 3 or fewer tabs there is no toggle and rows equals the tab count.
     */
    private void renderTabs(List<BrowserMcpBridge.TabInfo> tabs) {
        Context c = getContext();
        tabsTitle.setText("可接管标签页 (" + tabs.size() + ")");
        tabsContainer.removeAllViews();
        // An empty list draws a single explanatory row at position 0 of 1 and skips the ordering
        // step.
        if (tabs.isEmpty()) {
            TextView empty = label(c, "暂无打开的普通标签页（无痕页已自动排除）", 13, false, secondary(c));
            empty.setBackground(NativeUi.groupedItemShape(c, NativeUi.groupSurface(c), 0, 1));
            empty.setPaddingRelative(dp(16), dp(14), dp(16), dp(14));
            tabsContainer.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        List<BrowserMcpBridge.TabInfo> ordered = orderActiveFirst(tabs);
        boolean collapsible = ordered.size() > COLLAPSED_TAB_LIMIT;
        int visible = collapsible && !tabsExpanded ? COLLAPSED_TAB_LIMIT : ordered.size();
        int rows = visible + (collapsible ? 1 : 0);
        for (int i = 0; i < visible; i++) {
            View row = buildTabRow(ordered.get(i), i, rows);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            // Every row except the last gets a 2 dp gap; when the list is collapsible, the last
            // tab row still gets one because the toggle follows it.
            if (i < rows - 1) rowParams.bottomMargin = dp(2);
            tabsContainer.addView(row, rowParams);
        }
        if (collapsible) {
            int hidden = ordered.size() - COLLAPSED_TAB_LIMIT;
            TextView toggle = label(c, tabsExpanded ? "收起标签页列表" : "展开其余 " + hidden + " 个标签页",
                    13, true, NativeUi.accent(c));
            toggle.setGravity(Gravity.CENTER);
            toggle.setMinimumHeight(dp(48));
            toggle.setPaddingRelative(dp(16), dp(12), dp(16), dp(12));
            toggle.setBackground(NativeUi.groupedItemShape(c, NativeUi.groupSurface(c), rows - 1, rows));
            toggle.setClipToOutline(true);
            NativeUi.selectable(toggle, 20);
            // The click rereads `mcp.normalTabs()` instead of reusing the captured list, so the
            // rebuilt list and the count in the title reflect the tabs as they are now.
            toggle.setOnClickListener(view -> {
                tabsExpanded = !tabsExpanded;
                renderTabs(mcp.normalTabs());
            });
            tabsContainer.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Moves active tabs to the front while keeping the relative order within each group, e.g. [A,
     * B*, C] becomes [B*, A, C]. When the list has at most one entry or its first entry is active,
     * the input list is returned as is, without a copy.
     */
    private static List<BrowserMcpBridge.TabInfo> orderActiveFirst(List<BrowserMcpBridge.TabInfo> tabs) {
        if (tabs.size() <= 1 || tabs.get(0).active()) return tabs;
        List<BrowserMcpBridge.TabInfo> ordered = new ArrayList<>(tabs.size());
        for (BrowserMcpBridge.TabInfo tab : tabs) {
            if (tab.active()) ordered.add(tab);
        }
        for (BrowserMcpBridge.TabInfo tab : tabs) {
            if (!tab.active()) ordered.add(tab);
        }
        return ordered;
    }

    /**
     * An empty title falls back to a label with the tab id, and an empty URL to about:blank. The
     * URL is ellipsized in the middle so both the host and the path end stay visible. Only active
     * tabs get the current-page pill at the row's end.
     */
    private android.view.View buildTabRow(BrowserMcpBridge.TabInfo tab, int index, int count) {
        Context c = getContext();
        LinearLayout row = row(c);
        row.setMinimumHeight(dp(54));
        row.setPaddingRelative(dp(16), dp(10), dp(16), dp(10));
        row.setBackground(NativeUi.groupedItemShape(c, NativeUi.groupSurface(c), index, count));
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(VERTICAL);
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        TextView titleText = label(c, tab.title().isEmpty() ? "未命名标签页 #" + tab.tabId() : tab.title(), 14, false, primary(c));
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(titleText);
        TextView urlText = label(c, tab.url().isEmpty() ? "about:blank" : tab.url(), 12, false, secondary(c));
        urlText.setSingleLine(true);
        urlText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        body.addView(urlText, topMargin(2));
        if (tab.active()) {
            TextView pillView = pill(c, "当前页");
            stylePill(pillView, "当前页", STATE_ENABLED);
            LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(-2, -2);
            pillParams.setMarginStart(dp(10));
            row.addView(pillView, pillParams);
        }
        return row;
    }

    /**
     * The section stays visible while the service runs or while entries remain, so past calls are
     * still listed after the service is turned off. The clear button appears only when there is
     * something to clear, and the empty-state row appears only while the service runs.
     */
    private void renderActivity(boolean enabled, List<BrowserMcpBridge.ActivityEntry> recent) {
        Context c = getContext();
        boolean visible = enabled || !recent.isEmpty();
        activitySection.setVisibility(visible ? VISIBLE : GONE);
        if (!visible) return;
        clearActivityBtn.setVisibility(recent.isEmpty() ? GONE : VISIBLE);
        activityContainer.removeAllViews();
        if (recent.isEmpty()) {
            TextView empty = label(c, "服务运行中，尚无工具调用记录", 13, false, secondary(c));
            empty.setBackground(NativeUi.groupedItemShape(c, NativeUi.groupSurface(c), 0, 1));
            empty.setPaddingRelative(dp(16), dp(14), dp(16), dp(14));
            activityContainer.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        // At most RECENT_ACTIVITY_LIMIT rows: with 8 entries, the first 5 are drawn at positions 0
        // to 4 of 5, and every row but the last gets a bottom gap.
        int count = Math.min(recent.size(), RECENT_ACTIVITY_LIMIT);
        for (int i = 0; i < count; i++) {
            View row = buildActivityRow(recent.get(i), i, count);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            if (i < count - 1) rowParams.bottomMargin = dp(2);
            activityContainer.addView(row, rowParams);
        }
    }

    /**
     * Each row opens the detail dialog for its own entry. The first and last rows pass 20 to
     * `NativeUi.selectable` and middle rows pass 5, matching `buildSwitchRow`. A check or cross
     * badge with matching colors and a spoken description shows the result.
     */
    private android.view.View buildActivityRow(BrowserMcpBridge.ActivityEntry entry, int index, int count) {
        Context c = getContext();
        LinearLayout row = row(c);
        row.setMinimumHeight(dp(54));
        row.setPaddingRelative(dp(16), dp(10), dp(16), dp(10));
        row.setBackground(NativeUi.groupedItemShape(c, NativeUi.groupSurface(c), index, count));
        row.setClipToOutline(true);
        NativeUi.selectable(row, index == 0 || index == count - 1 ? 20 : 5);
        row.setOnClickListener(view -> showActivityDetail(entry));

        TextView status = new TextView(c);
        status.setText(entry.ok() ? "✓" : "×");
        status.setContentDescription(entry.ok() ? "成功" : "失败");
        status.setTextSize(12f);
        status.setGravity(Gravity.CENTER);
        status.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        status.setTextColor(entry.ok() ? NativeUi.success(c) : NativeUi.error(c));
        status.setBackground(NativeUi.shape(c, entry.ok() ? NativeUi.successContainer(c) : NativeUi.errorContainer(c), 10));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(dp(22), dp(22));
        statusParams.setMarginEnd(dp(10));
        row.addView(status, statusParams);

        LinearLayout body = new LinearLayout(c);
        body.setOrientation(VERTICAL);
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        TextView tool = label(c, entry.tool(), 14, true, primary(c));
        tool.setSingleLine(true);
        tool.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(tool);
        // The summary line is left out when empty, so the row then holds only the tool name.
        if (!entry.summary().isEmpty()) {
            TextView summary = label(c, entry.summary(), 12, false, secondary(c));
            summary.setSingleLine(true);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(summary, topMargin(2));
        }
        // Shows the start time in `timeFormat` plus the duration in milliseconds, e.g. a 120 ms
        // call shows its time followed by " · 120ms".
        TextView time = label(c, timeFormat.format(new Date(entry.timeMs())) + " · " + entry.durationMs() + "ms", 11, false, secondary(c));
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        timeParams.setMarginStart(dp(8));
        row.addView(time, timeParams);
        return row;
    }

    /**
     * Detail dialog for one call: title with a result pill, the time and duration, the summary in
     * a bounded, selectable monospace box, and close and copy buttons. An empty summary is
     * replaced by a fixed placeholder, and that same text is what gets copied.
     */
    private void showActivityDetail(BrowserMcpBridge.ActivityEntry entry) {
        Dialog dialog = page.dialog(entry.tool());
        Context c = dialog.getContext();
        LinearLayout root = NativeUi.dialogContainer(c);
        LinearLayout titleRow = row(c);
        titleRow.addView(NativeUi.dialogTitle(c, entry.tool(), false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView status = pill(c, entry.ok() ? "成功" : "失败");
        status.setTextColor(entry.ok() ? NativeUi.success(c) : NativeUi.error(c));
        status.setBackground(NativeUi.shape(c, entry.ok() ? NativeUi.successContainer(c) : NativeUi.errorContainer(c), 12));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-2, -2);
        statusParams.setMarginStart(dp(8));
        titleRow.addView(status, statusParams);
        root.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
        root.addView(label(c, timeFormat.format(new Date(entry.timeMs())) + " · 耗时 " + entry.durationMs() + " ms", 12, false, secondary(c)), topMargin(4));
        String detail = entry.summary().isEmpty() ? "无附加摘要" : entry.summary();
        ScrollView scroll = NativeUi.boundedScroll(c, 0.42f);
        TextView summary = new TextView(c);
        summary.setText(detail);
        summary.setTextSize(12f);
        summary.setTypeface(Typeface.MONOSPACE);
        summary.setTextColor(primary(c));
        summary.setTextIsSelectable(true);
        summary.setBackground(NativeUi.shape(c, NativeUi.surfaceHighest(c), 14));
        summary.setPadding(dp(12), dp(10), dp(12), dp(10));
        scroll.addView(summary, new ViewGroup.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
        scrollParams.topMargin = dp(14);
        root.addView(scroll, scrollParams);
        LinearLayout actions = row(c);
        actions.setGravity(Gravity.END);
        Button close = material.compactNeutralButton(c);
        close.setText("关闭");
        close.setOnClickListener(view -> dialog.dismiss());
        actions.addView(close, new LinearLayout.LayoutParams(-2, -2));
        Button copy = material.compactPrimaryButton(c);
        copy.setText("复制详情");
        copy.setOnClickListener(view -> {
            // The copied text is the tool name, OK or ERROR, and the duration on one line, then
            // the detail, e.g. "tool (ERROR, 35ms)" followed by a newline and the summary; the
            // dialog closes after copying.
            copyToClipboard("MCP 调用详情", entry.tool() + " (" + (entry.ok() ? "OK" : "ERROR") + ", " + entry.durationMs() + "ms)\n" + detail, "调用详情已复制");
            dialog.dismiss();
        });
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(-2, -2);
        copyParams.setMarginStart(dp(8));
        actions.addView(copy, copyParams);
        root.addView(actions, topMargin(16));
        NativeUi.presentDialog(activity, dialog, root, 420);
    }

    /**
     * Confirmation dialog for rotating the token. The dialog is dismissed before rotation starts.
     * On success the page refreshes so the previews show the new token; on failure only the error
     * message is shown and nothing is redrawn.
     */
    private void confirmRotateToken() {
        Dialog dialog = page.dialog("重置 MCP 访问令牌？");
        Context c = dialog.getContext();
        LinearLayout content = NativeUi.dialogContainer(c);
        content.addView(NativeUi.dialogHeroIcon(c, "更新", NativeUi.errorContainer(c), NativeUi.onErrorContainer(c)));
        content.addView(NativeUi.dialogTitle(c, "重置 MCP 访问令牌？", true), new LinearLayout.LayoutParams(-1, -2));
        content.addView(NativeUi.dialogBody(c, "重置后会立刻生成新令牌，当前已连接的 AI 客户端需要更新配置才能继续连接。", true), topMargin(12));
        LinearLayout actions = row(c);
        actions.setGravity(Gravity.END);
        Button cancel = material.tonalButton(c);
        cancel.setText("取消");
        cancel.setOnClickListener(view -> dialog.dismiss());
        actions.addView(cancel, new LinearLayout.LayoutParams(-2, -2));
        Button confirm = material.dangerButton(c);
        confirm.setText("确认重置");
        confirm.setOnClickListener(view -> {
            dialog.dismiss();
            try {
                mcp.rotateToken();
                refresh();
                notify("MCP 令牌已重置");
            } catch (Throwable e) {
                notify("令牌重置失败：" + e.getMessage());
            }
        });
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-2, -2);
        confirmParams.setMarginStart(dp(8));
        actions.addView(confirm, confirmParams);
        content.addView(actions, topMargin(22));
        NativeUi.presentDialog(activity, dialog, content, 400);
    }

    /**
     * Shows success or failure, then refreshes in both cases, so after a failed switch the LAN
     * switch shows the actual listening state again.
     */
    private void applyLanSetting(boolean enabled) {
        try {
            mcp.setLanEnabled(enabled);
            notify(enabled ? "已开启局域网监听（0.0.0.0）" : "已恢复仅本机监听（127.0.0.1）");
        } catch (Throwable e) {
            notify("切换局域网监听失败：" + e.getMessage());
        }
        refresh();
    }

    /**
     * A null or empty value is treated as the service not running and reported with that message
     * instead of being copied.
     */
    private void copyToClipboard(String label, String text, String message) {
        if (text == null || text.isEmpty()) {
            notify("请先开启 MCP 服务");
            return;
        }
        NativeUi.copyText(activity, root, label, text, message);
    }

    /**
     * All feedback goes through a snackbar anchored on this page, without an action.
     */
    private void notify(String message) {
        NativeUi.snackbar(this, message, null, null);
    }

    /**
     * Builds one permission row with a title, the caller's description view and the switch.
     * Tapping anywhere on the row toggles the switch only if the switch is enabled. That fires the
     * switch's own listener, so row taps and direct taps follow the same gating.
     */
    private LinearLayout buildSwitchRow(Context c, String title, TextView description,
                                        CompoundButton control, int position, int count) {
        LinearLayout row = row(c);
        row.setMinimumHeight(dp(60));
        row.setPaddingRelative(dp(16), dp(12), dp(14), dp(12));
        row.setBackground(NativeUi.groupedItemShape(c, NativeUi.groupSurface(c), position, count));
        row.setClipToOutline(true);
        NativeUi.selectable(row, position == 0 || position == count - 1 ? 20 : 5);
        LinearLayout text = new LinearLayout(c);
        text.setOrientation(VERTICAL);
        text.addView(label(c, title, 15, true, primary(c)));
        description.setLineSpacing(0f, 1.25f);
        text.addView(description, topMargin(3));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginEnd(dp(12));
        row.addView(text, textParams);
        row.addView(control, new LinearLayout.LayoutParams(-2, -2));
        row.setOnClickListener(view -> {
            if (control.isEnabled()) control.toggle();
        });
        return row;
    }

    private TextView sectionHeading(Context c, String value) {
        TextView heading = label(c, value, 14, true, NativeUi.accent(c));
        heading.setPaddingRelative(dp(16), dp(4), dp(16), dp(8));
        heading.setAccessibilityHeading(true);
        return heading;
    }

    /**
     * Horizontal row with children centered vertically, used for headers, pill groups and list
     * items.
     */
    private LinearLayout row(Context c) {
        LinearLayout value = new LinearLayout(c);
        value.setOrientation(HORIZONTAL);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    /**
     * Sets only text, size and typeface; background and text colors come later from `stylePill` or
     * from the caller.
     */
    private TextView pill(Context c, String value) {
        TextView pill = new TextView(c);
        pill.setText(value);
        pill.setTextSize(12f);
        pill.setSingleLine(true);
        pill.setMaxLines(1);
        pill.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        pill.setPadding(dp(8), dp(3), dp(8), dp(3));
        return pill;
    }

    /**
     * Style kinds for `stylePill`: neutral, success, and warning.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_ENABLED = 1;
    private static final int STATE_WRONG = 2;

    /**
     * Sets the text, then picks a background and foreground pair: success colors for
     * STATE_ENABLED, warning colors for STATE_WRONG, and the surface with secondary text for
     * anything else.
     */
    private void stylePill(TextView pill, String value, int kind) {
        pill.setText(value);
        Context c = getContext();
        int bg;
        int fg;
        if (kind == STATE_ENABLED) {
            bg = NativeUi.successContainer(c);
            fg = NativeUi.success(c);
        } else if (kind == STATE_WRONG) {
            bg = NativeUi.warningContainer(c);
            fg = NativeUi.warning(c);
        } else {
            bg = NativeUi.surface(c);
            fg = secondary(c);
        }
        pill.setBackground(NativeUi.shape(c, bg, 12));
        pill.setTextColor(fg);
    }

    /**
     * Text size is in sp; bold is drawn with the medium sans-serif face rather than a bold style.
     */
    private TextView label(Context c, String text, int sp, boolean bold, int color) {
        TextView value = new TextView(c);
        value.setText(text);
        value.setTextSize(sp);
        value.setTextColor(color);
        if (bold) value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return value;
    }

    /**
     * Full-width, wrap-height parameters whose only margin is the given top margin in dp.
     */
    private LinearLayout.LayoutParams topMargin(int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(dp);
        return params;
    }

    private static int primary(Context c) {
        return NativeUi.color(c, android.R.attr.textColorPrimary);
    }

    private static int secondary(Context c) {
        return NativeUi.color(c, android.R.attr.textColorSecondary);
    }

    /**
     * Converts dp to pixels through the page's own context.
     */
    private int dp(int value) {
        return NativeUi.dp(getContext(), value);
    }
}
