/*
 * Builds a settings page listing the blocked-request entries that AdBlockPageLog holds for one
 * page address, with a search box, a summary line and cards that expand on click. refresh() takes
 * a snapshot from the log and keeps its entries and total. It hands them to applyFilterInternal(),
 * which narrows them by the query into rows, rewrites the summary and restores the scroll
 * position. The Rows adapter reads rows directly, and Row.bind() lays out each card. While the
 * page is attached, log changes are merged through an AtomicBoolean flag and a 150 ms main-thread
 * post into one refresh. saveState writes the open entry id and the query into the page args, and
 * the constructor reads them back.
 */
package io.github.torvetia;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Log of requests blocked for the shown page. */
final class AdBlockPageLogPage extends LinearLayout {
    private final NativeUi material;
    private final AdBlockPageLog log;
    private final String pageAddress;
    private final ListView list;
    private final TextView summary;
    private final EditText search;
    private final Rows adapter = new Rows();
    final View root;
    /**
     * Receives an allow rule built from an entry's site; it is null when the three-argument
     * constructor is used, and then the allow button stays hidden.
     */
    private final Consumer<String> allowRule;
    /**
     * Unfiltered entries from the last snapshot; rows is the filtered list the adapter shows. Both
     * start empty so getCount() works before the first refresh.
     */
    private List<AdBlockPageLog.Entry> allRows = Collections.emptyList();
    /**
     * Total reported by the last snapshot. It can exceed allRows.size(), and the summary then
     * reports how many of them are shown.
     */
    private long loadedTotal;
    private List<AdBlockPageLog.Entry> rows = Collections.emptyList();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True while a redraw is pending, so a burst of log changes posts only one. redraw clears it
     * before refreshing, so a change that arrives during the refresh schedules another.
     */
    private final AtomicBoolean queued = new AtomicBoolean();
    private final Runnable redraw = () -> {
        queued.set(false);
        refresh();
    };
    private final Runnable changed = () -> {
        // Only the first change after a redraw posts one; later changes inside the 150 ms window
        // are absorbed into that same refresh.
        if (queued.compareAndSet(false, true)) main.postDelayed(redraw, 150);
    };
    private final DateFormat time = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    /**
     * Id of the single card shown open, with full text and actions, or 0 when none is open.
     * Clicking the open card again closes it.
     */
    private long expanded;

    AdBlockPageLogPage(final ChromeSettingsPages.Page page, final NativeUi material, final AdBlockPageLog log) {
        this(page, material, log, null);
    }

    AdBlockPageLogPage(final ChromeSettingsPages.Page page,
            final NativeUi material, final AdBlockPageLog log, final Consumer<String> allowRule) {
        super(NativeUi.settingsContext(page.activity));
        this.material = material;
        this.log = log;
        this.allowRule = allowRule;
        pageAddress = page.args.getString("url", "");
        final Context context = getContext();
        setOrientation(VERTICAL);
        setBackgroundColor(NativeUi.surface(context));
        NativeUi.focusPageOnAttach(this);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(VERTICAL);
        addView(header, new LayoutParams(-1, -2));
        search = material.inputNoAutofill(context);
        search.setHint("搜索网址、类型或命中规则");
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setMinHeight(dp(48));
        search.setPadding(dp(18), dp(10), dp(16), dp(10));
        search.setBackgroundTintList(null);
        search.setBackground(NativeUi.shape(context, NativeUi.groupSurface(context), 24));
        LayoutParams searchParams = new LayoutParams(-1, -2);
        searchParams.topMargin = dp(8);
        header.addView(search, searchParams);
        // Restored before the TextWatcher is added, so it triggers no filter pass of its own; the
        // refresh() at the end of the constructor applies it.
        search.setText(page.args.getString("query", ""));
        summary = label(14, false);
        summary.setPadding(0, dp(10), 0, dp(8));
        header.addView(summary, new LayoutParams(-1, -2));

        TextView empty = label(14, false);
        empty.setText("当前页面暂无拦截记录");
        empty.setGravity(Gravity.CENTER);
        addView(empty, new LayoutParams(-1, 0, 1));
        list = new ListView(context);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        addView(list, new LayoutParams(-1, 0, 1));
        // The empty view also shows when a search matches nothing, because the adapter then
        // reports zero rows.
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        // The frame reports start and end insets through this callback; applying them as padding
        // to both header and list keeps the search box aligned with the cards.
        root = NativeScriptUi.settingsFrame(context, this, (start, end) -> {
            header.setPadding(start, 0, end, 0);
            list.setPadding(start, 0, end, 0);
        });
        expanded = page.args.getLong("expanded");
        // With stable ids the id here is the entry id. notifyDataSetChanged rebinds the visible
        // rows so the old and the new card both change state.
        list.setOnItemClickListener((ignored, rowView, position, id) -> {
            expanded = expanded == id ? 0 : id;
            adapter.notifyDataSetChanged();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { applyFilter(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        page.refresh = this::refresh;
        page.saveState = () -> {
            page.args.putLong("expanded", expanded);
            page.args.putString("query", search.getText().toString());
        };
        // Fills the list before attachment; onAttachedToWindow refreshes again to catch entries
        // logged in between.
        refresh();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The log is observed only while attached, so this refresh picks up anything that changed
        // while the page was detached.
        if (log != null) log.observe(changed);
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        if (log != null) log.removeObserver(changed);
        // Drops any pending redraw and clears the flag. If the flag stayed true after detaching,
        // no later change would post a redraw once the page is attached again.
        main.removeCallbacks(redraw);
        queued.set(false);
        super.onDetachedFromWindow();
    }

    private void refresh() {
        // Remember the first visible row so the scroll position survives a reload.
        int position = list.getFirstVisiblePosition();
        // Pixel offset of the first visible child; it is negative when that child is partly
        // scrolled off.
        int top = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
        // Anchors only when scrolled away from the top. For example, position 3 with top -20
        // anchors rows[3] at offset -20. At the very top the anchor is 0, so a reload stays at the
        // top.
        long anchor = position < rows.size() && (position > 0 || top < 0)
                ? rows.get(position).id() : 0;
        // Without a log an empty snapshot stands in, so the summary shows zero and the empty view
        // appears.
        AdBlockPageLog.Snapshot snapshot = log == null
                ? new AdBlockPageLog.Snapshot("", 0, Collections.emptyList())
                : log.snapshot(pageAddress);
        allRows = snapshot.entries();
        loadedTotal = snapshot.total();
        applyFilterInternal(loadedTotal, anchor, top);
    }

    private void applyFilter() {
        // Typing always jumps back to the top. Total is the one from the last refresh().
        applyFilterInternal(loadedTotal, 0, 0);
    }

    private void applyFilterInternal(long total, long anchor, int top) {
        // Trimmed and lowercased with Locale.ROOT. Matching is a case-insensitive substring test
        // on the address, the details, the type label and the raw type.
        String query = search.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        if (query.isEmpty()) {
            rows = allRows;
        } else {
            List<AdBlockPageLog.Entry> filtered = new ArrayList<>();
            for (AdBlockPageLog.Entry entry : allRows) {
                if (entry.address().toLowerCase(java.util.Locale.ROOT).contains(query)
                        || entry.details().toLowerCase(java.util.Locale.ROOT).contains(query)
                        || typeLabel(entry.type()).toLowerCase(java.util.Locale.ROOT).contains(query)
                        || entry.type().toLowerCase(java.util.Locale.ROOT).contains(query)) {
                    filtered.add(entry);
                }
            }
            rows = filtered;
        }
        // Math.max keeps the count from falling below the entries actually held. For example,
        // total 250 with 100 entries held reports 250 and notes that 100 are shown; with a query,
        // the match count is appended instead.
        String text = "当前页面 · 已拦截 " + Math.max(total, allRows.size()) + " 次";
        if (!query.isEmpty()) text += " · 匹配 " + rows.size() + " 条";
        else if (total > allRows.size()) text += " · 显示最近 " + allRows.size() + " 条";
        summary.setText(text);
        adapter.notifyDataSetChanged();
        // Finds the anchored entry in the new rows. If it was filtered out or dropped, the list
        // falls back to the top.
        if (anchor != 0) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).id() == anchor) {
                    // An anchor that lands at index 0 uses offset 0, so the first row is not left
                    // partly hidden.
                    list.setSelectionFromTop(i, i == 0 ? 0 : top);
                    return;
                }
            }
        }
        list.setSelectionFromTop(0, 0);
    }

    private final class Rows extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public AdBlockPageLog.Entry getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return getItem(position).id(); }
        /**
         * Stable ids make the click listener receive entry ids, which the expanded state depends
         * on.
         */
        @Override public boolean hasStableIds() { return true; }

        @Override public View getView(int position, View convert, ViewGroup parent) {
            // Reuses a recycled view only if it is a Row.
            Row row = convert instanceof Row ? (Row) convert : new Row();
            // Index and count let bind() choose grouped corner shapes and padding for the first
            // and last cards.
            row.bind(getItem(position), position, rows.size());
            return row;
        }
    }

    private final class Row extends LinearLayout {
        final LinearLayout card;
        final TextView address;
        final TextView meta;
        final TextView details;
        final LinearLayout actionsRow;
        final Button copyUrlBtn;
        final Button copyRuleBtn;
        final Button allowHostBtn;
        /**
         * The entry last bound here. The button actions read it at click time because Row views
         * are recycled across entries.
         */
        AdBlockPageLog.Entry bound;

        Row() {
            super(AdBlockPageLogPage.this.getContext());
            setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            setOrientation(VERTICAL);
            card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setPadding(dp(16), dp(12), dp(16), dp(12));
            card.setClipToOutline(true);
            card.setFocusable(false);
            // The card mirrors the row's pressed and selected state, since the list selector is
            // transparent.
            card.setDuplicateParentStateEnabled(true);
            addView(card, new LayoutParams(-1, -2));
            address = label(15, true);
            address.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            address.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(address);
            meta = label(12, false);
            meta.setPadding(0, dp(4), 0, dp(8));
            card.addView(meta);
            details = label(14, true);
            details.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(details);

            actionsRow = new LinearLayout(getContext());
            actionsRow.setOrientation(HORIZONTAL);
            actionsRow.setGravity(Gravity.CENTER_VERTICAL);
            actionsRow.setPadding(0, dp(10), 0, 0);

            copyUrlBtn = smallAction(actionsRow, "复制网址", () -> {
                if (bound != null) copyText("网址", bound.address());
            });
            copyRuleBtn = smallAction(actionsRow, "复制规则", () -> {
                if (bound != null) copyText("规则", extractRule(bound));
            });
            allowHostBtn = smallAction(actionsRow, "放行域名", () -> {
                if (bound != null && allowRule != null) {
                    String site = UserScript.site(bound.address());
                    // Builds an Adblock-style exception rule for the whole site. For example, site
                    // example.com gives @@||example.com^.
                    if (!site.isEmpty()) allowRule.accept("@@||" + site + "^");
                }
            });
            card.addView(actionsRow, new LayoutParams(-1, -2));
        }

        void bind(AdBlockPageLog.Entry entry, int index, int count) {
            bound = entry;
            // The first card gets 2 dp on top and the last gets 16 dp below; every other card gets
            // 2 dp below.
            int topPad = index == 0 ? dp(2) : 0;
            int bottomPad = index == count - 1 ? dp(16) : dp(2);
            setPaddingRelative(0, topPad, 0, bottomPad);
            card.setBackground(NativeUi.groupedItemShape(
                    getContext(), NativeUi.groupSurface(getContext()), index, count));
            NativeUi.selectable(card, index == 0 || index == count - 1 ? 20 : 5);
            // Set again after NativeUi.selectable so the card stays non-focusable and row clicks
            // still reach the ListView.
            card.setFocusable(false);
            boolean open = expanded == entry.id();
            // Collapsed cards cap the address at 2 lines and the details at 6; the open card shows
            // them in full.
            address.setMaxLines(open ? Integer.MAX_VALUE : 2);
            address.setText(entry.address());
            meta.setText(typeLabel(entry.type())
                    + " · " + time.format(new Date(entry.time())));
            details.setMaxLines(open ? Integer.MAX_VALUE : 6);
            details.setText(entry.details());

            // Button visibility is only updated for the open card, since the whole actions row is
            // gone on the others.
            actionsRow.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open) {
                // The copy button is shown only when extractRule() finds a rule to copy.
                copyRuleBtn.setVisibility(extractRule(entry).isEmpty() ? View.GONE : View.VISIBLE);
                String entryHost = UserScript.site(entry.address());
                allowHostBtn.setVisibility(allowRule == null || entryHost.isEmpty()
                        ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Maps a request type to its display label; null or unknown types get a generic label. It is
     * also used by the search, so labels are searchable.
     */
    static String typeLabel(String type) {
        if (type == null) type = "";
        switch (type) {
            case "main_frame": return "主页面";
            case "sub_frame": return "子页面";
            case "script": return "脚本";
            case "image": return "图片";
            case "stylesheet": return "样式表";
            case "object": return "插件对象";
            case "xmlhttprequest": return "接口请求";
            case "websocket": return "WebSocket";
            case "font": return "字体";
            case "media": return "媒体";
            case "ping": return "上报请求";
            case "popunder": return "背后弹窗";
            case "popup": return "弹窗";
            default: return "网络请求";
        }
    }

    /**
     * Prefers the entry's own rule, then a labelled line in the details, then the whole trimmed
     * details. It returns empty only when there are no usable details, which is when the copy
     * button hides.
     */
    private static String extractRule(AdBlockPageLog.Entry entry) {
        if (entry == null) return "";
        if (entry.rule() != null && !entry.rule().isEmpty()) return entry.rule();
        String details = entry.details();
        if (details == null || details.isEmpty()) return "";
        // \R splits on any line-break sequence, including \r\n.
        for (String line : details.split("\\R")) {
            String t = line.trim();
            if (t.startsWith("命中规则　") || t.startsWith("命中规则：")) {
                // Drops the four-character label plus its separator. For example, "命中规则：||ads^"
                // yields "||ads^".
                return t.substring(5).trim();
            }
            if (t.startsWith("规则　") || t.startsWith("规则：")) {
                // Drops the two-character label plus its separator.
                return t.substring(3).trim();
            }
        }
        return details.trim();
    }

    private void copyText(String label, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // Without a clipboard service it returns silently, and no snackbar is shown.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, text));
        NativeUi.snackbar(this, "已复制" + label, null, null);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, 16 dp at density 2.75 gives 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(int size, boolean primary) {
        TextView view = new TextView(getContext());
        view.setTextSize(size);
        view.setTextColor(NativeUi.color(getContext(), primary
                ? android.R.attr.textColorPrimary : android.R.attr.textColorSecondary));
        return view;
    }

    private Button smallAction(LinearLayout container, String text, Runnable action) {
        Button button = material.compactOutlinedButton(getContext());
        button.setText(text);
        button.setTextSize(12);
        // Focusable children inside a ListView row stop row clicks from reaching the list, so the
        // buttons are kept non-focusable.
        button.setFocusable(false);
        button.setOnClickListener(v -> action.run());
        android.widget.LinearLayout.LayoutParams params =
                new android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(8));
        container.addView(button, params);
        return button;
    }
}
