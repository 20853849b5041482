/*
 * Builds the ad blocking panel for the active tab and the element picker dialog it can launch.
 * showPanel wraps buildPanelContent in a dialog through a PanelHost, starts the returned session
 * after showing the dialog and runs its cleanup on dismiss. buildPanelContent reads the tab's web
 * contents, URL, site and incognito flag, then adds a per-site switch, a picker button and a
 * records button, or a status line when filtering is unsupported. Its session's start polls status
 * every 2500 ms while the host shows, and its cleanup removes that poll and the status observer.
 * showPicker wires a selector editor and buttons into AdBlockPickerControls actions, and
 * pickerMessage turns raw picker errors into short messages.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdBlockPanels {
    private AdBlockPanels() {
    }

    /**
     * With no active tab there is nothing to filter, so the settings page opens instead of a
     * dialog.
     */
    static void showPanel(NativeScriptUi ui, Activity context) {
        Object tab = ui.activeTab(context);
        if (tab == null) {
            ui.pages.open(context, "adblock");
            return;
        }
        Dialog dialog = ui.dialog(context, "当前页面广告拦截", true);
        Context menuContext = dialog.getContext();
        ScriptPanelLayout root = new ScriptPanelLayout(menuContext);
        // dismiss is guarded by isShowing, so a later call after the dialog closed does nothing;
        // change notices become a snackbar whose action runs the supplied refresh.
        NativeScriptUi.PanelHost host = new NativeScriptUi.PanelHost() {
            @Override public boolean isShowing() { return dialog.isShowing(); }
            @Override public void dismiss() { if (dialog.isShowing()) dialog.dismiss(); }
            @Override public void notifyChanged(String text, Runnable action) {
                NativeUi.snackbar(root, text, "立即刷新", action);
            }
        };
        NativeScriptUi.PanelSession session = buildPanelContent(ui, context, menuContext, root.content, host);
        // The listener is set before show, so cleanup runs on every dismiss and removes the
        // observer and pending poll registered by the session.
        dialog.setOnDismissListener(ignored -> session.cleanup().run());
        root.show(dialog);
        // Polling starts only after the dialog is visible, because tick stops as soon as isShowing
        // is false.
        session.start().run();
    }

    static NativeScriptUi.PanelSession buildPanelContent(NativeScriptUi ui, Activity context,
                                                         Context menuContext, LinearLayout root,
                                                         NativeScriptUi.PanelHost host) {
        // With no tab, only a message and a settings button are added, and the returned session
        // does nothing on start or cleanup.
        Object tab = ui.activeTab(context);
        if (tab == null) {
            ui.secondary(root, "当前没有打开的标签页").setPadding(0, NativeUi.dp(menuContext, 8), 0, NativeUi.dp(menuContext, 12));
            Button settings = ui.material.compactOutlinedButton(menuContext);
            settings.setText("广告拦截设置");
            settings.setOnClickListener(ignored -> {
                host.dismiss();
                ui.pages.open(context, "adblock");
            });
            root.addView(settings, new LinearLayout.LayoutParams(-2, -2));
            return new NativeScriptUi.PanelSession(() -> {}, () -> {});
        }
        Object webContents = HostReflection.callMethod(tab, "getWebContents");
        String url = ChromeHost.urlSpec(HostReflection.callMethod(tab, "getUrl"));
        String site = UserScript.site(url);
        boolean incognito = (Boolean) HostReflection.callMethod(tab, "isIncognito");
        // Filtering is offered only for a normal tab whose URL yields a non-empty site; an
        // incognito tab, or a URL for which UserScript.site returns empty, takes an unsupported
        // branch.
        boolean supported = !incognito && !site.isEmpty();

        // The title row with its settings icon is added only for a non-embedded host; in embedded
        // mode the settings icon goes into the site row or status row instead.
        if (!host.embedded()) {
            LinearLayout titleRow = ui.actions(root);
            TextView title = ui.text(titleRow, "广告拦截", 18);
            title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            ui.iconAction(titleRow, "设置", "广告拦截设置", () -> {
                host.dismiss();
                ui.pages.open(context, "adblock");
            });
        }

        // These stay null on the unsupported branches, which is how update later knows to skip the
        // site summary.
        TextView status;
        TextView summary = null;
        LinearLayout identity = null;
        Button activity = null;
        if (supported) {
            LinearLayout siteRow = new LinearLayout(menuContext);
            siteRow.setOrientation(LinearLayout.HORIZONTAL);
            siteRow.setGravity(Gravity.CENTER_VERTICAL);
            siteRow.setBackground(NativeUi.shape(menuContext, NativeUi.surface(menuContext), 20));
            siteRow.setClipToOutline(true);
            siteRow.setPaddingRelative(NativeUi.dp(menuContext, 16), NativeUi.dp(menuContext, 14),
                    NativeUi.dp(menuContext, host.embedded() ? 4 : 12), NativeUi.dp(menuContext, 14));
            LinearLayout.LayoutParams siteParams = new LinearLayout.LayoutParams(-1, -2);
            siteParams.topMargin = NativeUi.dp(menuContext, host.embedded() ? 0 : 6);
            root.addView(siteRow, siteParams);
            identity = new LinearLayout(menuContext);
            identity.setOrientation(LinearLayout.VERTICAL);
            identity.setPaddingRelative(0, NativeUi.dp(menuContext, 2), NativeUi.dp(menuContext, 12), NativeUi.dp(menuContext, 2));
            siteRow.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
            TextView siteName = ui.text(identity, site, 16);
            siteName.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            siteName.setSingleLine(true);
            siteName.setEllipsize(TextUtils.TruncateAt.END);
            siteName.setIncludeFontPadding(false);
            siteName.setPadding(0, 0, 0, 0);
            siteName.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            summary = ui.secondary(identity, "");
            summary.setTextSize(13);
            summary.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            summary.setIncludeFontPadding(false);
            summary.setPadding(0, NativeUi.dp(menuContext, 4), 0, 0);
            // Reading the current setting can throw; its message is shown as a toast and the row
            // is left without a switch.
            try {
                boolean active = ui.adblock.siteEnabled(site);
                // These copies pin the switch to the tab, web contents and site seen when the
                // panel was built, so the reload targets that tab.
                String targetSite = site;
                Object originalTab = tab;
                Object originalWebContents = webContents;
                ui.panelSwitch(siteRow, "本站启用广告过滤", active, value -> {
                    try {
                        ui.adblock.siteEnabled(targetSite, value);
                        // The setting is saved at once, but the page reloads only if the notice's
                        // action is taken, with host::dismiss passed to reloadTab.
                        host.notifyChanged((value ? "已恢复" : "已暂停") + "本站广告拦截",
                                () -> ui.reloadTab(context, originalTab, originalWebContents, host::dismiss));
                    } catch (Exception e) {
                        ui.toast(context, e.getMessage());
                    }
                });
            } catch (Exception e) {
                ui.toast(context, e.getMessage());
            }
            if (host.embedded()) {
                ui.iconAction(siteRow, "设置", "广告拦截设置", () -> {
                    host.dismiss();
                    ui.pages.open(context, "adblock");
                });
            }

            LinearLayout actions = ui.actions(root);
            ((LinearLayout.LayoutParams) actions.getLayoutParams()).topMargin = NativeUi.dp(menuContext, host.embedded() ? 8 : 12);
            Button pick = ui.material.tonalButton(menuContext);
            pick.setText("手动标记元素");
            pick.setTextSize(13);
            String targetUrl = url;
            Object targetTab = tab;
            Object targetWebContents = webContents;
            pick.setOnClickListener(ignored -> ui.attempt(context, () -> {
                AdBlockSession target = ui.adblock.session(targetWebContents);
                // Picking needs a session that reports ready; otherwise the panel stays open with
                // a notice that carries no action, since null is passed.
                if (target == null || !target.ready) {
                    host.notifyChanged("请先启用广告过滤，等待页面连接后重试", null);
                    return;
                }
                // Dismissing first runs this panel's cleanup when it lives in a dialog, before the
                // picker opens on the same tab.
                host.dismiss();
                showPicker(ui, context, targetTab, targetUrl, target);
            }));
            LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(0, -2, 1);
            pickParams.setMarginEnd(NativeUi.dp(menuContext, 8));
            actions.addView(pick, pickParams);
            activity = ui.material.outlinedButton(menuContext);
            activity.setText("拦截记录");
            activity.setTextSize(13);
            Object recordTab = tab;
            String recordUrl = url;
            activity.setOnClickListener(ignored -> ui.attempt(context, () -> {
                // The records page receives the tab id and the URL in its argument Bundle.
                Bundle arguments = ChromeSettingsPages.args("adblock_requests");
                arguments.putInt("tab", ChromeHost.tabId(recordTab));
                arguments.putString("url", recordUrl);
                host.dismiss();
                ui.pages.open(context, arguments);
            }));
            actions.addView(activity, new LinearLayout.LayoutParams(0, -2, 1));
        } else if (host.embedded()) {
            LinearLayout parent = ui.actions(root);
            // The text tells an incognito tab apart from an unsupported site; status is not read
            // again afterwards.
            status = ui.secondary(parent, !incognito ? "此页面不支持过滤" : "无痕标签页不执行过滤");
            status.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            ui.iconAction(parent, "设置", "广告拦截设置", () -> {
                host.dismiss();
                ui.pages.open(context, "adblock");
            });
        } else {
            status = ui.secondary(root, !incognito ? "此页面不支持过滤" : "无痕标签页不执行过滤");
        }

        TextView finalSummary = summary;
        LinearLayout finalIdentity = identity;
        Button finalActivity = activity;
        Object targetTab = tab;
        String targetUrl = url;
        Object targetWebContents = webContents;
        String targetSite = site;
        // update does nothing once the host is hidden and closes the panel when the tab or its URL
        // is no longer current, for example after navigation; otherwise it writes the state and
        // blocked count into the summary and the records label.
        Runnable update = () -> {
            if (!host.isShowing()) return;
            if (!ui.current(context, targetTab, targetUrl)) {
                host.dismiss();
                return;
            }
            if (finalIdentity != null) {
                String state = ui.adblock.tabStatus(targetWebContents, targetSite);
                String count = ui.adblock.tabBlocked(targetWebContents, targetUrl);
                String display = state + " · 本页已拦截 " + count;
                // Text is compared before setting, so repeated polls and observer calls leave
                // unchanged views and their content description alone.
                if (!TextUtils.equals(finalSummary.getText(), display)) {
                    finalSummary.setText(display);
                    finalIdentity.setContentDescription(targetSite + "，" + state + "，本页拦截 " + count);
                }
                if (finalActivity != null) {
                    String label = "拦截记录 (" + count + ")";
                    if (!TextUtils.equals(finalActivity.getText(), label)) finalActivity.setText(label);
                }
            }
        };
        // The observer only posts update to the ui.main handler, so view changes run there
        // whichever thread reports a status change.
        Runnable observer = () -> ui.main.post(update);
        // Polls the status while the panel stays visible.
        Runnable tick = new Runnable() {
            // tick reschedules itself only while the host shows, checked again after update
            // because update may dismiss the host.
            @Override public void run() {
                if (host.isShowing()) {
                    update.run();
                    if (host.isShowing()) ui.main.postDelayed(this, 2500);
                }
            }
        };
        ui.adblock.observeStatus(observer);
        // start runs tick once; cleanup must run on close, or the observer stays registered and
        // keeps this panel's views referenced.
        return new NativeScriptUi.PanelSession(tick, () -> {
            ui.adblock.removeStatusObserver(observer);
            ui.main.removeCallbacks(tick);
        });
    }

    /**
     * Builds the picker window: a heading used as drag handle, a hint, a CSS selector editor and
     * two button rows, all routed to AdBlockPickerControls by action name.
     */
    static void showPicker(NativeScriptUi ui, Activity context, Object tab, String url, AdBlockSession session) {
        Dialog dialog = ui.dialog(context, "手动标记元素", true);
        Context pickerContext = dialog.getContext();
        AdBlockPickerWindow window = new AdBlockPickerWindow(context, dialog);
        AdBlockPickerPresentation presentation = new AdBlockPickerPresentation();

        LinearLayout content = window.content;
        LinearLayout heading = new LinearLayout(pickerContext);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPaddingRelative(NativeUi.dp(pickerContext, 8), 0, 0, 0);
        window.header.addView(heading, new LinearLayout.LayoutParams(0, NativeUi.dp(pickerContext, 48), 1));
        View handle = new View(pickerContext);
        handle.setBackground(NativeUi.shape(pickerContext,
                NativeUi.color(pickerContext, android.R.attr.textColorSecondary), 2));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                NativeUi.dp(pickerContext, 24), NativeUi.dp(pickerContext, 3));
        handleParams.bottomMargin = NativeUi.dp(pickerContext, 6);
        heading.addView(handle, handleParams);
        TextView title = ui.text(heading, "选择元素", 13);
        title.setPadding(0, 0, 0, 0);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        heading.setContentDescription("拖动移动，点击展开或收起元素选择器");
        heading.setFocusable(true);
        NativeUi.selectable(heading, 16);

        TextView hint = ui.secondary(content, "点击网页元素选择隐藏区域");
        hint.setMaxLines(3);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        EditText editor = ui.material.inputNoAutofill(pickerContext);
        editor.setHint("CSS 选择器");
        editor.setMaxLines(2);
        editor.setTextSize(14);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout.LayoutParams editorParams = new LinearLayout.LayoutParams(-1, -2);
        editorParams.topMargin = NativeUi.dp(pickerContext, 8);
        content.addView(editor, editorParams);

        // controls is created before the buttons so their lambdas can refer to it; each button is
        // stored back into controls, and enabled() runs once all are assigned.
        AdBlockPickerControls controls = new AdBlockPickerControls(presentation, ui, editor, window, dialog,
                context, hint, title, tab, url, session);
        controls.undo = ui.iconAction(window.header, "撤回", "取消预览",
                () -> controls.action("unpreview"));
        controls.quickSave = ui.iconAction(window.header, "保存", "保存规则",
                () -> controls.action("save"));
        controls.unfold = ui.iconAction(window.header, "展开", "展开选择器", controls::fold);
        ui.iconAction(window.header, "关闭", "取消元素选择", () -> dialog.dismiss());
        // The heading is the drag handle, with fold as its tap action and hideKeyboard passed as
        // the third callback.
        window.draggable(heading, controls::fold, () -> ui.hideKeyboard(editor));

        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // updating marks text set by controls; only other edits set edited and clear a
                // shown error.
                if (!controls.updating) {
                    controls.edited = true;
                    editor.setError(null);
                }
            }
            @Override public void afterTextChanged(Editable sequence) { }
        });

        LinearLayout firstActions = ui.actions(content);
        ((LinearLayout.LayoutParams) firstActions.getLayoutParams()).topMargin = NativeUi.dp(pickerContext, 12);
        controls.reselect = ui.button(firstActions, "重选", () -> controls.action("reselect"));
        controls.parent = ui.button(firstActions, "父级", () -> controls.action("parent"));
        // The preview button toggles, sending unpreview instead of preview while previewing.
        controls.preview = ui.button(firstActions, "预览", () -> controls.action(
                controls.previewing ? "unpreview" : "preview"));
        LinearLayout secondActions = ui.actions(content);
        ((LinearLayout.LayoutParams) secondActions.getLayoutParams()).topMargin = NativeUi.dp(pickerContext, 12);
        controls.save = ui.button(secondActions, "保存规则", true, () -> controls.action("save"));
        controls.enabled();

        // Every 500 ms monitor closes the picker if the tab is no longer current or the session
        // closed, and it stops rescheduling once the dialog is hidden.
        Runnable monitor = new Runnable() {
            @Override public void run() {
                if (!dialog.isShowing()) return;
                if (!ui.current(context, tab, url) || session.closed) {
                    dialog.dismiss();
                    return;
                }
                ui.main.postDelayed(this, 500);
            }
        };
        // However the dialog closes, the monitor stops, the window is disposed and the picker is
        // cancelled on the page.
        dialog.setOnDismissListener(ignored -> {
            ui.main.removeCallbacks(monitor);
            window.dispose();
            session.cancelPicker();
        });
        window.show();
        // The window is shown before the start action, and the first monitor check runs
        // immediately.
        controls.action("start");
        monitor.run();
    }

    /**
     * Substrings are checked in order, so the first match wins; null gets the generic retry text.
     */
    static String pickerMessage(String value) {
        if (value == null) return "元素操作失败，请重试";
        if (value.contains("Empty selector")) return "选择器为空，请重新选择元素";
        if (value.contains("Invalid selector")) return "CSS 选择器无效，请修改或重新选择元素";
        if (value.contains("Selector is too long")) return "选择器过长，请选择更具体的元素";
        if (value.contains("does not match any elements")) return "没有匹配的元素，请重新选择";
        if (value.contains("would hide the document or picker")) return "不能隐藏整个页面，请选择更具体的元素";
        if (value.contains("Select an element") || value.contains("Picker is not active")) return "请先点击网页选择一个元素";
        if (value.contains("Could not build a bounded selector")) return "无法生成有效选择器，请选择其他元素";
        if (value.contains("Preview was cancelled")) return "预览已取消，请重试";
        if (value.contains("Document URL changed")) return "网页已变化，请重新选择元素";
        // Unmatched errors keep only their first line, shown only if it starts with one of the
        // listed prefixes and cut to 80 characters, e.g. a 200-character line starting with 元素
        // yields its first 80; anything else becomes a generic message pointing to the log.
        String first = value.split("[\r\n]", 2)[0];
        if (!first.startsWith("当前页面")
                && !first.startsWith("元素")
                && !first.startsWith("Chrome 未提供")) {
            return "元素操作失败，请重试；详情见模块日志";
        }
        return first.substring(0, Math.min(80, first.length()));
    }
}
