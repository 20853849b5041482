/*
 * Builds the user-script panel for the active browser tab and keeps it current while it is open.
 * The panel lists the scripts that match the tab's URL or were injected into its page session,
 * shows each one's load status, and offers switches, menu commands and an inline editor for
 * exclusion rules. `show` wraps a dialog in a `PanelHost` and hands it to `buildContent`, which
 * returns a start/cleanup pair around a self-rescheduling `PanelRefresh`. Every store change goes
 * through the shared `changed` runnable, which prompts a reload and re-renders at once.
 * `editExclusion` is a separate dialog that edits a single rule.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class ScriptPagePanel {
    private ScriptPagePanel() {}

    /**
     * Converts density-independent pixels to pixels through the shared helper so every size here
     * scales the same way.
     */
    private static int dp(Context context, int value) {
        return NativeScriptUi.dp(context, value);
    }

    /**
     * With no active tab there is nothing to list, so the scripts settings page opens instead of
     * the dialog. Order matters at the end: the session is built first, cleanup is wired to
     * dismissal, and `start` runs only after `content.show`, because the first refresh returns at
     * once while `host.isShowing()` is false.
     */
    static void show(NativeScriptUi owner, ScriptEngine engine, Activity parent) {
        if (owner.activeTab(parent) == null) {
            owner.pages.openFromPanel(parent, "scripts");
            return;
        }
        Dialog dialog = owner.dialog(parent, "当前页面脚本", true);
        Context context = dialog.getContext();
        ScriptPanelLayout content = new ScriptPanelLayout(context);
        // Adapts the dialog to the host interface. `dismiss` checks `isShowing` first, so several
        // callbacks may call it without harm. `scrollTo` is posted so it runs after the rebuilt
        // list has been laid out, and it is skipped if the dialog closed in the meantime.
        NativeScriptUi.PanelHost host = new NativeScriptUi.PanelHost() {
            @Override public boolean isShowing() {
                return dialog.isShowing();
            }
            @Override public void dismiss() {
                if (dialog.isShowing()) dialog.dismiss();
            }
            @Override public void notifyChanged(String message, Runnable action) {
                NativeUi.snackbar(content, message, "立即刷新", action);
            }
            @Override public int scrollY() {
                return content.scroll.getScrollY();
            }
            @Override public void scrollTo(int value) {
                content.scroll.post(() -> {
                    if (dialog.isShowing()) content.scroll.scrollTo(0, value);
                });
            }
        };
        NativeScriptUi.PanelSession session = buildContent(
                owner, engine, parent, context, content.content, host);
        // Cleanup removes the pending delayed refresh, so no poll runs against a closed dialog.
        dialog.setOnDismissListener(finished -> session.cleanup().run());
        content.show(dialog);
        session.start().run();
    }

    /**
     * Fills `body` for either a dialog or an embedded host and returns the session the caller must
     * start. With no tab it shows a placeholder and a settings button, and returns no-op start and
     * cleanup runnables because there is nothing to poll.
     */
    static NativeScriptUi.PanelSession buildContent(
            NativeScriptUi owner, ScriptEngine engine, Activity parent,
            Context context, LinearLayout body, NativeScriptUi.PanelHost host) {
        Object tab = owner.activeTab(parent);
        if (tab == null) {
            owner.secondary(body, "当前没有打开的标签页")
                    .setPadding(0, dp(context, 8), 0, dp(context, 12));
            Button action = owner.material.compactOutlinedButton(context);
            action.setText("管理用户脚本");
            action.setOnClickListener(view -> {
                host.dismiss();
                owner.pages.openFromPanel(parent, "scripts");
            });
            body.addView(action, new LinearLayout.LayoutParams(-2, -2));
            return new NativeScriptUi.PanelSession(() -> { }, () -> { });
        }

        // Reads the tab through reflection. `contents` may be null, and the refresh then treats
        // the tab as having no script session. `site` is empty when no site can be derived from
        // the URL, and that turns off the site switch, search and exclusion editing.
        Object contents = HostReflection.callMethod(tab, "getWebContents");
        String url = ChromeHost.urlSpec(HostReflection.callMethod(tab, "getUrl"));
        String site = UserScript.site(url);
        boolean incognito = (Boolean) HostReflection.callMethod(tab, "isIncognito");
        // A one-element holder lets `changed` call the `PanelRefresh` that is only created at the
        // end of this method. It stays null until then, so `changed` checks it before use.
        Runnable[] refreshHolder = new Runnable[1];
        // Runs after every store change made from this panel: it offers a reload (changes only
        // affect scripts on the next load) and re-renders at once so the switches and status text
        // follow.
        Runnable changed = () -> {
            host.notifyChanged("刷新页面后生效；已运行脚本需刷新停止", () ->
                    owner.reloadTab(parent, tab, contents, host::dismiss));
            Runnable refresh = refreshHolder[0];
            if (refresh != null) refresh.run();
        };

        // Header row. An embedded host gives it its own rounded surface and padding because no
        // dialog frame surrounds it.
        LinearLayout controls = owner.actions(body);
        if (host.embedded()) {
            controls.setBackground(NativeUi.shape(context, NativeUi.surface(context), 20));
            controls.setClipToOutline(true);
            controls.setPaddingRelative(dp(context, 16), dp(context, 4), dp(context, 4), dp(context, 4));
        }
        // Title priority: incognito message first, then the unsupported-page message when `site`
        // is empty, otherwise the site itself.
        TextView title = owner.text(controls, incognito ? "无痕标签页不执行用户脚本"
                : site.isEmpty() ? "此页面不支持脚本" : site, 16);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setAccessibilityHeading(true);
        title.setPaddingRelative(0, 0, dp(context, 8), 0);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        // The per-site switch stores its policy under the key "site:" plus the site, the same key
        // `render` reads to explain disabled scripts.
        if (!site.isEmpty() && !incognito) {
            title.setContentDescription("当前网站：" + site);
            owner.panelSwitch(controls, "本站启用用户脚本",
                    owner.store.allowed("site:" + site), allowed -> {
                owner.store.policy("site:" + site, allowed);
                changed.run();
            });
            // Opens a view intent for the tab URL's host, encoded into the path and restricted to
            // one browser package. The panel is dismissed first so it does not stay over the new
            // page.
            owner.iconAction(controls, "搜索", "查找适用于本站的脚本", () -> {
                host.dismiss();
                parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://greasyfork.org/scripts/by-site/" +
                                Uri.encode(Uri.parse(url).getHost())))
                        .setPackage("com.android.chrome"));
            });
        }
        owner.iconAction(controls, "设置", "用户脚本设置", () -> {
            host.dismiss();
            owner.pages.openFromPanel(parent, "scripts");
        });

        // Placeholder text until the first `render` replaces it.
        TextView summary = owner.secondary(body, "正在读取脚本状态…");
        summary.setPaddingRelative(dp(context, host.embedded() ? 16 : 0), dp(context, 8),
                dp(context, host.embedded() ? 16 : 0), dp(context, host.embedded() ? 4 : 8));
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list, new LinearLayout.LayoutParams(-1, -2));
        int surface = NativeUi.surface(context);

        // The runnable that polls and re-renders. Its fields survive list rebuilds: `expanded`
        // keeps which cards show commands, `activeEditor` is the open exclusion editor, `previous`
        // is the last rendered signature, and `loading` marks a snapshot request in flight.
        class PanelRefresh implements Runnable {
            final Set<String> expanded = new HashSet<>();
            View activeEditor;
            String previous = "";
            boolean loading;

            @Override public void run() {
                // Removing the pending callback first means a manual run (from `changed` or a
                // command) replaces the scheduled one instead of starting a second polling chain.
                owner.main.removeCallbacks(this);
                if (!host.isShowing()) return;
                // If the tab no longer shows this URL the panel's data is stale, so it closes
                // instead of refreshing.
                if (!owner.current(parent, tab, url)) {
                    host.dismiss();
                    return;
                }
                // Skips overlapping snapshot requests. The pending callback reschedules the next
                // poll itself.
                if (loading) return;
                ScriptEngine.Session state = contents == null ? null : engine.session(contents);
                // The session is discarded when its URL differs from the tab's, ignoring
                // fragments. For example "…/a#top" and "…/a" compare equal, so an anchor jump
                // keeps the session.
                if (state != null && !state.url.split("#", 2)[0]
                        .equals(url.split("#", 2)[0])) state = null;
                loading = true;
                ScriptEngine.Session current = state;
                // The snapshot callback clears `loading`, checks the panel and tab again because
                // time has passed, renders inside `owner.attempt`, and schedules the next poll
                // 2500 ms later only while the host is showing.
                Consumer<JSONObject> rendered = snapshot -> {
                    loading = false;
                    if (!host.isShowing()) return;
                    if (!owner.current(parent, tab, url)) {
                        host.dismiss();
                        return;
                    }
                    owner.attempt(context, () -> render(snapshot, current));
                    if (host.isShowing()) owner.main.postDelayed(this, 2500);
                };
                // Without a session, or in incognito, nothing can be asked of the page, so
                // rendering happens synchronously with a null snapshot.
                if (current == null || incognito) {
                    rendered.accept(null);
                } else {
                    engine.snapshot(current, rendered);
                }
            }

            /**
             * Does nothing while an exclusion editor is open, because rebuilding the list would
             * remove the focused text field. Closing the editor clears `previous` to force the
             * next rebuild.
             */
            private void render(JSONObject snapshot, ScriptEngine.Session current) {
                if (activeEditor != null) return;
                List<ScriptStore.Entry> entries = new ArrayList<>();
                // Rebuild the list only when something shown in it has changed.
                StringBuilder signature = new StringBuilder()
                        .append(snapshot)
                        .append(owner.store.allowed("global"))
                        .append(owner.store.allowed("site:" + site))
                        .append(current == null ? "" : current.failure);
                // A script is listed when it matches the URL or was injected into the current page
                // session. A running script therefore stays visible even after its match rules
                // stop matching.
                for (ScriptStore.Entry entry : owner.store.all()) {
                    boolean sessionEntry = current != null && current.sources.containsKey(entry.id);
                    if (!entry.script.matches(url) && !sessionEntry) continue;
                    entries.add(entry);
                    // The signature takes in every per-entry value the card shows. The source
                    // contributes only its hash, which keeps the key short.
                    signature.append(entry.id).append(entry.enabled)
                            .append(entry.updatedAt).append(entry.sourceUrl).append(entry.script.source.hashCode())
                            .append(sessionEntry)
                            .append(owner.store.excluded(entry.id, url));
                }
                String key = signature.toString();
                // With an unchanged signature the existing views are kept, so the 2.5 s poll does
                // not reset scroll, focus or expansion.
                if (key.equals(previous)) return;
                previous = key;
                // Scroll position is captured before the views are removed and restored at the end
                // through `host.scrollTo`.
                int scroll = host.scrollY();
                list.removeAllViews();
                JSONArray states = snapshot == null ? null : snapshot.optJSONArray("scripts");
                int loadedCount = 0;
                for (int index = 0; index < entries.size(); index++) {
                    ScriptStore.Entry entry = entries.get(index);
                    // `pageEntry` means the script was injected into this page. `currentSource` is
                    // false when the stored source no longer equals the injected one. Entries not
                    // in the page count as current.
                    boolean pageEntry = current != null && current.sources.containsKey(entry.id);
                    boolean currentSource = !pageEntry || entry.script.source
                            .equals(current.sources.get(entry.id));
                    JSONObject item = null;
                    // Finds this script's runtime record in the snapshot by id. If several records
                    // share an id, the last one wins.
                    if (states != null) {
                        for (int itemIndex = 0; itemIndex < states.length(); itemIndex++) {
                            JSONObject candidate = states.optJSONObject(itemIndex);
                            if (candidate != null && entry.id.equals(candidate.optString("id"))) {
                                item = candidate;
                            }
                        }
                    }
                    // Default status when the snapshot has no record: the session's injection
                    // failure if there is one, otherwise a hint that the page needs a reload.
                    String status = current != null && current.failure != null
                            ? current.failure : "尚未注入，请刷新页面";
                    String statusLabel = current != null && current.failure != null
                            ? "注入失败" : "待刷新";
                    // Maps the runtime status: "injected" counts toward `loadedCount`, "error"
                    // shows the script's error, and any other value means it is waiting to run.
                    if (item != null) {
                        String runtime = item.optString("status");
                        if ("injected".equals(runtime)) loadedCount++;
                        status = "injected".equals(runtime) ? "已加载"
                                : "error".equals(runtime) ? "脚本异常：" + item.optString("error")
                                : "等待执行";
                        statusLabel = "injected".equals(runtime) ? "已加载"
                                : "error".equals(runtime) ? "异常" : "等待";
                    }
                    // A page entry also counts as excluded when its rules exclude the URL the
                    // session started on, not only the current URL.
                    boolean excluded = owner.store.excluded(entry.id, url) ||
                            (pageEntry && owner.store.excluded(entry.id, current.initialUrl));
                    boolean loaded = item != null && item.optBoolean("runnable");
                    // Reads as `loaded || (!excluded && runnable)`, all under `!incognito`. A
                    // record the snapshot marks runnable counts as injected even if a rule now
                    // excludes it. Otherwise the store decides, using the session's initial URL
                    // for page entries.
                    boolean injected = !incognito && (loaded || !excluded &&
                            owner.store.runnable(entry, pageEntry
                                    ? current.initialUrl : url));
                    // More than one instance means the script runs in several frames, and the
                    // count is appended.
                    if (item != null && item.optInt("instances") > 1) {
                        status += " · " + item.optInt("instances") + " 个框架";
                    }
                    // The script is running but no longer matches the URL, as after in-page
                    // navigation, so it keeps running with the current document.
                    if (injected && item != null && !entry.script.matches(url)) {
                        status += " · 随当前文档继续运行";
                    }
                    // The first failing condition gives the reason, in order: incognito, global
                    // switch, script switch, site switch, exclusion, unsupported features. With
                    // the global switch off and the script disabled, the global message is shown.
                    if (!injected) {
                        status = incognito ? "无痕模式不运行"
                                : !owner.store.allowed("global") ? "用户脚本总开关已关闭"
                                : !entry.enabled ? "脚本已停用"
                                : !owner.store.allowed("site:" + site) ? "本站已停用用户脚本"
                                : excluded ? "此脚本已被排除规则停用"
                                : !entry.script.limitations.isEmpty()
                                ? "暂不支持：" + String.join("、", entry.script.limitations)
                                : "已停用";
                        statusLabel = incognito ? "无痕停用"
                                : !owner.store.allowed("global") || !entry.enabled ? "已停用"
                                : !owner.store.allowed("site:" + site) ? "本站停用"
                                : excluded ? "已排除"
                                : !entry.script.limitations.isEmpty() ? "不支持"
                                : "已停用";
                        // The snapshot still reports this script in the page, so it keeps running
                        // until the page reloads.
                        if (item != null) status += " · 刷新后停止";
                    }
                    // A changed source overrides every other status, because what runs in the page
                    // is the older code.
                    if (!currentSource) {
                        status = "源码已修改，请刷新页面";
                        statusLabel = "待刷新";
                    }

                    // The card background depends on the card's position and the list size, so
                    // corners round like a grouped list.
                    LinearLayout card = new LinearLayout(context);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setBackground(NativeUi.groupedItemShape(
                            context, surface, index, entries.size()));
                    card.setClipToOutline(true);
                    card.setPaddingRelative(dp(context, 16), 0, dp(context, 12), 0);
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                    cardParams.topMargin = dp(context, index == 0 ? 0 : 2);
                    list.addView(card, cardParams);

                    LinearLayout row = owner.actions(card);
                    row.setMinimumHeight(dp(context, 56));
                    LinearLayout main = owner.actions(row);
                    main.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    main.setMinimumHeight(dp(context, 56));
                    ImageView icon = owner.scriptIcon(main, 20);
                    LinearLayout.LayoutParams iconParams =
                            (LinearLayout.LayoutParams) icon.getLayoutParams();
                    iconParams.gravity = Gravity.CENTER_VERTICAL;
                    iconParams.topMargin = 0;
                    iconParams.setMarginEnd(dp(context, 8));
                    owner.icons.bind(icon, entry.script, entry.sourceUrl);
                    TextView name = owner.text(main, entry.script.name, 15);
                    name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    name.setSingleLine(true);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    name.setPadding(0, 0, dp(context, 8), 0);
                    name.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    // The short label is capped at 64dp so the name keeps most of the row.
                    TextView state = owner.secondary(main, statusLabel);
                    state.setTextSize(12);
                    state.setSingleLine(true);
                    state.setEllipsize(TextUtils.TruncateAt.END);
                    state.setMaxWidth(dp(context, 64));
                    state.setPadding(0, 0, 0, 0);
                    // The arrow is decorative and hidden from accessibility, since the row's
                    // content description already says expand or collapse.
                    ImageView expander = new ImageView(context);
                    ChromeUiIcon expandIcon = new ChromeUiIcon(context, "展开");
                    expandIcon.setTintList(state.getTextColors());
                    expander.setImageDrawable(expandIcon);
                    expander.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LinearLayout.LayoutParams expanderParams =
                            new LinearLayout.LayoutParams(dp(context, 16), dp(context, 16));
                    expanderParams.setMarginStart(dp(context, 4));
                    expanderParams.setMarginEnd(dp(context, 8));
                    main.addView(expander, expanderParams);
                    // Toggling stores the flag and calls `changed`. `enabled` is part of the
                    // signature, so the list rebuilds with the new status.
                    owner.panelSwitch(row, "启用脚本 " + entry.script.name,
                            entry.enabled, allowed -> {
                        owner.store.enable(entry.id, allowed);
                        changed.run();
                    });
                    // Holder for the inline exclusion editor, hidden until a long press fills it.
                    LinearLayout exclusions = new LinearLayout(context);
                    exclusions.setOrientation(LinearLayout.VERTICAL);
                    exclusions.setPadding(dp(context, 8), 0, dp(context, 8), dp(context, 12));
                    card.addView(exclusions, new LinearLayout.LayoutParams(-1, -2));
                    exclusions.setVisibility(View.GONE);
                    LinearLayout commands = new LinearLayout(context);
                    commands.setOrientation(LinearLayout.VERTICAL);
                    commands.setPadding(dp(context, 12), 0, dp(context, 8), dp(context, 8));
                    card.addView(commands, new LinearLayout.LayoutParams(-1, -2));
                    // The detail line is added only when it says more than the short label. When
                    // both read the same loaded text, no second line appears.
                    if (!status.equals(statusLabel)) {
                        owner.secondary(commands, status).setPadding(
                                0, dp(context, 4), 0, dp(context, 8));
                    }
                    ScriptCommandLayout commandLayout = new ScriptCommandLayout(context);
                    commands.addView(commandLayout, new LinearLayout.LayoutParams(-1, -2));
                    int count = 0;
                    // Commands are offered only when the script is injected, runs the stored
                    // source, and both the snapshot record and the session exist. In every other
                    // case `menus` is null.
                    JSONArray menus = injected && currentSource
                            ? item == null || current == null ? null : item.optJSONArray("menus")
                            : null;
                    if (menus != null) {
                        for (int menuIndex = 0; menuIndex < menus.length(); menuIndex++) {
                            JSONObject menu = menus.optJSONObject(menuIndex);
                            if (menu == null) continue;
                            count++;
                            TextView command = owner.text(commandLayout, menu.optString("title"), 14);
                            command.setPadding(dp(context, 8), dp(context, 8),
                                    dp(context, 8), dp(context, 8));
                            command.setMinHeight(dp(context, 48));
                            command.setGravity(Gravity.CENTER_VERTICAL);
                            command.setMinWidth(dp(context, 48));
                            command.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            ChromeUiIcon menuIcon = new ChromeUiIcon(
                                    context, "命令");
                            menuIcon.setTintList(command.getTextColors());
                            menuIcon.setBounds(0, 0, dp(context, 18), dp(context, 18));
                            command.setCompoundDrawablesRelative(
                                    menuIcon, null, null, null);
                            command.setCompoundDrawablePadding(dp(context, 12));
                            owner.icons.bind(command, menu.optString("icon"), menuIcon);
                            String hint = menu.optString("hint");
                            command.setTooltipText(hint.isEmpty() ? menu.optString("title") : hint);
                            if (!hint.isEmpty()) {
                                command.setContentDescription(
                                        menu.optString("title") + "，" + hint);
                            }
                            owner.selectable(command);
                            // Each click checks again that the tab still shows this URL before
                            // sending the command with its frame. On success `autoClose` (true
                            // when absent) closes the panel, otherwise the list refreshes. On
                            // failure a toast explains it and the panel stays.
                            command.setOnClickListener(view -> owner.attempt(context, () -> {
                                if (!owner.current(parent, tab, url)) {
                                    host.dismiss();
                                    return;
                                }
                                engine.command(current, entry.id, menu.optString("id"),
                                        menu.optString("frame"), executed -> {
                                    if (executed) {
                                        if (menu.optBoolean("autoClose", true)) host.dismiss();
                                        else run();
                                    } else {
                                        owner.toast(context, "命令未执行：页面已变化、脚本已停用或回调异常");
                                    }
                                });
                            }));
                        }
                    }
                    // Different empty messages: the script runs but registered no commands, or
                    // commands cannot be used right now.
                    if (count == 0) owner.secondary(commands,
                            injected && currentSource && item != null
                                    ? "此脚本未注册命令" : "当前没有可用命令");

                    LinearLayout clickableMain = main;
                    LinearLayout commandBox = commands;
                    ImageView arrow = expander;
                    String rowMeaning = entry.script.name + "，" + status + "，" + count + " 个命令";
                    // Applies the `expanded` set to this card: command box visibility, the arrow
                    // turned 180 degrees, and a spoken description that includes the command count
                    // and the next action.
                    Runnable updateState = () -> {
                        boolean showing = expanded.contains(entry.id);
                        commandBox.setVisibility(showing ? View.VISIBLE : View.GONE);
                        arrow.setRotation(showing ? 180 : 0);
                        clickableMain.setContentDescription(rowMeaning +
                                (showing ? "，收起命令" : "，展开命令"));
                    };
                    // A long press opens the exclusion editor inside this card. Any other open
                    // editor is hidden first, since only one may be active. The card's commands
                    // collapse while it is open, and the earlier expansion comes back on close.
                    if (!site.isEmpty()) {
                        clickableMain.setOnLongClickListener(view -> {
                            owner.attempt(context, () -> {
                                if (!owner.current(parent, tab, url)) {
                                    host.dismiss();
                                    return;
                                }
                                if (activeEditor == exclusions) return;
                                if (activeEditor != null) {
                                    owner.hideKeyboard(activeEditor);
                                    activeEditor.setVisibility(View.GONE);
                                }
                                activeEditor = exclusions;
                                boolean wasExpanded = expanded.contains(entry.id);
                                expanded.remove(entry.id);
                                updateState.run();
                                exclusions.removeAllViews();
                                exclusions.setVisibility(View.VISIBLE);
                                Runnable close = () -> {
                                    owner.hideKeyboard(exclusions);
                                    exclusions.setVisibility(View.GONE);
                                    activeEditor = null;
                                    if (wasExpanded) expanded.add(entry.id);
                                    updateState.run();
                                    // `render` skipped every poll while the editor was open, so
                                    // clearing `previous` forces a rebuild that shows rules saved
                                    // meanwhile.
                                    previous = "";
                                    run();
                                };
                                EditText editor = exclusionEditor(owner, exclusions,
                                        entry.id, url, changed, close);
                                editor.requestFocus();
                                // Posted so the editor has its laid-out width and height before
                                // asking to be scrolled into view.
                                editor.post(() -> editor.requestRectangleOnScreen(new Rect(
                                        0, 0, editor.getWidth(), editor.getHeight())));
                            });
                            return true;
                        });
                    }
                    if (!site.isEmpty()) {
                        // Gives the long-press action a spoken "exclude" label so accessibility
                        // users can find the editor.
                        clickableMain.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                            @Override public void onInitializeAccessibilityNodeInfo(
                                    View host, android.view.accessibility.AccessibilityNodeInfo info) {
                                super.onInitializeAccessibilityNodeInfo(host, info);
                                info.addAction(new android.view.accessibility.AccessibilityNodeInfo
                                        .AccessibilityAction(
                                        android.view.accessibility.AccessibilityNodeInfo
                                                .ACTION_LONG_CLICK, "排除"));
                            }
                        });
                    }
                    owner.selectable(clickableMain);
                    // A tap first closes this card's editor if it is open (clearing `previous` so
                    // the next poll rebuilds), then toggles expansion: `remove` returns false when
                    // the id was absent, and it is added instead.
                    clickableMain.setOnClickListener(view -> {
                        if (activeEditor == exclusions) {
                            owner.hideKeyboard(exclusions);
                            exclusions.setVisibility(View.GONE);
                            activeEditor = null;
                            previous = "";
                        }
                        if (!expanded.remove(entry.id)) expanded.add(entry.id);
                        updateState.run();
                    });
                    updateState.run();
                }
                // The summary counts the matched entries and the ones the snapshot reports as
                // injected, and adds a note when the global switch is off.
                summary.setText(entries.isEmpty() ? "当前网址没有匹配的脚本"
                        : "匹配脚本 " + entries.size() + " · 已加载 " + loadedCount);
                if (!owner.store.allowed("global")) summary.append(" · 总开关已关闭");
                if (host.embedded()) {
                    summary.setPaddingRelative(dp(context, 16), dp(context, 8),
                            dp(context, 16), dp(context, entries.isEmpty() ? 2 : 8));
                }
                host.scrollTo(scroll);
            }
        }

        // The refresh is both the start action and, through the holder, the target of `changed`.
        // Cleanup only needs to drop its pending callback.
        PanelRefresh refresh = new PanelRefresh();
        refreshHolder[0] = refresh;
        return new NativeScriptUi.PanelSession(refresh,
                () -> owner.main.removeCallbacks(refresh));
    }

    /**
     * Stand-alone dialog for one rule. A null `current` adds a rule, otherwise that rule is
     * replaced. Touching outside does not cancel it, so typed text is not lost. `paste` is a
     * holder because the paste action is created before the field it pastes into exists.
     */
    static void editExclusion(NativeScriptUi owner, Activity parent, String id,
            String current, Runnable saved) {
        String title = current == null ? "添加排除规则" : "编辑排除规则";
        Dialog dialog = owner.dialog(parent, title, false);
        dialog.setCanceledOnTouchOutside(false);
        Context context = dialog.getContext();
        LinearLayout root = NativeUi.dialogContainer(context);
        root.addView(NativeUi.dialogTitle(context, title, false),
                new LinearLayout.LayoutParams(-1, -2));
        TextView description = NativeUi.dialogBody(context,
                "匹配的网页将跳过运行此脚本，保存后刷新网页生效", false);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(-1, -2);
        descriptionParams.topMargin = dp(context, 4);
        root.addView(description, descriptionParams);
        NativeUi.OutlinedField[] paste = new NativeUi.OutlinedField[1];
        NativeUi.OutlinedField fieldView = owner.material.outlinedField(context, "排除规则",
                "*://example.com/* 或 /regex/",
                "支持 URL 通配规则，或 /正则表达式/（不区分大小写）", true,
                "粘贴", () -> NativeUi.pasteToField(parent, paste[0], false));
        paste[0] = fieldView;
        EditText field = fieldView.input;
        field.setSelectAllOnFocus(false);
        field.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        field.setText(current == null ? "" : current);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.topMargin = dp(context, 16);
        root.addView(fieldView.root, inputParams);

        // `replaceExclusion` signals a rejected rule by throwing. Its message appears on the field
        // and the dialog stays open. Only on success does it close and then run `saved`.
        Runnable save = () -> {
            try {
                owner.store.replaceExclusion(id, current, field.getText().toString());
            } catch (RuntimeException error) {
                fieldView.setError(error.getMessage());
                field.requestFocus();
                return;
            }
            owner.hideKeyboard(field);
            dialog.dismiss();
            saved.run();
        };
        LinearLayout buttons = owner.actions(root);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        ((LinearLayout.LayoutParams) buttons.getLayoutParams()).topMargin = dp(context, 20);
        Button cancel = owner.material.tonalButton(context);
        cancel.setText("取消");
        cancel.setOnClickListener(view -> {
            owner.hideKeyboard(field);
            dialog.dismiss();
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(-2, -2));
        Button confirm = owner.material.button(context, true);
        confirm.setText(current == null ? "添加" : "保存");
        confirm.setOnClickListener(view -> save.run());
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-2, -2);
        confirmParams.setMarginStart(dp(context, 8));
        buttons.addView(confirm, confirmParams);
        // The keyboard's Done action runs the same save as the confirm button. Other actions are
        // left to the default handling.
        field.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            save.run();
            return true;
        });
        // After the dialog is shown, the field takes focus with the caret after any existing text.
        NativeUi.presentDialog(parent, dialog, root, 420);
        field.requestFocus();
        field.setSelection(field.length());
    }

    /**
     * Lists a script's exclusion rules, with tap to edit and a delete action, followed by its
     * legacy whole-site exclusions. `changed` runs after every removal so the caller can rebuild.
     */
    static void exclusionRules(NativeScriptUi owner, LinearLayout body, String id,
            Consumer<String> edit, Runnable changed) {
        Context context = body.getContext();
        List<String> rules = owner.store.exclusions(id).rules;
        List<String> legacy = owner.store.legacyExcludedSites(id);
        if (rules.isEmpty() && legacy.isEmpty()) {
            owner.secondary(body, "暂无自定义排除规则");
        }
        for (String rule : rules) {
            LinearLayout row = owner.actions(body);
            TextView text = owner.text(row, rule, 13);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            text.setMinHeight(dp(context, 48));
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTooltipText(rule);
            text.setContentDescription("编辑排除规则 " + rule);
            owner.selectable(text);
            // Editing goes through `owner.attempt` so an error in the edit callback is handled
            // there instead of crashing the click.
            text.setOnClickListener(view -> owner.attempt(context, () -> edit.accept(rule)));
            owner.iconAction(row, "删除", "删除排除规则 " + rule, () -> {
                owner.store.removeExclusion(id, rule);
                changed.run();
            });
        }
        for (String site : legacy) {
            LinearLayout row = owner.actions(body);
            owner.text(row, site + " · 旧版整站排除", 13)
                    .setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            owner.iconAction(row, "删除", "取消旧版排除 " + site,
                    () -> {
                        // A legacy exclusion is undone by setting the per-script site policy to
                        // allowed rather than by deleting a rule.
                        owner.store.policy("script:" + id + ":" + site, true);
                        changed.run();
                    });
        }
    }

    /**
     * Builds the inline exclusion editor into `body` and returns its field so the caller can focus
     * it. A null `currentUrl` hides the quick site buttons and leaves the field empty.
     */
    private static EditText exclusionEditor(NativeScriptUi owner, LinearLayout body,
            String id, String currentUrl, Runnable saved, Runnable close) {
        Context context = body.getContext();
        owner.text(body, "排除规则", 14).setAccessibilityHeading(true);
        owner.secondary(body, currentUrl == null
                ? "输入地址、路径或 /正则表达式/，刷新网页后生效"
                : "选择站点范围或编辑路径，刷新网页后生效");
        LinearLayout actions = owner.actions(body);
        NativeUi.OutlinedField fieldView = owner.material.outlinedField(context,
                "自定义规则", "*://example.com/* 或 /regex/", "", true, null, null);
        EditText field = fieldView.input;
        field.setTextSize(14);
        field.setSelectAllOnFocus(false);
        field.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.topMargin = dp(context, 8);
        body.addView(fieldView.root, inputParams);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);

        // Tracks the rule being edited (null means a new rule is added). `submit` is assigned
        // after the button exists, and `reset` and `edit` use it, so neither may run before then.
        class RuleEditor {
            String editing;
            Button submit;

            void reset() {
                editing = null;
                field.setText("");
                fieldView.setError(null);
                submit.setText("添加");
            }

            void edit(String rule) {
                editing = rule;
                field.setText(rule);
                fieldView.setError(null);
                submit.setText("保存修改");
                field.requestFocus();
                field.setSelection(field.length());
                field.post(() -> field.requestRectangleOnScreen(new Rect(
                        0, 0, field.getWidth(), field.getHeight())));
            }

            /**
             * Rebuilds the saved-rule list. After a deletion, if the rule being edited is gone,
             * the form resets so a later save does not try to replace a missing rule.
             */
            void refresh() {
                list.removeAllViews();
                if (!owner.store.exclusions(id).rules.isEmpty() ||
                        !owner.store.legacyExcludedSites(id).isEmpty()) {
                    owner.secondary(list, "已保存 · 点击规则编辑");
                    exclusionRules(owner, list, id, this::edit, () -> {
                        if (editing != null && !owner.store.exclusions(id).rules.contains(editing)) {
                            reset();
                        }
                        refresh();
                        saved.run();
                    });
                }
            }

            void save(String value) {
                save(editing, value);
            }

            /**
             * The quick site buttons pass null for `replaced`, so they always add a new rule even
             * while another rule is being edited. After success the form resets either way.
             */
            void save(String replaced, String value) {
                try {
                    owner.store.replaceExclusion(id, replaced, value);
                } catch (RuntimeException error) {
                    fieldView.setError(error.getMessage());
                    field.requestFocus();
                    return;
                }
                owner.hideKeyboard(field);
                reset();
                refresh();
                saved.run();
            }
        }
        RuleEditor editor = new RuleEditor();
        // Prefills a default rule for the current URL. If the URL is rejected, the field stays
        // empty and the error asks for a path instead.
        if (currentUrl != null) {
            try {
                field.setText(ScriptExclusions.defaultRule(currentUrl));
            } catch (IllegalArgumentException error) {
                fieldView.setError("当前网址过长或格式特殊，请填写需要排除的路径");
            }
            String site = UserScript.site(currentUrl);
            String registrable = ScriptDomains.registrable(site);
            List<String> suggestions = new ArrayList<>();
            suggestions.add(site);
            if (!registrable.isEmpty()) suggestions.add("*." + registrable);
            for (String suggestion : suggestions) {
                Button siteButton = owner.material.button(context);
                siteButton.setText(suggestion);
                siteButton.setTextSize(12);
                siteButton.setAllCaps(false);
                siteButton.setMaxLines(2);
                siteButton.setEllipsize(TextUtils.TruncateAt.END);
                siteButton.setMinWidth(0);
                siteButton.setMinimumWidth(0);
                siteButton.setMinHeight(dp(context, 48));
                siteButton.setPadding(dp(context, 10), dp(context, 6),
                        dp(context, 10), dp(context, 6));
                String rule = "*://" + suggestion + "/*";
                siteButton.setContentDescription("排除 " + rule);
                siteButton.setTooltipText(rule);
                siteButton.setOnClickListener(view -> editor.save(null, rule));
                LinearLayout.LayoutParams quickParams = new LinearLayout.LayoutParams(0, -2, 1);
                quickParams.setMarginEnd(dp(context, 4));
                actions.addView(siteButton, quickParams);
            }
        } else {
            actions.setVisibility(View.GONE);
        }
        // The submit button is stored in the editor here, which satisfies `RuleEditor`'s
        // requirement before any save or reset can happen.
        LinearLayout submitRow = owner.actions(body);
        editor.submit = owner.button(submitRow, "添加", true,
                () -> editor.save(field.getText().toString()));
        owner.button(submitRow, "关闭", () -> {
            owner.hideKeyboard(field);
            close.run();
        });
        field.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            editor.save(field.getText().toString());
            return true;
        });
        // The saved rules go below the input controls. The first `refresh` fills them now that
        // every field of the editor is set.
        body.addView(list, new LinearLayout.LayoutParams(-1, -2));
        editor.refresh();
        return field;
    }
}
