/*
 * Shows and edits one list from the ad-block config: site exceptions, stored as a JSON array under
 * "disabledSites", or custom rules, stored as text under "customRules". The list is loaded into
 * newline text (rows) and shown in a ListView of RuleRow cards. Deletion is soft: a deleted
 * position is written out of the saved value but stays on screen struck through, so it can be
 * restored. The rows, deleted, selected and selecting fields are shared by the toolbar actions,
 * the adapter and the row listeners, and every change ends in notifyRows to redraw. expected holds
 * the string form of the last loaded or saved value; refresh uses it to skip reloads, and save
 * uses it to refuse writing over a list that changed elsewhere.
 */
package io.github.torvetia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static io.github.torvetia.NativeUi.dp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdBlockListPage {
    private final NativeScriptUi ui;
    private final ChromeSettingsPages.Page page;
    private final boolean sites;
    private final String field;
    private final String item;
    final View layout;
    private final Button add, selectAll, removeSelected, cancelSelection;
    private final ListView list;
    private final TextView count;
    /**
     * String form of the config value as last loaded or written. It is null until the first
     * refresh, so that refresh always loads.
     */
    private String expected;
    /**
     * Every row, including rows marked deleted; the bit positions in deleted and selected index
     * into this list.
     */
    private AdBlockRuleText rows = new AdBlockRuleText("");
    /**
     * Positions left out of the saved value but still shown so they can be undone. It is
     * reassigned by save and is not final, unlike selected.
     */
    private BitSet deleted = new BitSet();
    /**
     * Positions checked in multi-select mode; select and the select-all action never add a deleted
     * position.
     */
    private final BitSet selected = new BitSet();
    private boolean selecting;

    /**
     * Builds the views, then hooks the page callbacks, then loads the list, and only then restores
     * the scroll position, because that needs the adapter to have rows.
     */
    AdBlockListPage(NativeScriptUi ui, ChromeSettingsPages.Page page, boolean sites) {
        this.ui = ui;
        this.page = page;
        this.sites = sites;
        field = sites ? "disabledSites" : "customRules";
        item = sites ? "站点" : "规则";
        Context context = NativeUi.settingsContext(page.activity);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(NativeUi.surface(context));
        NativeUi.focusPageOnAttach(content);
        LinearLayout actions = ui.actions(content);
        count = ui.secondary(actions, "");
        count.setMaxLines(2);
        count.setAccessibilityHeading(true);
        count.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        add = ui.iconAction(actions, "添加", "添加" + item, () -> edit(-1));
        selectAll = ui.iconAction(actions, "全选", "全选", () -> {
            // rule counts the live rows. If all of them are already selected, the tap clears the
            // selection. Otherwise it selects every position and removes the deleted ones. With 5
            // rows and {1,3} deleted, rule is 3, and the tap leaves {0,2,4} selected.
            int rule = rows.size() - deleted.cardinality();
            if (selected.cardinality() == rule) selected.clear();
            else {
                selected.set(0, rows.size());
                selected.andNot(deleted);
            }
            notifyRows();
        });
        removeSelected = ui.iconAction(actions, "删除", "删除所选" + item, this::deleteSelected);
        cancelSelection = ui.iconAction(actions, "关闭", "退出多选", () -> setSelecting(false));
        TextView empty = ui.secondary(content, sites
                ? "暂无站点例外；点击右上角“+”添加要放行的域名"
                : "暂无自定义规则；点击右上角“+”添加过滤或放行规则");
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(context, 24), dp(context, 32), dp(context, 24), dp(context, 32));
        empty.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        list = new ListView(context);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        content.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        list.setEmptyView(empty);
        list.setAdapter(new BaseAdapter() {
            // The count includes deleted rows, because they are still drawn struck through.
            public int getCount() { return rows.size(); }

            public String getItem(int position) { return rows.get(position); }

            // The id is the position, so ids shift whenever rows are added or removed.
            public long getItemId(int position) { return position; }

            public View getView(int position, View converted, ViewGroup parent) {
                // The adapter only creates RuleRow views, so a recycled view can be cast back to
                // one.
                RuleRow row = converted == null ? new RuleRow(parent.getContext()) : (RuleRow) converted;
                row.bind(position, rows.size());
                return row;
            }
        });

        // The frame passes its horizontal insets, which pad the action bar and the list so the
        // content lines up.
        layout = NativeScriptUi.settingsFrame(context, content, (left, right) -> {
            actions.setPadding(left, dp(context, 4), right, dp(context, 6));
            list.setPadding(left, 0, right, 0);
        });
        page.refresh = this::refresh;
        // Back first leaves multi-select mode, and only a second back finishes the page.
        page.close = () -> {
            if (selecting) setSelecting(false);
            else page.finish();
        };
        refresh();
        // Restores the scroll position stored by saveState. Bundle.getInt returns 0 for a missing
        // key, so a new page starts at the top.
        list.setSelectionFromTop(page.args.getInt("first"), page.args.getInt("offset"));
        page.saveState = () -> {
            page.args.putInt("first", list.getFirstVisiblePosition());
            // The offset is the pixel top of the first visible child, or 0 when nothing has been
            // laid out yet.
            page.args.putInt("offset", list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop());
        };
    }

    private void refresh() {
        Object value = ui.adblockConfig().opt(field);
        // An unchanged value means nothing changed since the last load or save, so pending
        // deletions and the selection are kept.
        if (value.toString().equals(expected)) return;
        // Sites are joined one host per line, so both modes give AdBlockRuleText the same newline
        // text.
        String text = sites ? TextUtils.join("\n", hostStrings((JSONArray) value)) : value.toString();
        rows = new AdBlockRuleText(text);
        // A reload drops the soft deletions, since the old positions no longer match the new rows.
        deleted.clear();
        selected.clear();
        expected = value.toString();
        // Besides leaving multi-select, this clears the selection, releases the back handler and
        // redraws the list.
        setSelecting(false);
    }

    private List<String> hostStrings(JSONArray values) {
        List<String> result = new ArrayList<>(values.length());
        for (int i = 0; i < values.length(); i++) result.add(values.optString(i));
        return result;
    }

    /**
     * Recomputes the header text, which toolbar buttons show and their labels, then redraws every
     * row.
     */
    private void notifyRows() {
        int rule = rows.size() - deleted.cardinality();
        count.setText(selecting ? "已选 " + selected.cardinality() + " / " + rule
                : rule == 0 ? sites ? "暂无站点例外" : "暂无自定义规则"
                : rule + (sites ? " 个站点" : " 条记录"));
        add.setVisibility(selecting ? View.GONE : View.VISIBLE);
        selectAll.setVisibility(selecting ? View.VISIBLE : View.GONE);
        removeSelected.setVisibility(selecting ? View.VISIBLE : View.GONE);
        cancelSelection.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // Shows the deselect-all label only when there is at least one live row and every live row
        // is selected; an empty list keeps the select-all label.
        String selectionLabel = rule > 0 && selected.cardinality() == rule ? "取消全选" : "全选";
        NativeUi.centeredIcon(selectAll, selectionLabel);
        selectAll.setContentDescription(selectionLabel);
        selectAll.setTooltipText(selectionLabel);
        removeSelected.setEnabled(!selected.isEmpty());
        removeSelected.setContentDescription("删除所选 " + selected.cardinality() + (sites ? " 个站点" : " 条规则"));
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Back is guarded only while selecting, and it is registered only if the page is active;
     * leaving the mode always unregisters it and clears the selection.
     */
    private void setSelecting(boolean value) {
        selecting = value;
        if (!value) selected.clear();
        page.interceptBack = value;
        if (!value) page.unregisterBack();
        else if (page.active) page.guardBack();
        notifyRows();
    }

    private void select(int position) {
        // Taps outside multi-select mode or on a deleted row do nothing, which keeps selected a
        // subset of the live rows.
        if (!selecting || deleted.get(position)) return;
        selected.flip(position);
        notifyRows();
    }

    private void deleteSelected() {
        if (selected.isEmpty()) return;
        // The union is built on a copy, so a failed save leaves deleted as it was.
        BitSet updated = (BitSet) deleted.clone();
        updated.or(selected);
        try {
            // On success the deleted rows stay visible struck through, and the selection ends.
            save(rows, updated, expected);
            setSelecting(false);
        } catch (Exception e) {
            refresh();
            ui.fileError(page.activity, "保存失败", e.getMessage());
        }
    }

    /**
     * Flips one row between deleted and restored and saves at once. If row 2 is deleted, the flip
     * clears its bit and the save writes the row back.
     */
    private void toggle(int position) {
        BitSet updated = (BitSet) deleted.clone();
        updated.flip(position);
        try {
            save(rows, updated, expected);
        } catch (Exception e) {
            refresh();
            ui.fileError(page.activity, "保存失败", e.getMessage());
        }
    }

    private void edit(int position) {
        // The value is captured when the dialog opens, so a save fails if the list changed while
        // the dialog was open, even if a refresh has updated expected since then.
        String oldExpected = expected;
        String title = (position < 0 ? "添加" : "编辑") + item;
        Activity activity = page.activity;
        Dialog dialog = ui.dialog(activity, title, false);
        dialog.setCanceledOnTouchOutside(false);
        Context context = dialog.getContext();
        LinearLayout content = NativeUi.dialogContainer(context);
        content.addView(NativeUi.dialogTitle(context, title, false), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView hint = NativeUi.dialogBody(context, sites
                ? "添加到站点例外后，该域名将暂停全部广告拦截"
                : "支持 uBlock Origin / AdGuard 过滤与放行语法", false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hintParams.topMargin = dp(context, 4);
        content.addView(hint, hintParams);
        // A one-element array lets the paste callback refer to the field that the same call is
        // still creating.
        final NativeUi.OutlinedField[] editor = new NativeUi.OutlinedField[1];
        editor[0] = ui.material.outlinedField(context,
                sites ? "站点域名（每行一个）" : "过滤规则（每行一条）",
                sites ? "example.com" : "||ads.example^",
                sites ? "支持一次粘贴多个域名，自动去重与小写化" : "以 @@ 开头表示放行规则，以 ! 开头表示注释",
                true,
                "粘贴",
                () -> NativeUi.pasteToField(activity, editor[0], position < 0));
        editor[0].setMultiline(3, 8);
        EditText input = editor[0].input;
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Editing fills in the row's current text; adding (position -1) starts empty.
        if (position >= 0) input.setText(rows.get(position));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        inputParams.topMargin = dp(context, 16);
        content.addView(editor[0].root, inputParams);
        LinearLayout buttons = ui.actions(content);
        buttons.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        ((LinearLayout.LayoutParams) buttons.getLayoutParams()).topMargin = dp(context, 20);
        Button cancel = ui.material.tonalButton(context);
        cancel.setText("取消");
        cancel.setOnClickListener(button -> {
            ui.hideKeyboard(input);
            dialog.dismiss();
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        Button save = ui.material.button(context, true);
        save.setText(position < 0 ? "添加" : "保存");
        save.setOnClickListener(button -> {
            try {
                String next = input.getText().toString();
                // Blank input is rejected with a message, which the catch shows on the field.
                if (next.trim().isEmpty()) throw new IllegalArgumentException("请输入" + item);
                if (sites) next = normalizeHosts(next, position);
                // change writes the new text at position, or adds it when the position is -1.
                // remapDeleted then moves each deletion mark to the matching position in the new
                // rows.
                AdBlockRuleText updated = new AdBlockRuleText(rows.change(position, next));
                BitSet updatedDeleted = rows.remapDeleted(deleted, position, updated);
                // A changed count means some marks could not be carried over, so the code falls
                // back to editing the live rows only.
                if (updatedDeleted.cardinality() != deleted.cardinality()) {
                    // Pending deletions can't be carried over; apply the edit to the remaining rows only.
                    int activeIndex = position < 0 ? -1 : position - deleted.get(0, position).cardinality();
                    AdBlockRuleText activeRows = new AdBlockRuleText(rows.excluding(deleted));
                    updated = new AdBlockRuleText(activeRows.change(activeIndex, next));
                    // The rows marked deleted were already left out of activeRows, so those
                    // deletions become final and can no longer be undone.
                    updatedDeleted.clear();
                }
                // If this throws, the dialog stays open and the message appears on the field.
                save(updated, updatedDeleted, oldExpected);
                ui.hideKeyboard(input);
                dialog.dismiss();
                NativeUi.snackbar(layout, (position < 0 ? "已添加" : "已保存") + item, null, null);
            } catch (Exception e) {
                editor[0].setError(e.getMessage());
                input.requestFocus();
            }
        });
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        saveParams.setMarginStart(dp(context, 8));
        buttons.addView(save, saveParams);
        NativeUi.presentDialog(activity, dialog, content, 440);
    }

    /**
     * Adds every other live host to a case-insensitive set, leaving out the row being edited so it
     * can be saved unchanged. Each line is then trimmed and lowercased, and blank lines and hosts
     * already seen are dropped. With "a.com" already listed, the input "A.com", " b.org ", "b.org"
     * gives "b.org".
     */
    private String normalizeHosts(String text, int exclude) {
        Set<String> unique = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < rows.size(); i++) if (i != exclude && !deleted.get(i)) unique.add(rows.get(i));
        List<String> result = new ArrayList<>();
        // \R matches any line break, including \r\n.
        for (String line : text.split("\\R")) {
            String host = line.trim().toLowerCase(Locale.ROOT);
            if (!host.isEmpty() && unique.add(host)) result.add(host);
        }
        return String.join("\n", result);
    }

    private void save(AdBlockRuleText updated, BitSet updatedDeleted, String oldExpected) throws Exception {
        JSONObject root = ui.adblockConfig();
        // Refuse to overwrite a list that changed since it was loaded.
        if (!oldExpected.equals(root.opt(field).toString())) {
            refresh();
            throw new IllegalStateException("列表已更新，请重新打开编辑");
        }
        // Only live rows are written; updated still keeps the deleted rows, so they can be shown
        // and undone.
        String text = updated.excluding(updatedDeleted);
        Object value = text;
        if (sites) {
            JSONArray values = new JSONArray();
            // Empty lines are skipped, so an empty list saves as an empty array.
            for (String host : text.split("\n")) if (!host.isEmpty()) values.put(host);
            value = values;
        }
        ui.adblock.save(field, value, root.toString());
        // expected is set to the saved value, so the next refresh returns early and the
        // struck-through rows survive.
        expected = value.toString();
        rows = updated;
        deleted = updatedDeleted;
        notifyRows();
    }

    private final class RuleRow extends LinearLayout {
        final LinearLayout card;
        final CheckBox checkbox;
        final TextView label;
        final Button action;
        /**
         * Set by bind; the listeners read it at click time, so a recycled view acts on the row it
         * currently shows.
         */
        int index;

        RuleRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            card = new LinearLayout(context);
            card.setOrientation(HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setMinimumHeight(dp(context, 56));
            card.setPaddingRelative(dp(context, 12), dp(context, 6), dp(context, 6), dp(context, 6));
            card.setClipToOutline(true);
            addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            checkbox = new CheckBox(context);
            checkbox.setButtonTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                    new int[]{NativeUi.accent(context), NativeUi.color(context, android.R.attr.textColorSecondary)}));
            checkbox.setMinHeight(dp(context, 48));
            card.addView(checkbox, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
            checkbox.setOnClickListener(view -> select(index));
            label = new TextView(context);
            label.setTextSize(15);
            label.setTextColor(NativeUi.color(context, android.R.attr.textColorPrimary));
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setMinimumHeight(dp(context, 48));
            int pad = dp(context, 6);
            label.setPaddingRelative(pad, pad, pad, pad);
            label.setMaxLines(3);
            label.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            card.setOnClickListener(view -> {
                // Taps on a deleted row do nothing; it can be restored only through its action
                // button.
                if (deleted.get(index)) return;
                if (selecting) select(index); else edit(index);
            });
            card.setOnLongClickListener(view -> {
                if (deleted.get(index)) return false;
                // The row is marked before setSelecting redraws, so it appears already checked.
                selected.set(index);
                setSelecting(true);
                return true;
            });
            // The same button deletes or restores; bind switches its icon between the two.
            action = ui.iconAction(card, "删除", "删除" + item, () -> toggle(index));
        }

        void bind(int row, int total) {
            index = row;
            Context context = getContext();
            // The first row gets a little top space and the last row 16dp at the bottom, so the
            // end of the list is not flush with the edge.
            setPaddingRelative(0, row == 0 ? dp(context, 2) : 0, 0, row == total - 1 ? dp(context, 16) : dp(context, 2));
            card.setBackground(NativeUi.groupedItemShape(context, NativeUi.groupSurface(context), row, total));
            NativeUi.selectable(card, row == 0 || row == total - 1 ? 20 : 5);
            // The local variable hides the field, so the field has to be read through the outer
            // instance.
            boolean deleted = AdBlockListPage.this.deleted.get(index);
            String text = rows.get(index);
            String action = deleted ? "撤回" : "删除";
            label.setText(text);
            int flags = label.getPaintFlags();
            // Only the strike-through bit is set or cleared, so the other paint flags are kept.
            label.setPaintFlags(deleted ? flags | Paint.STRIKE_THRU_TEXT_FLAG : flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
            label.setAlpha(deleted ? .55f : 1f);
            card.setClickable(!deleted);
            card.setLongClickable(!deleted);
            label.setContentDescription(deleted ? "已删除，" + text : text);
            // During selection a deleted row's checkbox is INVISIBLE rather than GONE, so it keeps
            // its space and the labels stay aligned.
            checkbox.setVisibility(!selecting ? View.GONE : deleted ? View.INVISIBLE : View.VISIBLE);
            checkbox.setEnabled(!deleted);
            checkbox.setChecked(selected.get(index));
            checkbox.setContentDescription("选择" + item + " " + text);
            // The delete button is hidden during selection, so rows there only select or deselect.
            this.action.setVisibility(selecting ? View.GONE : View.VISIBLE);
            NativeUi.centeredIcon(this.action, action);
            this.action.setContentDescription(action + " " + text);
            this.action.setTooltipText(action);
        }
    }
}
