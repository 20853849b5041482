/*
 * Adds a user-script row and an ad-block row to Chrome's page-info panel by hooking the panel's
 * update method and building rows from the class of an existing native row. install resolves the
 * host methods and fields, registers an after-call hook that runs attach, and sets the active flag
 * that shouldShowAppMenu reads. attach finds the row container, builds a RowSummary for each row
 * from the current page's URL, and inserts or rebinds the tagged rows right after the last native
 * row. Tapping a row either opens a native subpage through a reflective proxy whose view comes
 * from buildSubpageView, or dismisses the panel and opens the standalone panel on a later post.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * Native Torvetia subpages for Chrome's page-info panel.
 */
final class ChromePageInfoHooks {
    /**
     * The tag marks rows this class created, so each update finds and rebinds them instead of
     * adding duplicates, and lastNativeRowIndex can skip them.
     */
    private static final String TAG_SCRIPTS = "torvetia_page_info_scripts";
    private static final String TAG_ADBLOCK = "torvetia_page_info_adblock";
    /**
     * Children are matched by exact class name, so a subclass of either class is not counted as a
     * native row.
     */
    private static final String ROW_CLASS =
            "org.chromium.components.page_info.PageInfoRowView";
    private static final String SECURITY_VIEW_CLASS =
            "org.chromium.components.page_info.ConnectionSecurityView";

    /**
     * Set to true only after the update hook is registered; volatile so a read on any thread sees
     * the latest write.
     */
    private static volatile boolean active;
    /**
     * The launch and removed methods are either both resolved or both null; launchSubpage needs
     * both and otherwise falls back.
     */
    private static volatile Method launchMethod;
    private static volatile Method removedMethod;

    private ChromePageInfoHooks() {
    }

    static boolean isActive() {
        return active;
    }

    /**
     * Keeps the app-menu entry when it is allowed, when the page-info hook is not active, or when
     * the page-info entry is disabled. For example, with the app-menu entry off, the hook active
     * and the page-info entry on, this returns false and the page-info rows are the only entry.
     */
    static boolean shouldShowAppMenu(NativeScriptUi ui) {
        return ui.store.allowed("ui:app_menu_entry")
                || !active
                || !ui.store.allowed("ui:page_info_entry");
    }

    static void install(final NativeScriptUi ui) {
        // State is reset first, so if a required lookup below throws, install exits with active
        // still false.
        active = false;
        launchMethod = null;
        removedMethod = null;
        // Required host lookups; an exception from any of them leaves install before a hook is
        // registered.
        for (String name : new String[]{
                "page_info_update",
                "page_info_dismiss"}) {
            ChromeHostResolver.require(name);
        }
        for (String name : new String[]{
                "page_info_view",
                "page_info_row",
                "page_info_contents",
                "page_info_row_icon",
                "page_info_row_title",
                "page_info_row_subtitle"}) {
            ChromeHostResolver.requireField(name);
        }
        // Optional subpage support: if either lookup throws, both are cleared and rows fall back
        // to dismissing the panel and opening the standalone panel.
        try {
            launchMethod = ChromeHostResolver.require(
                    "page_info_launch");
            removedMethod = ChromeHostResolver.require(
                    "page_info_subpage_removed");
        } catch (Throwable ignored) {
            launchMethod = null;
            removedMethod = null;
        }
        HookInstaller.method(ChromeHostResolver.require(
                "page_info_update"),
                new HookInstaller.Callback("page_info") {
                    @Override protected void afterCall(HookInstaller.Call call) {
                        // Skips calls that threw or have no receiver, because attach reads fields
                        // from the receiver.
                        if (call.hasThrowable() || call.thisObject == null) return;
                        try {
                            attach(call.thisObject, ui);
                        } catch (Throwable t) {
                            Log.w("Torvetia", "PAGE_INFO_ATTACH_FAILED: "
                                    + t.getClass().getSimpleName());
                        }
                    }
                });
        active = true;
        Log.i("Torvetia", "US_PAGE_INFO_HOOK_READY subpage="
                + (launchMethod != null));
    }

    /**
     * Runs after every page-info update and after a subpage closes, so it reuses the tagged rows
     * and adds a row only when it has no parent.
     */
    private static void attach(Object viewObj, NativeScriptUi ui) {
        Object pageInfoViewValue = ChromeHostResolver.get(
                "page_info_view", viewObj);
        if (!(pageInfoViewValue instanceof View)) return;
        View pageInfoView = (View) pageInfoViewValue;
        Object rowValue = ChromeHostResolver.get("page_info_row", pageInfoViewValue);
        if (!(rowValue instanceof View)) return;
        View sampleRow = (View) rowValue;
        ViewGroup container = resolveRowContainer(pageInfoView, sampleRow);
        if (container == null) return;
        View scriptsRow = container.findViewWithTag(TAG_SCRIPTS);
        View adblockRow = container.findViewWithTag(TAG_ADBLOCK);
        // Entry disabled: remove any rows added earlier.
        if (!ui.store.allowed("ui:page_info_entry")) {
            if (scriptsRow != null) container.removeView(scriptsRow);
            if (adblockRow != null) container.removeView(adblockRow);
            return;
        }

        Object contents = ChromeHostResolver.get(
                "page_info_contents", viewObj);
        Activity activity = resolveActivity(contents, sampleRow.getContext());
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // The URL defaults to empty and incognito to false when no tab matches the page-info
        // WebContents.
        String rawUrl = "";
        boolean incognito = false;
        Object activityTab = ui.activeTab(activity);
        if (activityTab != null) {
            Object activeWebContents = HostReflection.callMethod(
                    activityTab, "getWebContents");
            // Only use the active tab when it owns the page-info WebContents.
            if (contents == null || activeWebContents == contents) {
                rawUrl = ChromeHost.urlSpec(HostReflection.callMethod(
                        activityTab, "getUrl"));
                incognito = Boolean.TRUE.equals(HostReflection.callMethod(
                        activityTab, "isIncognito"));
            }
        }
        // Falls back to the WebContents' last committed URL when the tab gave none or belongs to
        // different contents; a failure leaves the URL empty.
        if (rawUrl.isEmpty() && contents != null) {
            try {
                rawUrl = ChromeHost.urlSpec(HostReflection.callMethod(
                        contents, "getLastCommittedUrl"));
            } catch (Throwable ignored) {
            }
        }
        // An empty site makes both summaries report that the page is unsupported.
        String site = UserScript.site(rawUrl);
        RowSummary scriptsSummary = computeScriptSummary(ui.store, rawUrl, site, incognito);
        RowSummary adblockSummary = computeAdblockSummary(ui.adblock, contents, rawUrl, site, incognito);

        Class<?> rowClass = sampleRow.getClass();
        Context context = NativeUi.settingsContext(activity);
        // Computed before any insertion; because lastNativeRowIndex skips own rows, rows already
        // attached don't move the target.
        int insertAt = insertPosition(container);
        View scripts = scriptsRow;
        if (scripts == null) {
            scripts = createNativeRow(rowClass, container, TAG_SCRIPTS);
        }
        bindNativeRow(scripts, context, "用户脚本", scriptsSummary, false,
                () -> openEntry(activity, viewObj, pageInfoView, ui, false));
        // insertAt is advanced so the ad-block row lands right after the scripts row; with native
        // rows at indices 0 to 2, scripts goes to 3 and ad-block to 4.
        if (scripts.getParent() == null) {
            container.addView(scripts, insertAt++);
        }

        View adblock = adblockRow;
        if (adblock == null) {
            adblock = createNativeRow(rowClass, container, TAG_ADBLOCK);
        }
        bindNativeRow(adblock, context, "广告拦截", adblockSummary, true,
                () -> openEntry(activity, viewObj, pageInfoView, ui, true));
        // The padding is adjusted before the row is added so it is laid out once with the final
        // value.
        trimBottomRowPadding(pageInfoView, adblock, context);
        if (adblock.getParent() == null) {
            container.addView(adblock, insertAt);
        }
    }

    /**
     * Looks up to six ancestors for a ScrollView with at least 12dp bottom padding; if one is
     * found, the ad-block row's first child gets 4dp bottom padding, otherwise 12dp. Padding is
     * set only when it differs, which avoids needless relayout.
     */
    private static void trimBottomRowPadding(View pageInfoView,
                                             View adblock,
                                             Context context) {
        boolean scrollContainer = false;
        ViewParent p = pageInfoView.getParent();
        for (int i = 0; i < 6 && p instanceof View; i++, p = ((View) p).getParent()) {
            View v = (View) p;
            if (v instanceof ScrollView
                    && v.getPaddingBottom() >= NativeUi.dp(context, 12)) {
                scrollContainer = true;
                break;
            }
        }
        if (!(adblock instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) adblock;
        if (group.getChildCount() <= 0) return;
        View text = group.getChildAt(0);
        int wanted = NativeUi.dp(context, scrollContainer ? 4 : 12);
        if (text.getPaddingBottom() != wanted) {
            text.setPaddingRelative(text.getPaddingStart(), text.getPaddingTop(),
                    text.getPaddingEnd(), wanted);
        }
    }

    /**
     * Uses the (Context, AttributeSet) constructor with a null attribute set, so the new row gets
     * the same child views as Chrome's own row class. The LinearLayout params assume the container
     * is a LinearLayout.
     */
    private static View createNativeRow(Class<?> rowClass,
                                        ViewGroup parent,
                                        String tag) {
        Object value = HostReflection.newInstance(rowClass,
                new Class[]{Context.class, AttributeSet.class},
                new Object[]{parent.getContext(), null});
        View view = (View) value;
        view.setTag(tag);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * The icon, title and subtitle views come from the row's resolved fields; if one is missing or
     * of another type, the exception leaves attach and is logged by the update hook.
     */
    private static void bindNativeRow(View row,
                                      Context context,
                                      String title,
                                      RowSummary summary,
                                      boolean adblock,
                                      Runnable action) {
        ImageView icon = (ImageView) ChromeHostResolver.get(
                "page_info_row_icon", row);
        TextView titleView = (TextView) ChromeHostResolver.get(
                "page_info_row_title", row);
        TextView subtitle = (TextView) ChromeHostResolver.get(
                "page_info_row_subtitle", row);
        row.setVisibility(View.VISIBLE);
        icon.setImageDrawable(ChromeUiIcon.menu(context, adblock));
        icon.setImageTintList(ColorStateList.valueOf(iconTint(context, summary.tone)));
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        String text = summary.subtitle();
        subtitle.setText(text);
        // An empty subtitle is hidden, so the row shows only its title.
        subtitle.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setPadding(0, NativeUi.dp(context, 4), 0, 0);
        row.setClickable(true);
        row.setFocusable(true);
        // The accessibility label joins the title and subtitle with a full-width comma, or uses
        // the title alone when the subtitle is empty.
        row.setContentDescription(text.isEmpty() ? title : title + "，" + text);
        row.setOnClickListener(v -> action.run());
    }

    /**
     * Starts at the sample row's parent and climbs up to four levels without reaching the
     * page-info view, keeping the highest group that still contains a native row. If only the
     * direct parent qualifies, that parent is returned.
     */
    private static ViewGroup resolveRowContainer(View pageInfoView, View row) {
        ViewParent parent = row.getParent();
        if (!(parent instanceof ViewGroup)) return null;
        ViewGroup direct = (ViewGroup) parent;
        ViewGroup ancestor = direct;
        ViewGroup visitor = direct;
        // Walk up a few levels to the outermost group that still holds native rows.
        for (int i = 0; i < 4 && visitor != null && visitor != pageInfoView; i++) {
            ViewParent next = visitor.getParent();
            if (!(next instanceof ViewGroup)) break;
            visitor = (ViewGroup) next;
            if (visitor == pageInfoView) break;
            if (hasNativePageInfoRow(visitor)) ancestor = visitor;
        }
        return ancestor;
    }

    /**
     * Returns the index of the last child whose class is a native row or the security view,
     * ignoring own rows, or -1 if there is none.
     */
    private static int lastNativeRowIndex(ViewGroup container) {
        int last = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (isOwnRow(child)) continue;
            String name = child.getClass().getName();
            if (ROW_CLASS.equals(name) || SECURITY_VIEW_CLASS.equals(name)) {
                last = i;
            }
        }
        return last;
    }

    private static boolean hasNativePageInfoRow(ViewGroup container) {
        return lastNativeRowIndex(container) >= 0;
    }

    /**
     * Inserts right after the last native row, or at the end when the container has none.
     */
    private static int insertPosition(ViewGroup container) {
        int index = lastNativeRowIndex(container);
        if (index >= 0) return index + 1;
        return container.getChildCount();
    }

    private static boolean isOwnRow(View row) {
        Object tag = row.getTag();
        return TAG_SCRIPTS.equals(tag) || TAG_ADBLOCK.equals(tag);
    }

    /**
     * Tries three sources in order: the host lookup from the WebContents, then unwrapping the
     * fallback context through at most 16 ContextWrapper layers, then the last resumed activity.
     * The unwrap stops early on a non-wrapper or a base context equal to itself.
     */
    private static Activity resolveActivity(Object contents, Context fallback) {
        if (contents != null) {
            try {
                Object activity = ChromeHostResolver.call(
                        "activity_from_contents", null, contents);
                if (activity instanceof Activity) return (Activity) activity;
            } catch (Throwable ignored) {
            }
        }
        Context context = fallback;
        for (int i = 0; i < 16 && context != null; i++) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) break;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return ChromeUiHooks.lastResumedActivity();
    }

    /**
     * Scripts are counted only when both the global and the per-site switch are on; otherwise
     * scriptSummary reports the switch that is off.
     */
    private static RowSummary computeScriptSummary(ScriptStore store,
                                                   String rawUrl,
                                                   String site,
                                                   boolean incognito) {
        if (incognito) return new RowSummary("", "无痕标签页不执行用户脚本", Tone.MUTED);
        if (site.isEmpty()) return new RowSummary("", "此页面不支持用户脚本", Tone.MUTED);
        boolean global = store.allowed("global");
        boolean siteOn = store.allowed("site:" + site);
        int matches = 0;
        if (global && siteOn) {
            for (ScriptStore.Entry s : store.all()) {
                if (store.runnable(s, rawUrl)) matches++;
            }
        }
        return scriptSummary(global, siteOn, matches);
    }

    /**
     * Order of precedence: global off, then site paused, then the match count. For example, (true,
     * true, 3) gives badge "匹配 3" with the ACCENT tone, and (true, true, 0) gives the muted "no
     * matching scripts" detail.
     */
    static RowSummary scriptSummary(boolean global, boolean site, int matches) {
        if (!global) return new RowSummary("已总关闭", "点此开启或管理脚本", Tone.WARNING);
        if (!site) return new RowSummary("站点已暂停", "点此恢复或管理脚本", Tone.WARNING);
        if (matches > 0) return new RowSummary("匹配 " + matches, "当前页面已启用", Tone.ACCENT);
        return new RowSummary("", "此站点无匹配脚本 · 管理脚本", Tone.MUTED);
    }

    private static RowSummary computeAdblockSummary(AdBlockService adblock,
                                                    Object contents,
                                                    String rawUrl,
                                                    String site,
                                                    boolean incognito) {
        if (incognito) return new RowSummary("", "无痕标签页不执行过滤", Tone.MUTED);
        if (site.isEmpty()) return new RowSummary("", "此页面不支持过滤", Tone.MUTED);
        boolean global = adblock.enabled();
        // Defaults to enabled when the per-site lookup throws.
        boolean siteEnabled = true;
        try {
            siteEnabled = adblock.siteEnabled(site);
        } catch (Exception ignored) {
        }
        String cached = adblock.tabStatus(contents, site);
        String blocked = adblock.tabBlocked(contents, rawUrl);
        return adblockSummary(global, siteEnabled, cached, blocked);
    }

    /**
     * blocked is parsed as a long, and null or non-numeric text counts as 0. For example, "12"
     * gives badge "已拦截 12" and "0" gives "已启用"; in both cases cached becomes the detail.
     */
    static RowSummary adblockSummary(boolean global,
                                     boolean site,
                                     String cached,
                                     String blocked) {
        if (!global) return new RowSummary("已关闭", "点此开启广告过滤", Tone.WARNING);
        if (!site) return new RowSummary("站点已放行", "点此恢复本站过滤", Tone.WARNING);
        long count = 0L;
        try {
            count = Long.parseLong(blocked);
        } catch (NumberFormatException ignored) {
        }
        if (count > 0L) return new RowSummary("已拦截 " + count, cached, Tone.SUCCESS);
        return new RowSummary("已启用", cached, Tone.SUCCESS);
    }

    /**
     * Prefers the native subpage; only when it cannot be launched is the panel dismissed and the
     * standalone panel opened.
     */
    private static void openEntry(Activity activity,
                                  Object viewObj,
                                  View pageInfoView,
                                  NativeScriptUi ui,
                                  boolean adblock) {
        if (launchSubpage(activity, viewObj, pageInfoView, ui, adblock)) return;
        dismissPageInfo(viewObj);
        // Posted so the panel opens after the dismissal; the activity is checked again because it
        // may finish in between.
        ui.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (adblock) ui.adblockPanel(activity);
            else ui.panel(activity);
        });
    }

    /**
     * Returns true only when the host launch call completed, which tells openEntry not to fall
     * back.
     */
    private static boolean launchSubpage(Activity activity,
                                         Object viewObj,
                                         View pageInfoView,
                                         NativeScriptUi ui,
                                         boolean adblock) {
        Method launch = launchMethod;
        Method removed = removedMethod;
        if (launch == null || removed == null) return false;
        // Proxy can only implement interfaces, so a class-typed first parameter disables the
        // subpage.
        Class<?> callbackType = launch.getParameterTypes()[0];
        if (!callbackType.isInterface()) return false;
        String label = adblock ? "广告拦截" : "用户脚本";
        // Single-element arrays hold the proxy's mutable state, because the lambda can capture
        // only effectively final locals.
        final View[] panelView = new View[]{null};
        final Runnable[] cleanup = new Runnable[]{null};
        final boolean[] displayed = new boolean[]{false};
        // Implements Chrome's subpage client interface by method shape.
        Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(),
                new Class<?>[]{callbackType},
                (proxy, method, args) -> {
                    // Object methods are answered directly: equals is identity, hashCode is the
                    // identity hash, and toString names the label.
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                return args != null && args.length == 1
                                        && proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "toString":
                                return "TorvetiaPageInfoSubpage(" + label + ")";
                            default:
                                return null;
                        }
                    }
                    // Host methods are matched by signature: any no-argument String method returns
                    // the label, and any no-argument View method returns the panel view.
                    if (method.getParameterCount() == 0
                            && method.getReturnType() == String.class) return label;
                    if (method.getParameterCount() == 0
                            && method.getReturnType() == View.class) {
                        // The panel is built once per display and cached until removal. displayed
                        // is set before building so the isShowing supplier is already true during
                        // construction, and start is posted to the root so it runs after the view
                        // has been returned.
                        if (panelView[0] == null) {
                            displayed[0] = true;
                            SubpageHolder built = buildSubpageView(activity, viewObj, ui, adblock,
                                    () -> displayed[0]
                                            && !activity.isFinishing()
                                            && !activity.isDestroyed());
                            panelView[0] = built.root();
                            cleanup[0] = built.session().cleanup();
                            built.root().post(built.session().start());
                        }
                        return panelView[0];
                    }
                    // On removal, the showing flag is cleared, the session cleanup runs once with
                    // its errors ignored, and the view is dropped. The rows are then rebound on a
                    // later post, but only if the page-info view is still attached.
                    if (method.equals(removed)) {
                        displayed[0] = false;
                        if (cleanup[0] != null) {
                            try {
                                cleanup[0].run();
                            } catch (Throwable ignored) {
                            }
                            cleanup[0] = null;
                        }
                        panelView[0] = null;
                        ui.post(() -> {
                            if (pageInfoView.isAttachedToWindow()) {
                                try {
                                    attach(viewObj, ui);
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                        return null;
                    }
                    // Any other method gets a zero, false or null default, so a primitive return
                    // type never receives null.
                    return defaultValue(method.getReturnType());
                });
        try {
            launch.invoke(viewObj, callback);
            return true;
        } catch (Throwable t) {
            displayed[0] = false;
            if (cleanup[0] != null) {
                try {
                    cleanup[0].run();
                } catch (Throwable ignored) {
                }
            }
            Log.w("Torvetia", "PAGE_INFO_SUBPAGE_FAILED: "
                    + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Null for object and void types, otherwise the zero value of the primitive, boxed.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        return null;
    }

    /**
     * Builds a padded vertical root that holds a hidden change banner and a form filled by either
     * the ad-block or the script panel builder. The PanelHost ties the panel to the page-info
     * lifecycle through the showing supplier and dismissPageInfo.
     */
    private static SubpageHolder buildSubpageView(Activity activity,
                                                  Object viewObj,
                                                  NativeScriptUi ui,
                                                  boolean adblock,
                                                  BooleanSupplier showing) {
        Context context = NativeUi.settingsContext(activity);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPaddingRelative(
                NativeUi.dp(context, 16),
                NativeUi.dp(context, 2),
                NativeUi.dp(context, 16),
                NativeUi.dp(context, 2));

        // Hidden banner shown when the panel reports a change.
        LinearLayout banner = new LinearLayout(context);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackground(NativeUi.shape(context, NativeUi.secondaryContainer(context), 16));
        banner.setPaddingRelative(NativeUi.dp(context, 14), NativeUi.dp(context, 8),
                NativeUi.dp(context, 8), NativeUi.dp(context, 8));
        banner.setVisibility(View.GONE);
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerParams.bottomMargin = NativeUi.dp(context, 10);
        TextView bannerText = new TextView(context);
        bannerText.setTextSize(12f);
        bannerText.setTextColor(NativeUi.onSecondaryContainer(context));
        bannerText.setMaxLines(2);
        bannerText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMarginEnd(NativeUi.dp(context, 8));
        banner.addView(bannerText, textParams);
        // The button shows only when notifyChanged passes an action; with a null action it is
        // hidden and its listener cleared.
        Button reload = ui.material.compactPrimaryButton(context);
        reload.setText("立即刷新");
        banner.addView(reload, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(banner, bannerParams);

        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        root.addView(form, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        NativeScriptUi.PanelHost host = new NativeScriptUi.PanelHost() {
            @Override public boolean isShowing() {
                return showing.getAsBoolean();
            }

            // Dismiss closes the whole page-info panel, not just the subpage.
            @Override public void dismiss() {
                dismissPageInfo(viewObj);
            }

            // Each change notice overwrites the banner text and makes the banner visible.
            @Override public void notifyChanged(String message, Runnable action) {
                bannerText.setText(message);
                if (action == null) {
                    reload.setVisibility(View.GONE);
                    reload.setOnClickListener(null);
                } else {
                    reload.setVisibility(View.VISIBLE);
                    reload.setOnClickListener(v -> action.run());
                }
                banner.setVisibility(View.VISIBLE);
            }

            @Override public boolean embedded() {
                return true;
            }
        };
        NativeScriptUi.PanelSession session = adblock
                ? AdBlockPanels.buildPanelContent(ui, activity, context, form, host)
                : ui.buildScriptPanelContent(activity, context, form, host);
        return new SubpageHolder(root, session);
    }

    /**
     * Errors from the host dismiss call are ignored, so openEntry still posts the standalone
     * panel.
     */
    private static void dismissPageInfo(Object viewObj) {
        try {
            ChromeHostResolver.call("page_info_dismiss", viewObj);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The switch covers all four tones; MUTED uses the theme's secondary text color.
     */
    private static int iconTint(Context context, Tone tone) {
        return switch (tone) {
            case ACCENT -> NativeUi.accent(context);
            case SUCCESS -> NativeUi.success(context);
            case WARNING -> NativeUi.warning(context);
            case MUTED -> NativeUi.color(context, android.R.attr.textColorSecondary);
        };
    }

    enum Tone { ACCENT, SUCCESS, WARNING, MUTED }

    /**
     * subtitle() joins badge and detail with " · ", or returns whichever one is non-empty; with an
     * empty badge and detail "x" it returns "x".
     */
    record RowSummary(String badge, String detail, Tone tone) {
        String subtitle() {
            if (badge.isEmpty()) return detail;
            if (detail.isEmpty()) return badge;
            return badge + " · " + detail;
        }
    }

    /**
     * Pairs the subpage root with its session, so the proxy can keep the session's cleanup and
     * post its start.
     */
    private record SubpageHolder(View root, NativeScriptUi.PanelSession session) {
    }
}
