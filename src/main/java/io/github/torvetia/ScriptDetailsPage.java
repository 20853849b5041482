/*
 * Builds the details page for one stored userscript, selected by the page's "scriptId" argument.
 * The constructor creates every view once, then installs page.refresh, which reads the entry from
 * the store again and fills in text, visibility, links, exclusion rules, the cookie switch and
 * update URLs. Refresh runs once at the end of construction and again after cookie or exclusion
 * changes. The page is also registered weakly in ui.updateObservers. Action buttons look up the
 * entry at click time through detailEntry. The scroll offset goes into the page arguments through
 * saveState and is restored after layout.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class ScriptDetailsPage {
    private final NativeScriptUi ui;
    final View root;

    /**
     * Overwrites page.refresh and page.saveState on the passed page, so the page object is changed
     * as well as read. The "scriptId" argument must name an entry for the first refresh to keep
     * the page open.
     */
    ScriptDetailsPage(NativeScriptUi ui, ChromeSettingsPages.Page page) {
        this.ui = ui;
        Activity activity = page.activity;
        Context c = NativeUi.settingsContext(activity);
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setFocusableInTouchMode(true);
        // Together with setFocusableInTouchMode and the requestFocus call below, this lets the
        // scroll view itself take focus before any child can.
        scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        scroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        scroll.setBackgroundColor(NativeUi.surface(c));
        LinearLayout content = ui.column(c);
        scroll.addView(content);
        LinearLayout header = ui.detailGroup(content);
        LinearLayout row = ui.actions(header);
        ImageView icon = ui.scriptIcon(row, 40);
        LinearLayout titles = ui.column(c);
        titles.setPadding(0, 0, 0, 0);
        // Width 0 with WRAP_CONTENT height (-2) and weight 1 makes the title column fill the space
        // left between the icon and the action buttons.
        row.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        TextView title = ui.text(titles, "", 18);
        title.setTypeface(android.graphics.Typeface.create("sans-serif-medium", Typeface.NORMAL));
        TextView author = ui.secondary(titles, "");
        // The entry is looked up at click time, not captured here, so the edit, export and delete
        // actions see the current stored source. If the script is gone, detailEntry throws
        // IllegalStateException.
        ui.iconAction(row, "编辑", "编辑脚本", () -> {
            ScriptStore.Entry entry = detailEntry(page);
            ui.openEditor(activity, entry, entry.script.source);
        });
        ui.iconAction(row, "导出", "导出脚本", () -> ui.export(activity, detailEntry(page).script.source, "userscript.user.js", "text/javascript"));
        ui.iconAction(row, "删除", "删除脚本", () -> ui.deleteScript(activity, detailEntry(page)));
        TextView description = ui.secondary(header, "");
        description.setLineSpacing(0, 1.35f);
        header.setPadding(NativeUi.dp(c, 16), NativeUi.dp(c, 14), NativeUi.dp(c, 16), NativeUi.dp(c, 14));
        LinearLayout sourceGroup = ui.detailGroup(content);
        TextView version = detailRow(sourceGroup, "版本", null);
        // The version value's parent is the column that detailRow created, so the modified date is
        // placed inside the same row, under the version.
        TextView modified = ui.secondary((LinearLayout)version.getParent(), "");
        modified.setTextSize(12);
        modified.setPadding(0, NativeUi.dp(c, 2), 0, 0);
        TextView size = detailRow(sourceGroup, "大小", null);
        LinearLayout linkGroup = ui.detailGroup(content);
        linkGroup.setPadding(NativeUi.dp(c, 16), NativeUi.dp(c, 8), NativeUi.dp(c, 16), NativeUi.dp(c, 4));
        ui.text(linkGroup, "相关链接", 14);
        LinearLayout linkList = ui.column(c); linkList.setPadding(0,0,0,0); linkGroup.addView(linkList);
        LinearLayout exclusionGroup = ui.detailGroup(content); exclusionGroup.setPadding(NativeUi.dp(c, 16), NativeUi.dp(c, 4), NativeUi.dp(c, 8), NativeUi.dp(c, 12));
        LinearLayout exclusionTitle = ui.actions(exclusionGroup);
        TextView exclusionName = ui.text(exclusionTitle, "自定义排除规则", 14); exclusionName.setAccessibilityHeading(true);
        exclusionName.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        // Shared by adding, editing and removing exclusion rules: it redraws the page first and
        // then shows the saved message.
        Runnable exclusionSaved = () -> { page.refresh.run(); NativeUi.snackbar(scroll, "已保存，刷新网页后生效", null, null); };
        ui.iconAction(exclusionTitle, "添加", "添加排除规则",
                () -> ui.editExclusion(activity, detailEntry(page).id, null, exclusionSaved));
        ui.secondary(exclusionGroup, "点击规则编辑，修改后刷新网页生效");
        LinearLayout exclusionRules = new LinearLayout(c);
        exclusionRules.setOrientation(LinearLayout.VERTICAL);
        exclusionGroup.addView(exclusionRules);
        LinearLayout infoGroup = ui.detailGroup(content);
        TextView sites = detailRow(infoGroup, "站点", null);
        TextView features = detailRow(infoGroup, "特性", null);
        LinearLayout setup = ui.detailGroup(content);
        LinearLayout cookieGroup = ui.detailGroup(content);
        cookieGroup.setPadding(NativeUi.dp(c, 16), NativeUi.dp(c, 8), NativeUi.dp(c, 12), NativeUi.dp(c, 12));
        ui.text(cookieGroup, "脚本权限", 14);
        LinearLayout cookieRow = new LinearLayout(c); cookieRow.setGravity(Gravity.CENTER_VERTICAL);
        ui.text(cookieRow, "允许此脚本访问 HttpOnly Cookie", 16).setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        CompoundButton cookieSwitch = ui.material.toggle(c);
        cookieSwitch.setContentDescription("允许此脚本访问 HttpOnly Cookie");
        cookieSwitch.setMinHeight(NativeUi.dp(c, 48));
        cookieRow.addView(cookieSwitch); cookieGroup.addView(cookieRow);
        TextView cookieWarning = ui.secondary(cookieGroup, "");
        // A tap anywhere on the row toggles the switch, which fires the checked-change listener
        // set during refresh.
        cookieRow.setOnClickListener(v -> cookieSwitch.toggle());
        // Saves the per-script cookie permission. A missing entry (IllegalStateException) or a
        // store failure shows a snackbar instead. Refresh runs in both cases and resets the switch
        // from the store, so a failed save makes the switch show the stored value again.
        CompoundButton.OnCheckedChangeListener cookie = (buttonView, checked) -> {
            try {
                ScriptStore.Entry entry = detailEntry(page);
                ui.store.policy(ScriptStore.cookiePermission(entry.id), checked);
            } catch (RuntimeException e) {
                NativeUi.snackbar(scroll, "设置保存失败", null, null);
            }
            page.refresh.run();
        };
        page.refresh = () -> {
            ScriptStore.Entry entry = ui.store.find(page.args.getString("scriptId"));
            // The script was removed, so the page closes and none of the views are touched.
            if (entry == null) { page.finish(); return; }
            UserScript s = entry.script;
            // The cookie section appears only when the grant metadata lists GM_cookie or
            // GM.cookie.
            boolean cookieGranted = s.values("grant").contains("GM_cookie") || s.values("grant").contains("GM.cookie");
            cookieGroup.setVisibility(cookieGranted ? View.VISIBLE : View.GONE);
            // The listener is detached while the stored value is applied; otherwise setChecked
            // would save the policy again and start another refresh.
            cookieSwitch.setOnCheckedChangeListener(null);
            cookieSwitch.setChecked(ui.store.optedIn(ScriptStore.cookiePermission(entry.id)));
            cookieSwitch.setOnCheckedChangeListener(cookie);
            // This warning depends on the global "permission:cookieHttpOnly" opt-in, not on the
            // per-script switch.
            cookieWarning.setText(ui.store.optedIn("permission:cookieHttpOnly")
                    ? "允许读取和创建脚本匹配网站的 HttpOnly Cookie，后续调用生效。"
                    : "HttpOnly 权限总开关已关闭；请到模块设置 → 脚本设置中允许。");
            title.setText(s.name);
            ui.icons.bind(icon, s, entry.sourceUrl);
            // Refresh runs repeatedly, so dynamic containers are cleared before they are rebuilt;
            // without this, links would pile up.
            linkList.removeAllViews();
            ui.scriptLinks(linkList, entry);
            linkGroup.setVisibility(linkList.getChildCount() == 0 ? View.GONE : View.VISIBLE);
            String byline = String.join("、", s.values("author"));
            // Authors are joined with "、", so authors A and B show as "A、B". With no author values
            // the string is empty and the line is hidden.
            author.setText(byline); author.setVisibility(byline.isEmpty() ? View.GONE : View.VISIBLE);
            description.setText(s.description); description.setVisibility(description.length() == 0 ? View.GONE : View.VISIBLE);
            version.setText(ui.version(s)); size.setText(ScriptDetails.size(s));
            sites.setText(ScriptDetails.sites(s)); features.setText(ScriptDetails.features(s));
            // The count adds structured rules to legacy excluded sites. For example, 2 rules and 1
            // legacy site give "自定义排除规则 · 3".
            exclusionName.setText("自定义排除规则 · " + (ui.store.exclusions(entry.id).rules.size()
                    + ui.store.legacyExcludedSites(entry.id).size()));
            exclusionRules.removeAllViews();
            ui.exclusionRules(exclusionRules, entry.id,
                    rule -> ui.editExclusion(activity, entry.id, rule, exclusionSaved),
                    exclusionSaved);
            modified.setText("更新于 " + ui.updatedDate(entry.updatedAt));
            modified.setContentDescription("本地源码更新时间：" + ui.updatedDate(entry.updatedAt));

            setup.removeAllViews();
            String[][] urlRows = {
                {"updateURL", "检查更新地址"},
                {"downloadURL", "下载更新地址"}
            };
            // Each metadata key with several values shows one row, with the values on separate
            // lines. A key without values adds no row.
            for (String[] u : urlRows) {
                String values = String.join("\n", s.values(u[0]));
                if (values.isEmpty()) continue;
                TextView urlRow = detailRow(setup, u[1], null);
                // A data: URL is replaced with a short label instead of showing its whole
                // contents.
                urlRow.setText(values.startsWith("data:") ? "内嵌图片（data URL）" : values);
                urlRow.setTextIsSelectable(true);
                // setTextIsSelectable makes the text focusable, so focus is switched off again and
                // the text can still be selected by touch.
                urlRow.setFocusable(false);
                urlRow.setFocusableInTouchMode(false);
            }
            // The group is hidden when neither URL key produced a row.
            setup.setVisibility(setup.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        };
        // A weak reference lets the observer list hold the page without keeping it in memory.
        ui.updateObservers.add(new WeakReference<>(page));
        page.saveState = () -> page.args.putInt("scrollY", scroll.getScrollY());
        // Restoring is posted so that it runs after layout, when the content is tall enough to
        // scroll. A missing "scrollY" means 0, the top.
        scroll.post(() -> scroll.scrollTo(0, page.args.getInt("scrollY", 0)));
        page.refresh.run();
        scroll.requestFocus();
        // The frame passes horizontal insets, which become the content's left and right padding,
        // with a fixed 8dp top and 16dp bottom.
        root = NativeScriptUi.settingsFrame(c, scroll, (left, right) -> {
            content.setPadding(left, NativeUi.dp(c, 8), right, NativeUi.dp(c, 16));
        });
    }

    /**
     * Used by click handlers. It throws when the stored entry is gone, so callers either catch the
     * exception or let it propagate.
     */
    private ScriptStore.Entry detailEntry(ChromeSettingsPages.Page page) {
        ScriptStore.Entry entry = ui.store.find(page.args.getString("scriptId"));
        if (entry == null) throw new IllegalStateException("脚本已删除");
        return entry;
    }

    /**
     * Adds a titled key/value row and returns the empty value TextView so that refresh can fill it
     * in. When an action is given, the row becomes clickable and the action runs through
     * ui.attempt.
     */
    private TextView detailRow(LinearLayout parent, String key, Runnable action) {
        Context c = parent.getContext();
        // A 2dp full-width divider in the surface colour goes before every row except the first in
        // a group.
        if (parent.getChildCount() > 0) {
            View divider = new View(c);
            divider.setBackgroundColor(NativeUi.surface(c));
            parent.addView(divider, new LinearLayout.LayoutParams(-1, NativeUi.dp(c, 2)));
        }
        LinearLayout row = ui.column(c);
        row.setPadding(NativeUi.dp(c, 16), NativeUi.dp(c, 12), NativeUi.dp(c, 16), NativeUi.dp(c, 12));
        ui.text(row, key, 16);
        TextView value = ui.secondary(row, "");
        value.setTextSize(14);
        if (action != null) {
            NativeUi.selectable(row);
            row.setOnClickListener(v -> ui.attempt(c, action));
        }
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return value;
    }

}
