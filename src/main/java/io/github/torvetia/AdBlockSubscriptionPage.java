/*
 * Builds and keeps current an Android settings page that lists ad-block filter subscriptions: one
 * collapsible group per entry of AdBlockPresets.PRESET_GROUPS, then a custom group, with an update
 * button and an enable toggle on each row. The constructor builds the header and a pull-to-refresh
 * list, then sets refresh as the page's refresh hook and, while the root view is attached, as a
 * status observer on ui.adblock. refresh compares two version counters from ui.adblock. A new
 * configVersion rebuilds every row from the config JSON, while a new subscriptionVersion alone
 * only rebinds the summary and the per-row status through the cardStates runnables. Toggles and
 * dialogs write changes through ui.adblock, and the page redraws when refresh next sees new
 * version numbers.
 */
package io.github.torvetia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static io.github.torvetia.NativeUi.dp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance backs one settings page. The constructor builds the view tree once, and later
 * redraws touch only list, summary, updateAll and the row runnables.
 */
final class AdBlockSubscriptionPage {
    private final NativeScriptUi ui;
    final ChromeSettingsPages.Page page;
    final LinearLayout list;
    final ScriptRefreshLayout pull;
    final TextView summary;
    final Button updateAll;
    final View root;
    /**
     * Holds one status-binding runnable per rendered row, filled by addPresetRow and addCustomRow
     * during a rebuild and cleared together with the rows, so no runnable ever writes into a row
     * that has been removed.
     */
    final List<Runnable> cardStates = new ArrayList<>();
    /**
     * Holds the titles of groups whose body is hidden. The set outlives list rebuilds, so a group
     * the user opened stays open after the config changes.
     */
    final Set<String> collapsedGroups = new HashSet<>();
    /**
     * Holds the subscriptionVersion last drawn. The toggle error handlers set it back to -1 so
     * that it differs from the reported version and the next refresh redraws.
     */
    long rendered = -1;
    /**
     * Holds the config version the current rows were built from. It is kept apart from rendered so
     * that status-only changes can skip the costly row rebuild.
     */
    long configVersion = -1;
    /**
     * The master switch, read from the config at each rebuild. bindSummary uses it to choose the
     * "switched off" summary.
     */
    boolean globalEnabled;
    /**
     * Counts the enabled sources at the last rebuild. Zero disables the update-all button and
     * makes a pull-to-refresh stop at once with a toast instead of starting an update.
     */
    int enabledCount;
    /**
     * Lists the enabled source URLs, used only by bindSummary to count how many enabled sources
     * carry a non-empty sourceNote.
     */
    final List<String> enabledUrls = new ArrayList<>();

    AdBlockSubscriptionPage(NativeScriptUi ui, ChromeSettingsPages.Page page) {
        this.ui = ui;
        this.page = page;
        // Every preset group and the custom group start collapsed. The custom group title must
        // match the string passed to groupContainer in refresh, or the lookup misses it.
        collapsedGroups.addAll(AdBlockPresets.PRESET_GROUPS);
        collapsedGroups.add("自定义订阅");
        LinearLayout outer = ui.pageLayout(page.activity);
        Context context = outer.getContext();
        NativeUi.focusPageOnAttach(outer);
        outer.setPadding(0, dp(context, 4), 0, 0);
        LinearLayout headerContainer = new LinearLayout(context);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        outer.addView(headerContainer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout header = ui.actions(headerContainer);
        header.setPadding(dp(context, 4), dp(context, 2), 0, dp(context, 2));
        // Width 0 with weight 1 gives the summary whatever width the icon buttons leave. Long text
        // is cut to one ellipsized line instead of pushing the buttons off screen.
        summary = ui.text(header, "", 14);
        summary.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        summary.setMaxLines(1);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        ((LinearLayout.LayoutParams) summary.getLayoutParams()).width = 0;
        ((LinearLayout.LayoutParams) summary.getLayoutParams()).weight = 1f;
        // A null subscription tells editAdblockSubscription to open in add mode.
        ui.iconAction(header, "+", "添加订阅", () -> editAdblockSubscription(page, null));
        // Passes null where rows pass a single URL. The label says this updates every enabled
        // subscription.
        updateAll = ui.iconAction(header, "更新", "更新全部已启用的订阅", () -> ui.adblock.updateSubscriptions(null));
        pull = new ScriptRefreshLayout(context, NativeUi.accent(context));
        pull.canRefresh = true;
        // The spinner starts when the user pulls. If a preparation is already running, the spinner
        // is stopped here, and refresh turns it back on through pull.refreshing(preparing). With
        // nothing enabled, the spinner is stopped and a toast explains why. Otherwise the update
        // is started, and the spinner stays until refresh sees preparing go false.
        pull.onRefresh = () -> {
            if (ui.adblock.preparing()) pull.refreshing(false);
            else if (enabledCount == 0) {
                pull.refreshing(false);
                ui.toast(page.activity, "请先启用至少一个订阅后再更新");
            } else ui.adblock.updateSubscriptions(null);
        };
        // Height 0 with weight 1 lets the scroll area fill all the height below the header.
        outer.addView(pull, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        pull.scroll.addView(list);
        // The callback receives start and end padding values. It applies them to both the header
        // and the list, so their edges line up. The list also gets extra bottom padding so the
        // last card clears the screen edge.
        root = NativeScriptUi.settingsFrame(context, outer, (start, end) -> {
            headerContainer.setPadding(start, 0, end, 0);
            list.setPadding(start, dp(context, 4), end, dp(context, 16));
        });
        // Lets the add, edit and delete handlers redraw through page.refresh.run().
        page.refresh = this::refresh;
        // Skips work while the page is inactive. Changes missed then are picked up by the refresh
        // that runs on attach or through page.refresh.
        Runnable observer = () -> {
            if (page.active) refresh();
        };
        // The observer is registered only while the root is in a window and removed on detach, so
        // ui.adblock does not keep calling into a detached page. Each attach also refreshes, to
        // catch changes made while the page was detached.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ui.adblock.observeStatus(observer);
                refresh();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                ui.adblock.removeStatusObserver(observer);
            }
        });
        // Draws the first state right away, before the view is attached.
        refresh();
    }

    /**
     * Works in two levels. For example, if subscriptionVersion moves from 7 to 8 while
     * configVersion stays at 3, the rows are kept and only rebound. If configVersion also moved,
     * the whole list is rebuilt first. The config check sits inside the subscription check, so a
     * redraw of either kind happens only when subscriptionVersion differs from rendered.
     */
    private void refresh() {
        long version = ui.adblock.subscriptionVersion();
        if (rendered != version) {
            if (configVersion != ui.adblock.configVersion()) {
                JSONObject config = ui.adblockConfig();
                JSONArray subscriptions = config.optJSONArray("subscriptions");
                globalEnabled = config.optBoolean("enabled");
                // enabledUrls and enabledCount are refreshed only during a rebuild, so between
                // rebuilds they reflect the last config read.
                enabledUrls.clear();
                enabledUrls.addAll(AdBlockLists.enabledSources(config));
                enabledCount = enabledUrls.size();
                // The views and cardStates are cleared together. cardStates is then refilled as
                // each row is added below.
                list.removeAllViews();
                cardStates.clear();
                // Splits subscriptions by URL. Preset URLs go into manual, keyed by URL, so a
                // later duplicate entry replaces an earlier one. All other entries stay in custom,
                // in config order.
                Map<String, JSONObject> manual = new LinkedHashMap<>();
                List<JSONObject> custom = new ArrayList<>();
                for (int index = 0; subscriptions != null && index < subscriptions.length(); ++index) {
                    JSONObject item = subscriptions.optJSONObject(index);
                    // Array slots that are not JSON objects are skipped. A missing "subscriptions"
                    // array leaves both collections empty.
                    if (item == null) continue;
                    String itemUrl = item.optString("url");
                    if (AdBlockPresets.isPreset(itemUrl)) manual.put(itemUrl, item);
                    else custom.add(item);
                }
                // Groups are drawn in PRESET_GROUPS order. A preset counts as selected only if it
                // has a saved entry with enabled true. For example, a group of 5 presets with 2
                // saved and enabled shows "已选 2/5". Presets with no saved entry get a null row
                // state and show as off.
                for (String group : AdBlockPresets.PRESET_GROUPS) {
                    List<AdBlockPresets.Preset> presets = AdBlockPresets.byGroup(group);
                    int selected = 0;
                    for (AdBlockPresets.Preset item : presets) {
                        JSONObject saved = manual.get(item.url());
                        if (saved != null && saved.optBoolean("enabled")) ++selected;
                    }
                    LinearLayout groupList = groupContainer(group, "已选 " + selected + "/" + presets.size());
                    for (AdBlockPresets.Preset item : presets)
                        addPresetRow(groupList, item, manual.get(item.url()));
                }
                // The custom group shows "0 项" and a hint row when empty. Otherwise it shows a
                // selected/total count the same way the preset groups do, with one row per entry.
                int selectedCustom = 0;
                for (JSONObject item : custom)
                    if (item.optBoolean("enabled")) ++selectedCustom;
                LinearLayout customList = groupContainer("自定义订阅", custom.isEmpty() ? "0 项" : "已选 " + selectedCustom + "/" + custom.size());
                if (custom.isEmpty()) {
                    addRowDivider(customList);
                    ui.secondary(customList, "点击右上角「+」添加自定义规则订阅网址")
                            .setPadding(dp(customList.getContext(), 16), dp(customList.getContext(), 14), dp(customList.getContext(), 16), dp(customList.getContext(), 14));
                } else for (JSONObject item : custom)
                    addCustomRow(customList, item, item.optString("title"), item.optString("url"));
                // Recorded only after the rows exist. If building throws, the next refresh tries
                // the rebuild again.
                configVersion = ui.adblock.configVersion();
            }
            // Stores the version read at the start of refresh, not a fresh read, so a bump that
            // happened during the rebuild still triggers another pass.
            rendered = version;
            // The update-all button is usable only when something is enabled and no preparation is
            // running. Otherwise it is dimmed to 45% alpha as well as disabled.
            boolean preparing = ui.adblock.preparing();
            pull.refreshing(preparing);
            updateAll.setEnabled(enabledCount > 0 && !preparing);
            updateAll.setAlpha(enabledCount > 0 && !preparing ? 1f : 0.45f);
            // The summary and every row's status are rebound on each subscriptionVersion change,
            // whether or not the rows were rebuilt.
            bindSummary(preparing);
            for (Runnable bind : cardStates) bind.run();
        }
    }

    /**
     * Branches are checked in order: a running preparation shows its label first, then the master
     * switch being off, then a known rule count, then the fallback. failed counts enabled sources
     * with a non-empty sourceNote. For example, count 12345 with one failed source gives "共 12,345
     * 条生效规则 · 1 个失败". A negative count means the rules are not yet loaded, so only the failure
     * count or a "not loaded" note is shown.
     */
    private void bindSummary(boolean preparing) {
        long count = ui.adblock.ruleCount();
        long cachedCount = ui.adblock.cachedRuleCount();
        int failed = 0;
        for (String url : enabledUrls) if (!ui.adblock.sourceNote(url).isEmpty()) ++failed;
        if (preparing) summary.setText(ui.adblock.preparingLabel());
        else if (!globalEnabled)
            summary.setText(
                    cachedCount > 0
                            ? String.format(Locale.US, "总开关未开启 · 已缓存 %,d 条", cachedCount)
                            : "总开关未开启");
        else if (count >= 0) {
            // Locale.US with %,d always groups digits with commas, whatever the device locale.
            String text = String.format(Locale.US, "共 %,d 条生效规则", count);
            summary.setText(failed > 0 ? text + " · " + failed + " 个失败" : text);
        } else summary.setText(failed > 0 ? failed + " 个订阅更新失败" : "规则尚未加载");
    }

    private LinearLayout groupContainer(String title, String meta) {
        // Collapsible group card; returns the body that holds the group's rows.
        Context context = list.getContext();
        // The card gets a 12dp gap below it to separate it from the next group.
        LinearLayout group = ui.detailGroup(list);
        ((LinearLayout.LayoutParams) group.getLayoutParams()).bottomMargin = dp(context, 12);
        // The initial open state comes from collapsedGroups, so a rebuild reopens exactly the
        // groups the user left open.
        boolean open = !collapsedGroups.contains(title);
        LinearLayout header = ui.actions(group);
        header.setPadding(dp(context, 16), dp(context, 8), dp(context, 14), dp(context, 8));
        header.setMinimumHeight(dp(context, 48));
        NativeUi.selectable(header);
        TextView headerTitle = ui.text(header, title, 14);
        headerTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        headerTitle.setTextColor(NativeUi.accent(context));
        // Marks the title as a heading for accessibility services, so users can jump between
        // groups.
        headerTitle.setAccessibilityHeading(true);
        ((LinearLayout.LayoutParams) headerTitle.getLayoutParams()).weight = 1f;
        ((LinearLayout.LayoutParams) headerTitle.getLayoutParams()).width = 0;
        // meta holds the selected/total text. Its text colour is also reused to tint the toggle
        // icon.
        TextView headerMeta = ui.secondary(header, meta);
        headerMeta.setTextSize(12);
        ((LinearLayout.LayoutParams) headerMeta.getLayoutParams()).setMarginEnd(dp(context, 6));
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        ImageView toggleIcon = new ImageView(context);
        // Rebuilds the chevron from the body's current visibility, so it must run after each
        // visibility change.
        Runnable refreshHeader =
                () -> {
                    ChromeUiIcon icon =
                            new ChromeUiIcon(context, body.getVisibility() == View.VISIBLE ? "收起" : "展开");
                    icon.setTintList(headerMeta.getTextColors());
                    toggleIcon.setImageDrawable(icon);
                };
        // Added after the title and meta, so the icon sits at the end of the header row.
        header.addView(toggleIcon, new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)));
        group.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        refreshHeader.run();
        // The spoken description joins the title, the meta and the action a tap would take. It is
        // recomputed after every toggle so it matches the new state.
        Runnable refreshDescription =
                () ->
                        header.setContentDescription(
                                title
                                        + "，"
                                        + meta
                                        + (body.getVisibility() == View.VISIBLE ? "，点击收起" : "，点击展开"));
        refreshDescription.run();
        // Flips the body's visibility and records the new state in collapsedGroups. Without the
        // record, the next rebuild would reset the group to its last stored state.
        header.setOnClickListener(
                clicked -> {
                    boolean nextOpen = body.getVisibility() != View.VISIBLE;
                    if (nextOpen) {
                        collapsedGroups.remove(title);
                    } else {
                        collapsedGroups.add(title);
                    }
                    body.setVisibility(nextOpen ? View.VISIBLE : View.GONE);
                    refreshHeader.run();
                    refreshDescription.run();
                });
        return body;
    }

    /**
     * Adds a 1dp line in the surface colour. It is added before every row, including the first,
     * which separates the first row from the group header.
     */
    private void addRowDivider(LinearLayout group) {
        Context context = group.getContext();
        View divider = new View(context);
        divider.setBackgroundColor(NativeUi.surface(context));
        group.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 1)));
    }

    /**
     * savedSubscription is null when the preset has no config entry. The toggle then starts
     * unchecked, and the details dialog treats the preset as not enabled.
     */
    private void addPresetRow(
            LinearLayout group, AdBlockPresets.Preset preset, JSONObject savedSubscription) {
        addRowDivider(group);
        Context context = group.getContext();
        LinearLayout row = ui.actions(group);
        row.setPadding(dp(context, 4), dp(context, 4), dp(context, 12), dp(context, 4));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(context, 12), dp(context, 8), dp(context, 8), dp(context, 8));
        content.setMinimumHeight(dp(context, 48));
        NativeUi.selectable(content);
        // Errors thrown while building the details dialog go through ui.attempt instead of
        // escaping the click handler.
        content.setOnClickListener(
                clicked ->
                        ui.attempt(
                                context,
                                () -> showPresetDetails(page, preset, savedSubscription)));
        // Width 0 with weight 1 lets the text column take the space left by the update button and
        // the toggle.
        row.addView(content, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        LinearLayout titleLine = new LinearLayout(context);
        titleLine.setOrientation(LinearLayout.HORIZONTAL);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(titleLine, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView name = ui.text(titleLine, preset.title(), 15);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        ((LinearLayout.LayoutParams) name.getLayoutParams()).width = 0;
        ((LinearLayout.LayoutParams) name.getLayoutParams()).weight = 1f;
        // Only trusted presets get the badge next to the title.
        if (preset.trusted()) {
            TextView badge = ui.text(titleLine, "官方信任", 11);
            badge.setTextColor(NativeUi.accent(context));
            badge.setPadding(
                    dp(context, 6),
                    dp(context, 2),
                    dp(context, 6),
                    dp(context, 2));
            // Keeps the accent's RGB and replaces its alpha with 0x1a (26 of 255, about 10%),
            // giving a faint tint of the accent behind the badge text.
            badge.setBackground(
                    NativeUi.shape(context, (NativeUi.accent(context) & 0x00ffffff) | 0x1a000000, 6));
            ((LinearLayout.LayoutParams) badge.getLayoutParams())
                    .setMarginStart(dp(context, 6));
        }
        TextView description = ui.secondary(content, preset.summary());
        description.setTextSize(13);
        description.setMaxLines(1);
        description.setEllipsize(TextUtils.TruncateAt.END);
        // Starts empty. bindRowMeta fills it when refresh runs the cardStates entry added at the
        // end of this method.
        TextView status = ui.secondary(content, "");
        status.setTextSize(12);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        // Updates this single preset by URL, unlike the header button, which passes null.
        Button preseetUpdate =
                ui.iconAction(
                        row,
                        "更新",
                        "更新 " + preset.title(),
                        () -> ui.adblock.updateSubscriptions(preset.url()));
        // Read from the saved config when the row is built and captured into the bind runnable
        // below. It does not follow later flips of the toggle until the next rebuild.
        boolean selected = savedSubscription != null && savedSubscription.optBoolean("enabled");
        CompoundButton toggle = ui.material.toggle(context);
        toggle.setChecked(selected);
        toggle.setContentDescription("启用订阅 " + preset.title());
        row.addView(toggle);
        // On failure, the listener is detached so the failed toggle cannot start another save.
        // Both version markers are then reset to -1. Resetting rendered alone would skip the
        // rebuild while configVersion is unchanged, leaving the toggle showing the unsaved state.
        // The rebuilt row shows the stored state, and the error is reported.
        toggle.setOnCheckedChangeListener(
                (buttonView, checked) -> {
                    try {
                        savePresetToggle(preset, checked);
                    } catch (Exception error) {
                        buttonView.setOnCheckedChangeListener(null);
                        rendered = -1;
                        configVersion = -1;
                        refresh();
                        ui.fileError(page.activity, "保存失败", error.getMessage());
                    }
                });
        // Captured before any bind changes the colour, so bindRowMeta can restore the normal
        // secondary colour after showing an error or accent state.
        int secondaryStatusColor = status.getCurrentTextColor();
        cardStates.add(() -> bindRowMeta(status, secondaryStatusColor, preseetUpdate, preset.url(), selected));
    }

    /**
     * title and url come from the subscription's "title" and "url" fields. An empty title falls
     * back to the shortened URL for both the label and the spoken descriptions.
     */
    private void addCustomRow(
            LinearLayout group, JSONObject subscription, String title, String url) {
        addRowDivider(group);
        Context context = group.getContext();
        LinearLayout row = ui.actions(group);
        row.setPadding(dp(context, 4), dp(context, 4), dp(context, 12), dp(context, 4));
        String displayTitle = title.isEmpty() ? conciseUrl(url) : title;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(context, 12), dp(context, 8), dp(context, 8), dp(context, 8));
        content.setMinimumHeight(dp(context, 48));
        NativeUi.selectable(content);
        // Opens the editor in edit mode for this exact config object.
        content.setOnClickListener(
                clicked -> ui.attempt(context, () -> editAdblockSubscription(page, subscription)));
        row.addView(content, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView titleView = ui.text(content, displayTitle, 15);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        TextView description = ui.secondary(content, conciseUrl(url));
        description.setTextSize(13);
        description.setMaxLines(1);
        description.setEllipsize(TextUtils.TruncateAt.END);
        TextView status = ui.secondary(content, "");
        status.setTextSize(12);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        Button customUpdate =
                ui.iconAction(
                        row,
                        "更新",
                        "更新 " + displayTitle,
                        () -> ui.adblock.updateSubscriptions(url));
        boolean enabled = subscription.optBoolean("enabled");
        CompoundButton toggle = ui.material.toggle(context);
        toggle.setChecked(enabled);
        toggle.setContentDescription("启用订阅 " + displayTitle);
        row.addView(toggle);
        // Sends the original object as the previous value and a copy with only "enabled" changed
        // as the new value. The round trip through toString makes a separate object, so the row's
        // own object is never modified. Failure handling matches the preset toggle above.
        toggle.setOnCheckedChangeListener(
                (buttonView, checked) -> {
                    try {
                        saveSubscription(
                                subscription, new JSONObject(subscription.toString()).put("enabled", checked));
                    } catch (Exception error) {
                        buttonView.setOnCheckedChangeListener(null);
                        rendered = -1;
                        configVersion = -1;
                        refresh();
                        ui.fileError(page.activity, "保存失败", error.getMessage());
                    }
                });
        // Captured before the first bind for the same reason as in addPresetRow.
        int secondaryStatusColor = status.getCurrentTextColor();
        cardStates.add(() -> bindRowMeta(status, secondaryStatusColor, customUpdate, url, enabled));
    }

    /**
     * Chooses one status line in priority order: downloading, then a stored error, then, for an
     * enabled source with a known count and a past check, the rule count and date. After that
     * comes the date alone, and last a never-downloaded note. For example, enabled, 4200 rules and
     * a past check gives "4,200 条规则 · 上次更新 <date>". A disabled source with a past check shows
     * "已下载（未启用）" instead of a count.
     */
    private void bindRowMeta(TextView meta, int secondaryColor, Button update, String url, boolean enabled) {
        Context context = meta.getContext();
        boolean preparing = ui.adblock.preparing();
        boolean updating = ui.adblock.updating(url);
        long lastCheck = ui.adblock.updatedAt(url);
        int cachedCount = ui.adblock.sourceRuleCount(url);
        String error = ui.adblock.sourceNote(url);
        if (updating) {
            meta.setTextColor(NativeUi.accent(context));
            meta.setText("正在下载更新…");
        } else if (!error.isEmpty()) {
            meta.setTextColor(NativeUi.error(context));
            meta.setText("更新失败：" + error);
        } else if (enabled && cachedCount >= 0 && lastCheck > 0) {
            meta.setTextColor(secondaryColor);
            meta.setText(
                    String.format(
                            Locale.US,
                            "%,d 条规则 · 上次更新 %s",
                            cachedCount,
                            ui.updatedDate(lastCheck)));
        } else if (lastCheck > 0) {
            meta.setTextColor(secondaryColor);
            meta.setText((enabled ? "已缓存" : "已下载（未启用）") + " · 上次更新 " + ui.updatedDate(lastCheck));
        } else {
            meta.setTextColor(secondaryColor);
            meta.setText(enabled ? "尚未下载（点右侧图标立即下载）" : "尚未下载");
        }
        // The update button is disabled while a preparation runs and dimmed to 35% alpha,
        // independent of the row's own state.
        update.setEnabled(!preparing);
        update.setAlpha(preparing ? 0.35f : 1f);
    }

    private static String conciseUrl(String raw) {
        Uri uri = Uri.parse(raw);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || host.isEmpty()) return raw;
        if (path == null || path.isEmpty() || "/".equals(path)) return host;
        return host + path;
    }

    /**
     * Adds a small label with its value below it. The margins space consecutive fields 10dp apart.
     */
    private void addModalField(LinearLayout parent, String name, String value) {
        Context context = parent.getContext();
        ui.secondary(parent, name).setTextSize(12);
        TextView text = ui.text(parent, value, 14);
        ((LinearLayout.LayoutParams) text.getLayoutParams()).topMargin = dp(context, 2);
        ((LinearLayout.LayoutParams) text.getLayoutParams()).bottomMargin = dp(context, 10);
    }

    /**
     * The dialog's values are read once when it opens and do not update while it is shown. A
     * download that finishes meanwhile is seen only on reopening.
     */
    private void showPresetDetails(
            ChromeSettingsPages.Page page,
            AdBlockPresets.Preset preset,
            JSONObject savedSubscription) {
        Activity activity = page.activity;
        // A one-element array lets the button lambdas below reach the dialog assigned on the next
        // line.
        Dialog[] dialog = {null};
        dialog[0] = ui.dialog(activity, preset.title(), false);
        Context context = dialog[0].getContext();
        LinearLayout root = NativeUi.dialogContainer(context);
        TextView title = NativeUi.dialogTitle(context, preset.title(), false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView meta = ui.secondary(root, preset.group() + " · " + (preset.trusted() ? "官方受信任" : "第三方规则"));
        meta.setTextSize(12);
        if (preset.trusted()) meta.setTextColor(NativeUi.accent(context));
        ((LinearLayout.LayoutParams)meta.getLayoutParams()).topMargin = dp(context, 4);
        ((LinearLayout.LayoutParams)meta.getLayoutParams()).bottomMargin = dp(context, 14);
        ScrollView scroll = NativeUi.boundedScroll(context, 0.52f);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Weight 1 lets the scrolling body shrink before the title and buttons do.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f));
        addModalField(body, "订阅说明", preset.summary());
        addModalField(body, "信任策略", preset.trusted() ? "允许 uBO 官方 scriptlet 等特权规则" : "仅启用常规过滤，不授予特权");
        boolean selected = savedSubscription != null && savedSubscription.optBoolean("enabled");
        int cachedCount = ui.adblock.sourceRuleCount(preset.url());
        long lastCheck = ui.adblock.updatedAt(preset.url());
        String error = ui.adblock.sourceNote(preset.url());
        // A rule count is shown only for an enabled preset with a non-negative count, matching the
        // row's own rule.
        addModalField(body, "规则数量", selected && cachedCount >= 0 ? String.format(Locale.US, "%,d 条已编译规则", cachedCount) : "尚未统计");
        // Uses the same priority as bindRowMeta, downloading, then error, then last update, then
        // never downloaded, but without the enabled-only count branch.
        addModalField(body, "更新状态", ui.adblock.updating(preset.url()) ? "正在下载更新…" : !error.isEmpty() ? "更新失败：" + error : lastCheck > 0 ? "上次更新 " + ui.updatedDate(lastCheck) : "尚未下载");
        LinearLayout link = ui.actions(body);
        link.setBackground(NativeUi.shape(context, NativeUi.surfaceHighest(context), 14));
        link.setPadding(dp(context,14), dp(context,10), dp(context,6), dp(context,10));
        ((LinearLayout.LayoutParams)link.getLayoutParams()).topMargin = dp(context,4);
        NativeUi.selectable(link, 14);
        // Shared by a tap on the whole link box and a tap on the copy label, so both copy the same
        // URL with the same confirmation.
        Runnable copyLink = () -> NativeUi.copyText(activity, link, "订阅链接", preset.url(), "已复制订阅链接");
        link.setOnClickListener(v -> ui.attempt(context, copyLink));
        LinearLayout linkText = new LinearLayout(context);
        linkText.setOrientation(LinearLayout.VERTICAL);
        link.addView(linkText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        ui.secondary(linkText, "订阅链接").setTextSize(12);
        TextView url = ui.text(linkText, preset.url(), 12);
        url.setMaxLines(4);
        url.setEllipsize(TextUtils.TruncateAt.END);
        ((LinearLayout.LayoutParams)url.getLayoutParams()).topMargin = dp(context,2);
        TextView copy = ui.text(link, "复制", 13);
        copy.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        copy.setTextColor(NativeUi.accent(context));
        copy.setSingleLine(true);
        copy.setGravity(Gravity.CENTER);
        copy.setMinHeight(dp(context, 48));
        copy.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        copy.setOnClickListener(v -> ui.attempt(context, copyLink));
        LinearLayout buttons = ui.actions(root);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        ((LinearLayout.LayoutParams)buttons.getLayoutParams()).topMargin = dp(context,18);
        Button update = ui.material.tonalButton(context);
        update.setText("立即更新");
        update.setSingleLine(true);
        update.setMaxLines(1);
        // Reflects the preparation state at the moment the dialog opens only.
        update.setEnabled(!ui.adblock.preparing());
        // Starts the update for this preset's URL and closes the dialog. The row shows progress
        // through the next refresh.
        update.setOnClickListener(v -> {
            ui.adblock.updateSubscriptions(preset.url());
            dialog[0].dismiss();
        });
        buttons.addView(update, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        Button close = ui.material.button(context, true);
        close.setText("关闭");
        close.setSingleLine(true);
        close.setMaxLines(1);
        close.setOnClickListener(v -> dialog[0].dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        closeParams.setMarginStart(dp(context,8));
        buttons.addView(close, closeParams);
        NativeUi.presentDialog(activity, dialog[0], root, 440);
    }

    /**
     * Exceptions propagate to the toggle listener, which restores the row and reports the error.
     */
    private void savePresetToggle(AdBlockPresets.Preset preset, boolean enabled) throws Exception {
        ui.adblock.togglePresetSubscription(preset, enabled);
    }

    /**
     * Passing null as updated is how the delete path in editAdblockSubscription removes an entry.
     * Exceptions reach the caller.
     */
    private void saveSubscription(JSONObject previous, JSONObject updated) throws Exception {
        ui.adblock.saveCustomSubscription(previous, updated);
    }

    /**
     * existing null means add mode. It changes the title, the hint, the default toggle state, the
     * allowed URLs and which buttons appear.
     */
    private void editAdblockSubscription(ChromeSettingsPages.Page page, JSONObject existing) {
        Activity activity = page.activity;
        boolean editing = existing != null;
        String title = editing ? "编辑订阅" : "添加订阅";
        Dialog[] dialog = {null};
        dialog[0] = ui.dialog(activity, title, false);
        // A tap outside does not dismiss the dialog. Only the buttons, or the save path, close it.
        dialog[0].setCanceledOnTouchOutside(false);
        Context context = dialog[0].getContext();
        LinearLayout root = NativeUi.dialogContainer(context);
        root.addView(NativeUi.dialogTitle(context, title, false), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView hint = NativeUi.dialogBody(context,
                editing ? "修改规则列表链接、显示名称或启用状态" : "添加兼容 uBlock Origin / AdGuard 语法的过滤规则列表",
                false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hintParams.topMargin = dp(context, 4);
        root.addView(hint, hintParams);
        ScrollView scroll = NativeUi.boundedScroll(context, 0.55f);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        scrollParams.topMargin = dp(context, 16);
        root.addView(scroll, scrollParams);
        // The paste callback needs the field, but the field does not exist until outlinedField
        // returns. The lambda reads urlRef[0], which is filled right after the call.
        NativeUi.OutlinedField[] urlRef = new NativeUi.OutlinedField[1];
        NativeUi.OutlinedField urlLayout = ui.material.outlinedField(context,
                "订阅链接（必填）",
                "https://easylist.to/easylist/easylist.txt",
                "仅支持 HTTPS / HTTP 规则直链",
                true,
                "粘贴",
                () -> NativeUi.pasteToField(activity, urlRef[0], false));
        urlRef[0] = urlLayout;
        EditText url = urlLayout.input;
        // A URI input type without suggestions keeps the keyboard from autocorrecting or learning
        // typed links.
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        url.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        if (editing) url.setText(existing.optString("url"));
        body.addView(urlLayout.root, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        NativeUi.OutlinedField nameLayout = ui.material.outlinedField(context,
                "订阅名称（选填）",
                "例如：自定义去广告规则",
                "留空时将自动使用链接地址作为名称",
                true,
                null,
                null);
        EditText name = nameLayout.input;
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        name.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        if (editing) name.setText(existing.optString("title"));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        nameParams.topMargin = dp(context, 14);
        body.addView(nameLayout.root, nameParams);
        LinearLayout toggleRow = new LinearLayout(context);
        toggleRow.setOrientation(LinearLayout.HORIZONTAL);
        toggleRow.setGravity(Gravity.CENTER_VERTICAL);
        toggleRow.setMinimumHeight(dp(context, 60));
        toggleRow.setPaddingRelative(dp(context, 16), dp(context, 10), dp(context, 12), dp(context, 10));
        toggleRow.setBackground(NativeUi.shape(context, NativeUi.surface(context), 16));
        toggleRow.setClipToOutline(true);
        NativeUi.selectable(toggleRow, 16);
        LinearLayout toggleText = new LinearLayout(context);
        toggleText.setOrientation(LinearLayout.VERTICAL);
        TextView toggleTitle = ui.text(toggleText, "启用此订阅", 15);
        toggleTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        toggleTitle.setPadding(0, 0, 0, 0);
        TextView toggleSub = ui.secondary(toggleText, editing ? "停用后保留链接但不再参与拦截" : "保存后自动下载并编译规则");
        toggleSub.setTextSize(12);
        toggleSub.setPadding(0, dp(context, 2), 0, 0);
        LinearLayout.LayoutParams toggleTextParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        toggleTextParams.setMarginEnd(dp(context, 12));
        toggleRow.addView(toggleText, toggleTextParams);
        CompoundButton enabled = ui.material.toggle(context);
        enabled.setContentDescription("启用此订阅");
        // New subscriptions default to enabled. Edits start from the saved flag.
        enabled.setChecked(!editing || existing.optBoolean("enabled"));
        toggleRow.addView(enabled, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // Tapping anywhere on the row flips the switch, not just the switch itself.
        toggleRow.setOnClickListener(v -> enabled.toggle());
        LinearLayout.LayoutParams toggleRowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        toggleRowParams.topMargin = dp(context, 16);
        body.addView(toggleRow, toggleRowParams);
        Runnable save = () -> {
            try {
                String rawUrl = url.getText().toString().trim();
                if (rawUrl.isEmpty()) throw new IllegalArgumentException("请输入订阅链接");
                String normalizedUrl = ScriptRemote.url(rawUrl);
                if (!editing && AdBlockPresets.isPreset(normalizedUrl))
                    throw new IllegalArgumentException("该链接已是内置预置订阅，请在上方预置分组中直接启用");
                JSONObject updated = new JSONObject()
                        .put("url", normalizedUrl)
                        .put("title", name.getText().toString().trim())
                        .put("enabled", enabled.isChecked());
                if (editing && existing.optBoolean("trusted") && normalizedUrl.toLowerCase(Locale.ROOT).startsWith("https://"))
                    updated.put("trusted", true);
                saveSubscription(existing, updated);
                ui.hideKeyboard(url);
                dialog[0].dismiss();
                page.refresh.run();
                NativeUi.snackbar(this.root, editing ? "已保存订阅修改" : "已添加订阅", null, null);
            } catch (Exception error) {
                urlLayout.setError(error.getMessage());
                url.requestFocus();
            }
        };
        // Next on the keyboard moves from the URL to the name field.
        url.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_NEXT) { name.requestFocus(); return true; }
            return false;
        });
        // Done on the name field saves, the same as the save button.
        name.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_DONE) { save.run(); return true; }
            return false;
        });
        LinearLayout actions = ui.actions(root);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        ((LinearLayout.LayoutParams) actions.getLayoutParams()).topMargin = dp(context, 20);
        // In edit mode, delete sits at the start and a weighted spacer pushes cancel and save to
        // the end. In add mode there is only cancel and add.
        if (editing) {
            String subName = existing.optString("title").isEmpty() ? existing.optString("url") : existing.optString("title");
            Button deleteButton = ui.material.compactDangerButton(context);
            deleteButton.setText("删除");
            deleteButton.setSingleLine(true);
            deleteButton.setMaxLines(1);
            // Deleting asks for confirmation first, then saves null in place of the existing
            // entry. On failure the error is shown in a dialog and the editor stays open.
            deleteButton.setOnClickListener(v -> ui.confirmDanger(activity, "删除订阅？", subName, "删除", "取消", () -> {
                try {
                    saveSubscription(existing, null);
                    ui.hideKeyboard(url);
                    dialog[0].dismiss();
                    page.refresh.run();
                    NativeUi.snackbar(this.root, "已删除订阅", null, null);
                } catch (Exception error) {
                    ui.fileError(activity, "删除失败", error.getMessage());
                }
        }));
            actions.addView(deleteButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            // A zero-width view with weight 1 absorbs the free space between delete and the other
            // buttons.
            actions.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
            Button cancelButton = ui.material.compactNeutralButton(context);
            cancelButton.setText("取消");
            cancelButton.setSingleLine(true);
            cancelButton.setMaxLines(1);
            // Hides the keyboard before dismissing, so it does not stay on screen over the
            // settings page.
            cancelButton.setOnClickListener(v -> { ui.hideKeyboard(url); dialog[0].dismiss(); });
            actions.addView(cancelButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            Button saveButton = ui.material.compactPrimaryButton(context);
            saveButton.setText("保存");
            saveButton.setSingleLine(true);
            saveButton.setMaxLines(1);
            saveButton.setOnClickListener(v -> {
                save.run();
            });
            LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            saveParams.setMarginStart(dp(context, 8));
            actions.addView(saveButton, saveParams);
        } else {
            // In add mode, a tonal cancel button and a filled add button share the same save path
            // as edit mode.
            Button cancelButton = ui.material.tonalButton(context);
            cancelButton.setText("取消");
            cancelButton.setSingleLine(true);
            cancelButton.setMaxLines(1);
            cancelButton.setOnClickListener(v -> { ui.hideKeyboard(url); dialog[0].dismiss(); });
            actions.addView(cancelButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            Button saveButton = ui.material.button(context, true);
            saveButton.setText("添加");
            saveButton.setSingleLine(true);
            saveButton.setMaxLines(1);
            saveButton.setOnClickListener(v -> {
                save.run();
            });
            LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            saveParams.setMarginStart(dp(context, 8));
            actions.addView(saveButton, saveParams);
        }
        NativeUi.presentDialog(activity, dialog[0], root, 440);
    }
}
