/*
 * Builds a filterable viewer for ModuleLog entries inside a settings page, with a search box,
 * level and kind chips, a source picker, a recording switch, and export and clear actions. All
 * widget state flows through refresh. It reruns log.query when forced, when the log revision
 * changed or when the query text changed; otherwise it only updates counts, the switch and the
 * empty text. Log change notifications are merged into one redraw posted on the main looper while
 * the view is attached. Filter state round-trips through page.args: the constructor reads the keys
 * and page.saveState writes the same keys back. Rows adapts the shared rows and dayKeys to Row
 * views, which draw day-grouped cards and expand one entry at a time by its id.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Holds the filter and paging state that refresh reads. Every filter change resets pageLimit, and
 * usually the expanded id, before calling refresh, because the old page size and open entry
 * belonged to the previous filter.
 */
final class ModuleLogPage extends LinearLayout {
    /**
     * Chip indexes are also positions in chips and the stored "chip" argument; CHIP_REQUEST is the
     * upper bound used when clamping that argument.
     */
    private static final int CHIP_ALL = 0;
    private static final int CHIP_ERROR = 1;
    private static final int CHIP_WARN = 2;
    private static final int CHIP_OUTPUT = 3;
    private static final int CHIP_REQUEST = 4;
    /**
     * Rows per load; each load-more click adds this to pageLimit, giving 100, 200, 300 and so on.
     */
    private static final int PAGE_SIZE = 100;

    private final ChromeSettingsPages.Page page;
    private final Activity activity;
    private final NativeUi material;
    private final ModuleLog log;
    private final Runnable exportAction;
    private final Consumer<String> allowRuleAction;
    private final EditText search;
    private final Button[] chips = new Button[5];
    private final Button sourceChip;
    private final CompoundButton record;
    private final Button exportBtn;
    private final Button clear;
    private final TextView storage;
    private final TextView empty;
    private final ListView list;
    private final Button loadMoreBtn;
    /**
     * Posts the merged redraw onto the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SimpleDateFormat timeOnly = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat fullDay = new SimpleDateFormat("yyyy/M/d", Locale.getDefault());
    private final Rows adapter = new Rows();

    /**
     * Current page of entries, replaced as a whole in refresh and never changed in place; the
     * adapter and Row.bind read it directly.
     */
    private List<ModuleLog.Entry> rows = Collections.emptyList();
    /**
     * Parallel to rows, one day label per entry, always recomputed from the same list so the
     * lengths match.
     */
    private String[] dayKeys = new String[0];
    /**
     * True only while refresh pushes log.recording() into the switch, so the checked-change
     * listener does not write the value back to the log.
     */
    private boolean syncing;
    /**
     * True from a change notification until redraw runs, so a burst of notifications posts only
     * one redraw.
     */
    private boolean queued;
    private boolean hasMore;
    private ModuleLog.Source sourceFilter;
    private int chipFilter = CHIP_ALL;
    private int pageLimit = PAGE_SIZE;
    private String lastQuery = "";
    /**
     * Id of the single expanded entry; 0 means none, which matches positionOf treating 0 as no
     * entry.
     */
    private long expanded;
    /**
     * Log revision last rendered; -1 means nothing has been rendered yet.
     */
    private long revision = -1;

    /**
     * Wrapper returned by settingsFrame with this layout inside it; the host places this view
     * rather than the page itself.
     */
    final View root;

    ModuleLogPage(ChromeSettingsPages.Page page, NativeUi material,
            ModuleLog log, Runnable exportAction,
            Consumer<String> allowRuleAction) {
        super(NativeUi.settingsContext(page.activity));
        this.page = page;
        activity = page.activity;
        this.material = material;
        this.log = log;
        this.exportAction = exportAction;
        this.allowRuleAction = allowRuleAction;
        Context context = getContext();
        setOrientation(VERTICAL);
        setBackgroundColor(NativeUi.surface(context));
        NativeUi.focusPageOnAttach(this);

        LinearLayout filters = new LinearLayout(context);
        filters.setOrientation(VERTICAL);
        addView(filters, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        search = material.inputNoAutofill(context);
        search.setHint("搜索标题、网址、规则、脚本名或详情");
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setMinHeight(dp(48));
        search.setPadding(dp(18), dp(10), dp(16), dp(10));
        search.setBackgroundTintList(null);
        search.setBackground(NativeUi.shape(context, NativeUi.groupSurface(context), 24));
        LayoutParams searchLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        searchLp.topMargin = dp(8);
        filters.addView(search, searchLp);
        // The saved query is restored before the text watcher is attached, so this setText
        // triggers no refresh, and lastQuery matches it so the first non-forced refresh sees no
        // query change.
        search.setText(page.args.getString("query", ""));
        lastQuery = search.getText().toString();

        HorizontalScrollView chipScroll = new HorizontalScrollView(context);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LayoutParams chipScrollLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        chipScrollLp.topMargin = dp(4);
        filters.addView(chipScroll, chipScrollLp);
        LinearLayout chipRow = new LinearLayout(context);
        chipRow.setOrientation(HORIZONTAL);
        chipScroll.addView(chipRow, new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Clamps a stored chip index into range, e.g. 9 becomes 4 and -1 becomes 0.
        chipFilter = Math.max(0, Math.min(CHIP_REQUEST,
                page.args.getInt("chip", CHIP_ALL)));
        String[] chipLabels = new String[] {
                "全部", "错误", "警告", "脚本输出", "网络请求"
        };
        for (int i = 0; i < 5; i++) {
            Button chip = material.button(context, false);
            chip.setText(chipLabels[i]);
            int index = i;
            chip.setOnClickListener(ignored -> {
                // Tapping the selected chip does nothing. Otherwise paging and expansion reset, a
                // forced requery runs and the list jumps to the top.
                if (chipFilter == index) return;
                chipFilter = index;
                pageLimit = PAGE_SIZE;
                expanded = 0;
                refresh(true);
                scrollToTop();
            });
            LayoutParams chipLp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (i > 0) chipLp.setMarginStart(dp(6));
            chipRow.addView(chip, chipLp);
            chips[i] = chip;
        }

        // A "source" of 0 means all sources, and n means Source.values()[n-1], so 1 picks the
        // first constant. Values out of range fall back to null, which also means all sources.
        int sourceValue = page.args.getInt("source", 0);
        ModuleLog.Source[] sources = ModuleLog.Source.values();
        sourceFilter = sourceValue <= 0 || sourceValue > sources.length
                ? null : sources[sourceValue - 1];
        sourceChip = material.button(context, false);
        sourceChip.setContentDescription("按来源筛选日志");
        sourceChip.setOnClickListener(ignored -> showSourcePicker());
        LayoutParams sourceLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sourceLp.setMarginStart(dp(6));
        chipRow.addView(sourceChip, sourceLp);

        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(2), 0, 0, dp(2));
        filters.addView(toolbar, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout recordRow = new LinearLayout(context);
        recordRow.setOrientation(HORIZONTAL);
        recordRow.setGravity(Gravity.CENTER_VERTICAL);
        recordRow.setMinimumHeight(dp(48));
        TextView recordLabel = label(14, true);
        recordLabel.setText("录制网络请求");
        recordLabel.setSingleLine(true);
        recordLabel.setEllipsize(TextUtils.TruncateAt.END);
        recordRow.addView(recordLabel, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        record = material.toggle(context);
        record.setText("");
        record.setContentDescription("录制网络请求");
        record.setMinHeight(dp(48));
        record.setChecked(log.recording());
        LayoutParams recordLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        recordLp.setMarginStart(dp(10));
        recordRow.addView(record, recordLp);
        // Tapping anywhere on the row flips the switch, which then goes through the checked-change
        // listener set later.
        recordRow.setOnClickListener(ignored -> record.toggle());
        toolbar.addView(recordRow, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // A zero-width spacer with weight 1 pushes export and clear to the end of the toolbar.
        toolbar.addView(new View(context), new LayoutParams(0, 1, 1f));
        exportBtn = material.compactOutlinedButton(context);
        exportBtn.setText("导出");
        exportBtn.setContentDescription("导出 .log 诊断日志");
        exportBtn.setTooltipText("导出 .log 诊断日志");
        // Hidden when there is no export action; the click handler also checks for null.
        exportBtn.setVisibility(exportAction != null ? VISIBLE : GONE);
        exportBtn.setOnClickListener(ignored -> {
            if (exportAction != null) exportAction.run();
        });
        LayoutParams exportLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        exportLp.setMarginEnd(dp(4));
        toolbar.addView(exportBtn, exportLp);
        clear = material.iconButton(context);
        clear.setText("");
        clear.setContentDescription("清空日志");
        clear.setTooltipText("清空日志");
        NativeUi.centeredIcon(clear, "删除");
        toolbar.addView(clear, new LayoutParams(dp(48), dp(48)));

        storage = label(13, false);
        storage.setTextColor(NativeUi.warning(context));
        storage.setPadding(dp(2), dp(2), dp(2), dp(4));
        filters.addView(storage, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        empty = label(14, false);
        empty.setGravity(Gravity.CENTER);
        // The empty view and the list both use zero height with weight 1. setEmptyView shows only
        // one of them at a time, so the visible one fills the remaining space.
        addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        list = new ListView(context);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        FrameLayout footer = new FrameLayout(context);
        footer.setPadding(0, dp(8), 0, dp(16));
        loadMoreBtn = material.outlinedButton(context);
        loadMoreBtn.setText("加载更多日志");
        // Grows the limit by one page and forces a requery. Forced refreshes skip the anchor-based
        // scroll restore.
        loadMoreBtn.setOnClickListener(ignored -> {
            pageLimit += PAGE_SIZE;
            refresh(true);
        });
        footer.addView(loadMoreBtn, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The footer is not selectable, and the item click handler ignores positions at or beyond
        // rows.size(), so tapping the footer never toggles an entry.
        list.addFooterView(footer, null, false);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        // settingsFrame reports start and end insets, and they are applied as padding to both the
        // filters and the list so the two stay aligned.
        root = NativeScriptUi.settingsFrame(context, this, (start, end) -> {
            filters.setPadding(start, 0, end, 0);
            list.setPadding(start, 0, end, 0);
        });
        // Restored after the list exists; the entry with this id binds as expanded once it appears
        // in rows.
        expanded = page.args.getLong("expanded", 0);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
                // Every text change resets paging to one page and forces a requery.
                pageLimit = PAGE_SIZE;
                refresh(true);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        record.setOnCheckedChangeListener((ignored, checked) -> {
            // Writes to the log only for user changes, not while refresh is syncing the switch.
            if (!syncing) log.recording(checked);
        });
        clear.setOnClickListener(ignored -> confirmClear());
        // The id comes from getItemId, which is the entry id. Tapping the open entry collapses it
        // to 0, tapping another switches to it, and only a rebind is needed, not a requery.
        list.setOnItemClickListener((parent, ignored, position, id) -> {
            if (position < 0 || position >= rows.size()) return;
            expanded = expanded == id ? 0 : id;
            adapter.notifyDataSetChanged();
        });
        page.refresh = () -> refresh(true);
        // Writes the same keys the constructor reads. The source is stored as ordinal + 1 so 0 can
        // mean no filter.
        page.saveState = () -> {
            page.args.putInt("source", sourceFilter == null ? 0
                    : sourceFilter.ordinal() + 1);
            page.args.putInt("chip", chipFilter);
            page.args.putString("query", search.getText().toString());
            page.args.putLong("expanded", expanded);
        };
        // Initial forced fill, so the page shows entries before it is attached.
        refresh(true);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for log changes. The non-forced refresh picks up anything that changed while
        // detached, but requeries only if the revision or the query differs.
        log.observe(changed);
        refresh(false);
    }

    @Override protected void onDetachedFromWindow() {
        log.removeObserver(changed);
        // Drops a pending redraw and clears queued. Without the reset, queued would stay true and
        // every notification after reattaching would be ignored.
        main.removeCallbacks(redraw);
        queued = false;
        super.onDetachedFromWindow();
    }

    /**
     * Clears queued before refreshing, so a change that arrives during the refresh schedules a
     * fresh pass.
     */
    private final Runnable redraw = () -> {
        queued = false;
        refresh(false);
    };

    /**
     * Merges notifications: five changes before the main thread runs produce one redraw.
     */
    private final Runnable changed = () -> {
        if (queued) return;
        queued = true;
        main.post(redraw);
    };

    /**
     * Lists "all sources" at index 0 and then each Source, which is why the loop runs up to
     * sources.length inclusive.
     */
    private void showSourcePicker() {
        Dialog dialog = page.dialog("按来源筛选");
        Context context = dialog.getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, dp(22), 0, dp(16));
        column.setBackground(NativeUi.dialogBackground(context));
        column.setElevation(dp(6));
        TextView title = NativeUi.dialogTitle(context, "按来源筛选", false);
        title.setPaddingRelative(dp(24), 0, dp(24), dp(12));
        column.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ModuleLog.Source[] sources = ModuleLog.Source.values();
        for (int i = 0; i <= sources.length; i++) {
            ModuleLog.Source source = i == 0 ? null : sources[i - 1];
            // Compared by reference; when no filter is set, null == null marks the "all sources"
            // row as selected.
            boolean selectedSource = source == sourceFilter;
            TextView item = label(15, true);
            item.setText((selectedSource ? "✓  " : "     ")
                    + (source == null ? "全部来源" : source.label));
            if (selectedSource) {
                item.setTextColor(NativeUi.accent(context));
                item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setMinHeight(dp(52));
            item.setPaddingRelative(dp(24), dp(10), dp(24), dp(10));
            NativeUi.selectable(item, 0);
            ModuleLog.Source selected = source;
            item.setOnClickListener(ignored -> {
                dialog.dismiss();
                // The dialog closes first; picking the current source changes nothing.
                if (sourceFilter == selected) return;
                sourceFilter = selected;
                pageLimit = PAGE_SIZE;
                expanded = 0;
                refresh(true);
                scrollToTop();
            });
            column.addView(item, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPaddingRelative(dp(20), dp(12), dp(20), 0);
        Button cancel = material.tonalButton(context);
        cancel.setText("取消");
        cancel.setOnClickListener(ignored -> dialog.dismiss());
        buttons.addView(cancel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        column.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        NativeUi.presentDialog(activity, dialog, column, 360);
    }

    /**
     * Syncs the switch, storage warning and chip counts on every call, then rebuilds rows only
     * when forced or when the revision or query changed, and finally updates the button states and
     * empty text.
     */
    private void refresh(boolean force) {
        // The finally block clears syncing even if setChecked throws, so later user toggles still
        // reach the log.
        syncing = true;
        try { record.setChecked(log.recording()); }
        finally { syncing = false; }
        String problem = log.storageProblem();
        storage.setText(problem);
        storage.setVisibility(problem.isEmpty() ? GONE : VISIBLE);
        // Counts are requested with only the source filter, not the chip or the query.
        updateChips(log.counts(sourceFilter));
        String query = search.getText().toString();
        long revision = log.revision();
        // The field revision and the local revision differ here: the field is the last rendered
        // value and the local is the log's current one.
        if (force || this.revision != revision
                || !query.equals(lastQuery)) {
            // Captures the first visible row and the pixel offset of its top. An anchor is kept
            // only when the list is scrolled away from the very top (position > 0, or the first
            // row partly above, offset < 0). At the top the anchor is 0, so new entries show at
            // the top.
            int previous = list.getFirstVisiblePosition();
            int offset = list.getChildCount() == 0
                    ? 0 : list.getChildAt(0).getTop();
            long anchor = previous >= 0 && previous < rows.size()
                    && (previous > 0 || offset < 0)
                    ? rows.get(previous).id() : 0;
            // Each chip maps to at most one of level or kind: error and warning set a level,
            // output and request set a kind, and "all" leaves both null.
            ModuleLog.Level chipLevel =
                    chipFilter == CHIP_ERROR ? ModuleLog.Level.ERROR
                    : chipFilter == CHIP_WARN ? ModuleLog.Level.WARN : null;
            ModuleLog.Kind chipKind = chipFilter == CHIP_OUTPUT
                    ? ModuleLog.Kind.OUTPUT
                    : chipFilter == CHIP_REQUEST
                    ? ModuleLog.Kind.REQUEST : null;
            // Asks for one row more than the limit. With pageLimit 100, 101 rows back means more
            // exist and the list is cut to 100, while exactly 100 back hides the load-more button.
            List<ModuleLog.Entry> next = log.query(sourceFilter, chipLevel,
                    chipKind, query, 0, pageLimit + 1);
            hasMore = next.size() > pageLimit;
            if (hasMore) next = next.subList(0, pageLimit);
            rows = next;
            // Computed from the trimmed list so dayKeys and rows have the same length, which
            // Row.bind relies on when it looks at neighbours.
            dayKeys = computeDayKeys(rows);
            this.revision = revision;
            lastQuery = query;
            loadMoreBtn.setVisibility(hasMore ? VISIBLE : GONE);
            adapter.notifyDataSetChanged();
            // A non-forced refresh puts the anchor entry back at its old offset. If the anchor is
            // gone, positionOf gives -1 and the position becomes 0. Forced refreshes skip this,
            // and filter changes call scrollToTop themselves.
            if (!force && anchor != 0) {
                list.setSelectionFromTop(Math.max(0, positionOf(anchor)), offset);
            } else if (!force && !rows.isEmpty()) {
                list.setSelectionFromTop(0, 0);
            }
        }
        // Based on the whole log, not the filtered rows, so clear and export stay enabled while a
        // filter hides everything.
        clear.setEnabled(!log.isEmpty());
        exportBtn.setEnabled(!log.isEmpty());
        // The text is set only when rows is empty. A blank trimmed query gives the no-logs
        // message, naming the source if one is filtered; otherwise it says nothing matched.
        if (rows.isEmpty()) empty.setText(query.trim().isEmpty()
                ? (sourceFilter == null ? "暂无模块日志" : "暂无" + sourceFilter.label + "日志")
                : "没有匹配的日志");
    }

    /**
     * Formats today and yesterday once per call from the current clock; Calendar.add handles month
     * and year rollover. Entries with time <= 0 go in the "earlier" bucket. Other entries get
     * today, yesterday or their own year/month/day string, so entries on the same day share a key.
     */
    private String[] computeDayKeys(List<ModuleLog.Entry> entries) {
        String[] keys = new String[entries.size()];
        Calendar calendar = Calendar.getInstance();
        String today = fullDay.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = fullDay.format(calendar.getTime());
        for (int i = 0; i < entries.size(); i++) {
            long time = entries.get(i).time();
            if (time <= 0) { keys[i] = "较早"; continue; }
            String day = fullDay.format(new Date(time));
            keys[i] = today.equals(day) ? "今天"
                    : yesterday.equals(day) ? "昨天" : day;
        }
        return keys;
    }

    /**
     * "All" always shows its total, even 0, while the other chips append a count only when it is
     * above zero.
     */
    private void updateChips(ModuleLog.Counts counts) {
        String[] labels = new String[] {
                "全部 " + counts.total(),
                "错误" + (counts.errors() > 0 ? " " + counts.errors() : ""),
                "警告" + (counts.warnings() > 0 ? " " + counts.warnings() : ""),
                "脚本输出" + (counts.outputs() > 0 ? " " + counts.outputs() : ""),
                "网络请求" + (counts.requests() > 0 ? " " + counts.requests() : "")
        };
        for (int i = 0; i < chips.length; i++) {
            NativeUi.styleFilterChip(chips[i], i == chipFilter, labels[i]);
        }
        boolean filtered = sourceFilter != null;
        String sourceText = filtered
                ? "来源: " + sourceFilter.label + " ▾" : "来源 ▾";
        // The source chip is highlighted only while a source filter is active.
        NativeUi.styleFilterChip(sourceChip, filtered, sourceText);
        if (filtered) sourceChip.setText(sourceText);
    }

    private void scrollToTop() {
        if (list != null) list.setSelection(0);
    }

    /**
     * Linear scan over the current page; id 0 never matches and returns -1.
     */
    private int positionOf(long id) {
        if (id == 0) return -1;
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).id() == id) return i;
        return -1;
    }

    /**
     * Converts dp to pixels with rounding, e.g. density 2.0 gives dp(48) = 96, and density 2.75
     * gives dp(3) = round(8.25) = 8.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(int sp, boolean primary) {
        TextView text = new TextView(getContext());
        text.setTextSize(sp);
        text.setTextColor(NativeUi.color(getContext(),
                primary ? android.R.attr.textColorPrimary
                        : android.R.attr.textColorSecondary));
        return text;
    }

    /**
     * The label appears both as the clipboard label and in the "copied" confirmation text.
     */
    private void copyText(String label, String value) {
        NativeUi.copyText(getContext(), this, label, value, "已复制" + label);
    }

    /**
     * Returns at once when there is nothing to clear. The requests-only option appears only when
     * the log has request entries.
     */
    private void confirmClear() {
        if (log.isEmpty()) return;
        Dialog dialog = page.dialog("清空日志");
        Context context = dialog.getContext();
        LinearLayout column = NativeUi.dialogContainer(context);
        column.addView(NativeUi.dialogHeroIcon(context, "删除",
                NativeUi.errorContainer(context), NativeUi.onErrorContainer(context)));
        column.addView(NativeUi.dialogTitle(context, "清空日志", true),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView body = NativeUi.dialogBody(context,
                "可仅清空网络请求记录以保留错误与脚本输出，或清空全部日志。", true);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(12);
        column.addView(body, bodyLp);
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = dp(22);
        Button cancel = material.tonalButton(context);
        cancel.setText("取消");
        cancel.setOnClickListener(ignored -> dialog.dismiss());
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cancelLp.setMarginEnd(dp(8));
        actions.addView(cancel, cancelLp);
        if (log.hasRequests()) {
            Button clearRequests = material.outlinedButton(context);
            clearRequests.setText("仅清空请求");
            clearRequests.setOnClickListener(ignored -> {
                dialog.dismiss();
                // The expanded id is reset because its entry may have been removed, and a forced
                // refresh requeries at once instead of waiting for the change notification.
                log.clearRequests();
                expanded = 0;
                refresh(true);
                NativeUi.snackbar(this, "已清空网络请求记录", null, null);
            });
            LinearLayout.LayoutParams requestsLp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            requestsLp.setMarginEnd(dp(8));
            actions.addView(clearRequests, requestsLp);
        }
        Button clearAll = material.dangerButton(context);
        clearAll.setText("清空全部");
        clearAll.setOnClickListener(ignored -> {
            dialog.dismiss();
            log.clear();
            expanded = 0;
            refresh(true);
            NativeUi.snackbar(this, "已清空全部日志", null, null);
        });
        actions.addView(clearAll, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        column.addView(actions, actionsLp);
        NativeUi.presentDialog(activity, dialog, column, 420);
    }

    /**
     * Checks level before kind, so an ERROR entry of kind OUTPUT gets the error color. A request
     * gets the success color only when its status exactly equals the blocked-status text.
     */
    private int levelColor(ModuleLog.Entry entry) {
        Context context = getContext();
        if (entry.level() == ModuleLog.Level.ERROR) return NativeUi.error(context);
        if (entry.level() == ModuleLog.Level.WARN) return NativeUi.warning(context);
        if (entry.kind() == ModuleLog.Kind.OUTPUT) return NativeUi.accent(context);
        if (entry.kind() == ModuleLog.Kind.REQUEST && "已拦截".equals(entry.status()))
            return NativeUi.success(context);
        return NativeUi.color(context, android.R.attr.textColorSecondary);
    }

    /**
     * Uses the same four conditions as levelColor, so the stripe appears exactly when the color is
     * something other than the secondary-text fallback.
     */
    private boolean showAccentStripe(ModuleLog.Entry entry) {
        return entry.level() == ModuleLog.Level.ERROR
                || entry.level() == ModuleLog.Level.WARN
                || entry.kind() == ModuleLog.Kind.OUTPUT
                || (entry.kind() == ModuleLog.Kind.REQUEST && "已拦截".equals(entry.status()));
    }

    /**
     * Buttons are made non-focusable so the ListView row keeps receiving item clicks; each is
     * added with an 8dp end margin.
     */
    private Button smallAction(LinearLayout row, String text, Runnable action) {
        Button button = material.compactOutlinedButton(getContext());
        button.setText(text);
        button.setTextSize(12);
        button.setFocusable(false);
        button.setOnClickListener(ignored -> action.run());
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(dp(8));
        row.addView(button, lp);
        return button;
    }

    /**
     * Reads the rows field directly, so refresh only has to replace rows and notify. Stable ids
     * are entry ids, which the click handler and expanded rely on.
     */
    private final class Rows extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public ModuleLog.Entry getItem(int position) {
            return rows.get(position);
        }
        @Override public long getItemId(int position) { return getItem(position).id(); }
        @Override public boolean hasStableIds() { return true; }
        @Override public View getView(int position, View recycled, ViewGroup parent) {
            // A recycled view is reused only if it is a Row; the footer is never handed back as
            // one.
            Row row = recycled instanceof Row ? (Row) recycled : new Row();
            row.bind(position, getItem(position));
            return row;
        }
    }

    /**
     * 单条日志的列表项：顶部是日期分组头，其下是卡片，
     * 展开后可看到完整详情并提供复制详情、复制网址与放行域名等快捷操作。
     */
    private final class Row extends LinearLayout {
        final TextView dayHeader;
        final FrameLayout card;
        final View stripe;
        final TextView host = label(15, true);
        final TextView badge = label(11, true);
        final TextView meta = label(12, false);
        final TextView detail = label(12, true);
        final LinearLayout actionsRow;
        final Button copyDetailBtn;
        final Button copyUrlBtn;
        final Button allowBtn;
        /**
         * The entry from the latest bind. Action buttons read it when clicked, so a recycled row
         * always acts on the entry it currently shows.
         */
        ModuleLog.Entry bound;

        Row() {
            super(ModuleLogPage.this.getContext());
            Context context = getContext();
            setOrientation(VERTICAL);
            // A list child needs AbsListView.LayoutParams; the card's margins below use this row's
            // own LinearLayout params.
            setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));

            dayHeader = label(13, false);
            dayHeader.setTextColor(NativeUi.accent(context));
            dayHeader.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            dayHeader.setPaddingRelative(dp(8), dp(12), dp(8), dp(6));
            dayHeader.setAccessibilityHeading(true);
            addView(dayHeader, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            card = new FrameLayout(context);
            // Clips the stripe and content to the rounded corners of the card background.
            card.setClipToOutline(true);
            NativeUi.selectable(card, 0);
            card.setFocusable(false);
            // The card is not focusable and mirrors the row's pressed state, so its ripple follows
            // the ListView item click.
            card.setDuplicateParentStateEnabled(true);
            addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            LinearLayout cardRow = new LinearLayout(context);
            cardRow.setOrientation(HORIZONTAL);
            card.addView(cardRow, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            stripe = new View(context);
            cardRow.addView(stripe, new LayoutParams(dp(3), LayoutParams.MATCH_PARENT));

            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            column.setPaddingRelative(dp(14), dp(11), dp(14), dp(11));
            cardRow.addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

            LinearLayout titleRow = new LinearLayout(context);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            column.addView(titleRow);
            host.setSingleLine(true);
            host.setEllipsize(TextUtils.TruncateAt.END);
            host.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            titleRow.addView(host, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            badge.setPadding(dp(8), dp(2), dp(8), dp(2));
            badge.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            LayoutParams badgeLp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            badgeLp.setMarginStart(dp(8));
            titleRow.addView(badge, badgeLp);

            meta.setPadding(0, dp(3), 0, 0);
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            column.addView(meta);
            detail.setTypeface(Typeface.MONOSPACE);
            detail.setBackground(NativeUi.shape(context, NativeUi.surface(context), 10));
            detail.setPadding(dp(12), dp(10), dp(12), dp(10));
            LayoutParams detailLp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            detailLp.topMargin = dp(8);
            column.addView(detail, detailLp);
            actionsRow = new LinearLayout(context);
            actionsRow.setOrientation(HORIZONTAL);
            actionsRow.setPadding(0, dp(6), 0, 0);
            // Builds text like "[level][source] title (status)", then adds lines for context, the
            // rule with its prefix, and details, each only when non-empty. The accessors must
            // return non-null strings because isEmpty is called on them directly.
            copyDetailBtn = smallAction(actionsRow, "复制详情", () -> {
                if (bound == null) return;
                StringBuilder out = new StringBuilder();
                out.append("[").append(bound.level().label).append("][")
                                .append(bound.source().label).append("] ")
                                .append(bound.title());
                if (!bound.status().isEmpty()) out.append(" (").append(bound.status()).append(')');
                if (!bound.context().isEmpty()) out.append('\n').append(bound.context());
                if (!bound.rule().isEmpty()) out.append("\n命中规则：").append(bound.rule());
                if (!bound.details().isEmpty()) out.append('\n').append(bound.details());
                copyText("日志详情", out.toString());
            });
            copyUrlBtn = smallAction(actionsRow, "复制网址", () -> {
                if (bound != null && !bound.targetUrl().isEmpty()) {
                    copyText("网址", bound.targetUrl());
                }
            });
            // Wraps the site in "@@||" and "^", e.g. a site of example.com gives
            // "@@||example.com^". Nothing is sent when the site comes back empty.
            allowBtn = smallAction(actionsRow, "放行域名", () -> {
                if (bound == null || allowRuleAction == null) return;
                String site = UserScript.site(bound.targetUrl());
                if (!site.isEmpty()) allowRuleAction.accept("@@||" + site + "^");
            });
            column.addView(actionsRow, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Neighbouring dayKeys decide the header and corners. For the keys [today, today,
         * yesterday], row 0 starts a group, row 1 ends it, and row 2 both starts and ends one.
         */
        void bind(int position, ModuleLog.Entry entry) {
            bound = entry;
            Context context = getContext();
            // A position past dayKeys gives "", which hides the header.
            String day = position < dayKeys.length ? dayKeys[position] : "";
            boolean newDay = position == 0
                    || !day.equals(dayKeys[position - 1]);
            boolean groupEnd = position == rows.size() - 1
                    || !day.equals(dayKeys[position + 1]);
            dayHeader.setVisibility(newDay && !day.isEmpty() ? VISIBLE : GONE);
            if (newDay) {
                dayHeader.setText(day);
                // 分组头：首个分组顶部边距较小，其余分组加大顶部边距。
                dayHeader.setPaddingRelative(dp(8), dp(position == 0 ? 6 : 14), dp(8), dp(6));
            }
            // 分组首行上角用大圆角、分组末行下角用大圆角，其余角为小圆角；
            // 组内相邻行之间用 2dp 顶部外边距分隔。
            float top = dp(newDay ? 20 : 5), bottom = dp(groupEnd ? 20 : 5);
            // Reuses the GradientDrawable from an earlier bind on a recycled row, and sets the
            // background only when a new drawable was made.
            Drawable background = card.getBackground();
            GradientDrawable cardShape = background instanceof GradientDrawable
                    ? (GradientDrawable) background : new GradientDrawable();
            cardShape.setColor(NativeUi.groupSurface(context));
            // The eight values are x/y radius pairs in the order top-left, top-right,
            // bottom-right, bottom-left.
            cardShape.setCornerRadii(new float[] {top, top, top, top,
                    bottom, bottom, bottom, bottom});
            if (card.getBackground() != cardShape) card.setBackground(cardShape);
            // These are this Row's LinearLayout params, from when the card was added; reassigning
            // them requests a new layout for the margin change.
            LayoutParams cardLp = (LayoutParams) card.getLayoutParams();
            cardLp.topMargin = newDay ? 0 : dp(2);
            card.setLayoutParams(cardLp);

            // 左侧强调色条：仅错误/警告/脚本输出/已拦截请求显示，其余层级靠徽章着色。
            int accent = levelColor(entry);
            boolean accented = showAccentStripe(entry);
            stripe.setVisibility(accented ? VISIBLE : GONE);
            if (accented) stripe.setBackgroundColor(accent);

            host.setText(entry.title());
            // Shows the status, or the level label when the status is empty, and adds a count for
            // repeats, e.g. count 3 appends " ×3".
            String status = entry.status().isEmpty() ? entry.level().label : entry.status();
            if (entry.count() > 1) status += " ×" + entry.count();
            badge.setText(status);
            badge.setTextColor(accent);
            Drawable badgeBg = badge.getBackground();
            GradientDrawable shape = badgeBg instanceof GradientDrawable
                    ? (GradientDrawable) badgeBg : new GradientDrawable();
            shape.setCornerRadius(dp(10));
            // Keeps the accent's RGB and replaces the alpha with 0x22, about 13% opacity, for a
            // faint pill behind the fully colored text.
            shape.setColor((accent & 0x00FFFFFF) | 0x22000000);
            if (badge.getBackground() != shape) badge.setBackground(shape);

            // Entries with time <= 0 show no time, so the meta line starts with the source label.
            String timeText = entry.time() > 0 ? timeOnly.format(new Date(entry.time())) : "";
            StringBuilder metaLine = new StringBuilder();
            if (!timeText.isEmpty()) metaLine.append(timeText).append(" · ");
            metaLine.append(entry.source().label);
            if (!entry.context().isEmpty()) metaLine.append(" · ").append(entry.context());
            meta.setText(metaLine.toString());

            // Details show only when the entry is open and has details, but the actions row shows
            // whenever it is open.
            boolean open = expanded == entry.id();
            boolean hasDetail = open && !entry.details().isEmpty();
            detail.setVisibility(hasDetail ? VISIBLE : GONE);
            detail.setText(hasDetail ? entry.details() : "");
            // Text selection is enabled only while details are visible.
            detail.setTextIsSelectable(hasDetail);
            actionsRow.setVisibility(open ? VISIBLE : GONE);
            if (open) {
                // Button visibility is recalculated only for open rows, since the actions row is
                // hidden otherwise. "Allow domain" needs a handler, the ADBLOCK source and a
                // non-empty site.
                boolean hasUrl = !entry.targetUrl().isEmpty();
                copyUrlBtn.setVisibility(hasUrl ? VISIBLE : GONE);
                String site = hasUrl ? UserScript.site(entry.targetUrl()) : "";
                allowBtn.setVisibility(allowRuleAction != null
                        && entry.source() == ModuleLog.Source.ADBLOCK
                        && !site.isEmpty() ? VISIBLE : GONE);
            }
        }
    }
}
