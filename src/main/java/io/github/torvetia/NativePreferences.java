/*
 * Builds a scrolling native settings screen made of rounded groups of rows: plain rows, link rows,
 * toggle rows and dropdown rows that open a single-choice dialog. Callers either get a group from
 * category, which adds a heading and a new group, or pass the screen marker, which puts rows into
 * a default group created when first needed. Each append makes the group restyle its visible
 * children. Toggle rows read their state from a BooleanSupplier and write changes through a
 * Consumer; a per-row syncing flag keeps the code's own setChecked calls from reaching that
 * Consumer. The constructor chains the page's saveState so the scroll offset is stored in the page
 * args, and it restores that offset after layout.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NativePreferences {
    // Marker passed as the group to place rows in the screen's current default group.
    final Object screen = new Object();
    /**
     * root is the frame that wraps the scroll view and is what gets shown; contents receives
     * headings and groups in the order the calls are made, so on-screen order equals call order.
     */
    final View root;
    final LinearLayout contents;

    private final Context context;
    private final Consumer<String> navigate;
    private final Activity activity;
    /**
     * Holds every row that bind gave a control, so refreshChoices can re-read each row's supplier
     * after outside state changes.
     */
    private final List<Row> choices = new ArrayList<>();
    /**
     * Set lazily by group(screen) and cleared by category, so rows passed with the screen marker
     * after a heading start a fresh group below that heading's group.
     */
    private Group defaultGroup;

    NativePreferences(ChromeSettingsPages.Page page, Consumer<String> navigateTo) {
        activity = page.activity;
        navigate = navigateTo;
        context = NativeUi.settingsContext(page.activity);
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(NativeUi.surface(context));
        scroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        contents = new LinearLayout(context);
        contents.setOrientation(LinearLayout.VERTICAL);
        // The banner is added before any group exists, so it always sits at the top of contents.
        if (HookStatus.isReloadDeferred()) {
            LinearLayout.LayoutParams banner =
                    new LinearLayout.LayoutParams(-1, -2);
            banner.bottomMargin = dp(12);
            contents.addView(NativeUi.reloadDeferredBanner(context), banner);
        }
        scroll.addView(contents, new FrameLayout.LayoutParams(-1, -2));
        // The frame callback sets only the start and end padding; the top and bottom padding stay
        // fixed at 12dp and 16dp.
        root = NativeScriptUi.settingsFrame(context, scroll,
                (start, end) -> contents.setPadding(start, dp(12), end, dp(16)));
        Runnable saveState = page.saveState;
        // The previous saver still runs first, and the scroll offset is then added to the same
        // args.
        page.saveState = () -> {
            saveState.run();
            page.args.putInt("native_scroll_y", scroll.getScrollY());
        };
        // Posted because scrollTo before layout would clamp against an unmeasured child; after
        // layout the saved offset can actually be reached.
        scroll.post(() -> scroll.scrollTo(0, page.args.getInt("native_scroll_y")));
    }

    private int dp(int value) {
        return NativeUi.dp(context, value);
    }

    /**
     * The marker is compared by identity, and any other object is cast to Group, so only the
     * marker or a value returned by category is valid here. A different object throws
     * ClassCastException.
     */
    private Group group(Object group) {
        if (group != screen) return (Group) group;
        if (defaultGroup == null) defaultGroup = newGroup();
        return defaultGroup;
    }

    /**
     * Each new group is appended to the end of contents with a 16dp gap below it, so groups follow
     * each other in creation order.
     */
    private Group newGroup() {
        Group next = new Group(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(16);
        contents.addView(next, params);
        return next;
    }

    /**
     * Clearing defaultGroup matters: after category("A") returns g1, a later row(screen, ...)
     * creates g2 after g1 instead of reusing a group that sits above the heading.
     */
    Object category(String title) {
        defaultGroup = null;
        TextView heading = label(title, 14, NativeUi.accent(context));
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setPaddingRelative(dp(16), dp(12), dp(16), dp(8));
        heading.setAccessibilityHeading(true);
        contents.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        return newGroup();
    }

    /**
     * With a null action the row is neither selectable nor clickable. A RuntimeException from the
     * action becomes a snackbar with its message, and other throwables propagate. The Row is
     * returned as Object so callers can hand it back to summary or checked.
     */
    Object row(Object group, String title, String summary, Runnable action) {
        Row row = new Row(title, summary);
        if (action != null) {
            NativeUi.selectable(row);
            row.setOnClickListener(view -> {
                try {
                    action.run();
                } catch (RuntimeException e) {
                    NativeUi.snackbar(row, "操作失败：" + e.getMessage(), null, null);
                }
            });
        }
        group(group).append(row);
        return row;
    }

    Object link(Object group, String title, String summary, String page) {
        return row(group, title, summary, () -> navigate.accept(page));
    }

    /**
     * Casts without checking, so only objects returned by row, link, toggle or linkToggle are
     * valid.
     */
    void summary(Object row, String summary) {
        ((Row) row).summary(summary);
    }

    void checked(Object row, boolean checked) {
        ((Row) row).checked(checked);
    }

    /**
     * Each row is reset from its supplier through Row.checked, which raises syncing, so no change
     * consumer fires during a refresh.
     */
    void refreshChoices() {
        for (Row row : choices) row.checked(row.value.getAsBoolean());
    }

    /**
     * The row joins its group at once, but a tap does nothing until options supplies a non-empty
     * list.
     */
    DropDown dropdown(Object group, String title, Consumer<Integer> selection) {
        return new DropDown(group, title, selection);
    }

    /**
     * Unlike choice, the toggle here stays clickable on its own, while a tap on the rest of the
     * row runs open; the divider visually separates the two hit areas.
     */
    Object linkToggle(Object group, String linkTitle, String summary,
                      Runnable open, BooleanSupplier value, Consumer<Boolean> change) {
        Row row = (Row) row(group, linkTitle, summary, open);
        View divider = new View(context);
        // Keeps the RGB of the secondary text color and replaces its alpha with 0x30; for example
        // 0xFF757575 becomes 0x30757575, a faint line.
        divider.setBackgroundColor(
                (NativeUi.color(context, android.R.attr.textColorSecondary) & 0x00ffffff)
                        | 0x30000000);
        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(Math.max(1, dp(1)), dp(24));
        dividerParams.setMarginStart(dp(12));
        dividerParams.setMarginEnd(dp(12));
        row.addView(divider, dividerParams);
        CompoundButton toggle = new NativeUi().toggle(context);
        bind(row, toggle, linkTitle, value, change);
        return row;
    }

    Object toggle(Object group, String title, String summary,
                  BooleanSupplier value, Consumer<Boolean> change) {
        return choice(group, title, summary, value, change, new NativeUi().toggle(context));
    }

    /**
     * The whole row is the hit target: a row tap calls control.toggle, which fires the listener
     * set in bind. The control itself is made non-focusable, non-clickable and hidden from
     * accessibility, so the delegate reports the row as checkable with the control's class name
     * and state.
     */
    private Row choice(
            Object groupValue,
            String title,
            String summary,
            BooleanSupplier value,
            Consumer<Boolean> change,
            CompoundButton control) {
        // Checked before row() so that a null control throws without leaving an orphan row in the
        // group.
        Objects.requireNonNull(control);
        Row row = (Row) row(groupValue, title, summary, control::toggle);
        control.setFocusable(false);
        control.setClickable(false);
        control.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(control.getAccessibilityClassName());
                info.setCheckable(true);
                info.setChecked(control.isChecked());
            }
        });
        bind(row, control, title, value, change);
        return row;
    }

    /**
     * The listener forwards the new state, then always re-reads value in finally. If change
     * rejects or throws, the control snaps back to the stored value. Example: the user switches
     * off, change throws, a snackbar shows, and value still yields true, so the row is rechecked
     * under syncing and the listener returns at once.
     */
    private void bind(Row row, CompoundButton toggle, String title,
                      BooleanSupplier value, Consumer<Boolean> change) {
        row.control = toggle;
        row.value = value;
        toggle.setContentDescription(title);
        // The initial state is set before the listener exists, so building the row never calls
        // change.
        row.checked(value.getAsBoolean());
        toggle.setOnCheckedChangeListener((ignored, checked) -> {
            if (row.syncing) return;
            try {
                change.accept(checked);
            } catch (RuntimeException e) {
                NativeUi.snackbar(row, "设置保存失败", null, null);
            } finally {
                row.checked(value.getAsBoolean());
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(dp(8));
        // Added after the text column, and after the divider in linkToggle, so the control sits at
        // the row's end.
        row.addView(toggle, params);
        choices.add(row);
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }


    /**
     * Vertical container whose child backgrounds depend on each child's position among the visible
     * children.
     */
    private static final class Group extends LinearLayout {
        Group(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void append(View child) {
            addView(child, new LinearLayout.LayoutParams(-1, -2));
            restyle();
        }

        /**
         * GONE children are skipped, so corner shapes follow visible positions. Example: with
         * three children and the middle one GONE, the others are styled as item 0 of 2 and item 1
         * of 2, and only the second gets the 2dp top gap. Only append calls this, so a later
         * visibility change is not restyled here.
         */
        void restyle() {
            List<View> visible = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getVisibility() != View.GONE) visible.add(getChildAt(i));
            }
            for (int i = 0; i < visible.size(); i++) {
                View child = visible.get(i);
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) child.getLayoutParams();
                params.topMargin = NativeUi.dp(getContext(), i == 0 ? 0 : 2);
                child.setLayoutParams(params);
                child.setBackground(NativeUi.groupedItemShape(
                        getContext(), NativeUi.groupSurface(getContext()), i, visible.size()));
            }
        }
    }

    /**
     * The text column has weight 1 and takes the spare width; any controls added later sit after
     * it at their natural width. control and value stay null until bind runs.
     */
    private final class Row extends LinearLayout {
        final TextView description;
        CompoundButton control;
        /**
         * True only while checked() calls setChecked, so the listener can tell the code's own
         * updates from user input.
         */
        boolean syncing;
        BooleanSupplier value;

        Row(String title, String summary) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(64));
            setPaddingRelative(dp(16), dp(12), dp(16), dp(12));
            setClipToOutline(true);
            LinearLayout text = new LinearLayout(context);
            text.setOrientation(VERTICAL);
            text.addView(label(title, 16,
                            NativeUi.color(context, android.R.attr.textColorPrimary)),
                    new LinearLayout.LayoutParams(-1, -2));
            description = label("", 14,
                    NativeUi.color(context, android.R.attr.textColorSecondary));
            description.setPadding(0, dp(4), 0, 0);
            text.addView(description, new LinearLayout.LayoutParams(-1, -2));
            addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            summary(summary);
        }

        /**
         * setText runs only when the text differs, avoiding a needless relayout. A null or empty
         * summary hides the line so the title centers vertically.
         */
        void summary(String text) {
            if (!TextUtils.equals(description.getText(), text)) description.setText(text);
            description.setVisibility(text == null || text.isEmpty()
                    ? View.GONE : View.VISIBLE);
        }

        /**
         * Rows without a control ignore this. finally clears syncing even if setChecked throws, so
         * later user changes are not swallowed.
         */
        void checked(boolean checked) {
            CompoundButton toggle = control;
            if (toggle == null) return;
            syncing = true;
            try {
                toggle.setChecked(checked);
            } finally {
                syncing = false;
            }
        }
    }

    /**
     * Builds its Row directly instead of through row(), so a tap opens the picker rather than the
     * action wrapper, and the row is never added to choices.
     */
    final class DropDown {
        private final Row row;
        private final TextView valueView;
        private final String title;
        private final Consumer<Integer> change;
        private final List<Option> options = new ArrayList<>();
        /**
         * -1 means nothing is selected, which shows an empty value.
         */
        private int selected = -1;
        private String dialogSubtitle = "";

        DropDown(Object group, String title, Consumer<Integer> change) {
            this.title = title;
            this.change = change;
            this.row = new Row(title, "");
            valueView = label("", 14,
                    NativeUi.color(context, android.R.attr.textColorSecondary));
            valueView.setSingleLine(true);
            valueView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            LinearLayout.LayoutParams valueParams =
                    new LinearLayout.LayoutParams(-2, -2);
            valueParams.setMarginStart(dp(12));
            row.addView(valueView, valueParams);
            View chevron = AboutPage.chevronView(context,
                    NativeUi.color(context, android.R.attr.textColorSecondary));
            LinearLayout.LayoutParams chevronParams =
                    new LinearLayout.LayoutParams(dp(18), dp(18));
            chevronParams.setMarginStart(dp(4));
            row.addView(chevron, chevronParams);
            NativeUi.selectable(row);
            row.setOnClickListener(view -> showPicker());
            group(group).append(row);
        }

        void dialogSubtitle(String subtitle) {
            dialogSubtitle = subtitle == null ? "" : subtitle;
        }

        /**
         * An out-of-range selectedIndex shows an empty value, and the content description is then
         * just the title. Example: with three options and index 3, the value is "" and the
         * description is the title.
         */
        void options(List<Option> values, int selectedIndex) {
            options.clear();
            options.addAll(values);
            selected = selectedIndex;
            String selectedTitle = selected >= 0 && selected < options.size()
                    ? options.get(selected).title()
                    : "";
            valueView.setText(selectedTitle);
            row.setContentDescription(selectedTitle.isEmpty()
                    ? title : title + "，" + selectedTitle);
        }

        /**
         * Nothing opens without options or while the activity is finishing or destroyed. A new
         * dialog is built on every tap from the current options. The local context shadows the
         * field, so views use the dialog's context while dp() still uses the field.
         */
        private void showPicker() {
            if (options.isEmpty() || activity.isFinishing() || activity.isDestroyed()) return;
            Dialog dialog = new Dialog(NativeUi.settingsContext(activity));
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            Context context = dialog.getContext();
            NativeUi ui = new NativeUi();
            LinearLayout content = NativeUi.dialogContainer(context);
            content.addView(NativeUi.dialogTitle(context, title, false),
                    new LinearLayout.LayoutParams(-1, -2));
            if (!dialogSubtitle.isEmpty()) {
                LinearLayout.LayoutParams body =
                        new LinearLayout.LayoutParams(-1, -2);
                body.topMargin = dp(4);
                content.addView(NativeUi.dialogBody(context, dialogSubtitle, false), body);
            }
            ScrollView scroll = NativeUi.boundedScroll(context, 0.62f);
            LinearLayout items = new LinearLayout(context);
            items.setOrientation(LinearLayout.VERTICAL);
            int count = options.size();
            int iconSize = dp(36);
            for (int i = 0; i < count; i++) {
                Option option = options.get(i);
                boolean isSelected = i == selected;
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(60));
                row.setPaddingRelative(dp(16), dp(12), dp(16), dp(12));
                // The selected item gets the secondary container fill, and position i of count
                // picks its corner shape.
                row.setBackground(NativeUi.groupedItemShape(
                        context,
                        isSelected ? NativeUi.secondaryContainer(context)
                                : NativeUi.groupSurface(context),
                        i, count));
                row.setClipToOutline(true);
                NativeUi.selectable(row, 0);
                // Screen readers hear the title, then the subtitle if present, then a selected
                // marker, because the icon and ring are hidden from accessibility.
                row.setContentDescription(option.title()
                        + (option.subtitle().isEmpty() ? "" : "，" + option.subtitle())
                        + (isSelected ? "，已选中" : ""));
                // A supplied icon is shown as is; otherwise a tinted fallback glyph sits in a
                // filled slot whose colors flip for the selected item.
                if (option.icon() != null) {
                    ImageView optionIcon = new ImageView(context);
                    optionIcon.setImageDrawable(option.icon());
                    optionIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    optionIcon.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LinearLayout.LayoutParams iconParams =
                            new LinearLayout.LayoutParams(iconSize, iconSize);
                    iconParams.setMarginEnd(dp(14));
                    row.addView(optionIcon, iconParams);
                } else {
                    FrameLayout iconSlot = new FrameLayout(context);
                    iconSlot.setBackground(NativeUi.shape(context,
                            isSelected ? NativeUi.accent(context)
                                    : NativeUi.surfaceHighest(context), 10));
                    iconSlot.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    ImageView optionIcon = new ImageView(context);
                    ChromeUiIcon fallback = new ChromeUiIcon(context, "下载");
                    fallback.setTint(isSelected ? NativeUi.onAccent(context)
                            : NativeUi.accent(context));
                    optionIcon.setImageDrawable(fallback);
                    int iconBound = dp(22);
                    iconSlot.addView(optionIcon, new FrameLayout.LayoutParams(
                            iconBound, iconBound, Gravity.CENTER));
                    LinearLayout.LayoutParams slotParams =
                            new LinearLayout.LayoutParams(iconSize, iconSize);
                    slotParams.setMarginEnd(dp(14));
                    row.addView(iconSlot, slotParams);
                }
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(LinearLayout.VERTICAL);
                TextView optionTitle = new TextView(context);
                optionTitle.setText(option.title());
                optionTitle.setTextSize(15);
                optionTitle.setTextColor(isSelected
                        ? NativeUi.onSecondaryContainer(context)
                        : NativeUi.color(context, android.R.attr.textColorPrimary));
                optionTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                optionTitle.setSingleLine(true);
                optionTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
                texts.addView(optionTitle, new LinearLayout.LayoutParams(-1, -2));
                if (!option.subtitle().isEmpty()) {
                    TextView optionSubtitle = new TextView(context);
                    optionSubtitle.setText(option.subtitle());
                    optionSubtitle.setTextSize(12);
                    optionSubtitle.setTextColor(isSelected
                            ? NativeUi.onSecondaryContainer(context)
                            : NativeUi.color(context, android.R.attr.textColorSecondary));
                    if (isSelected) optionSubtitle.setAlpha(0.82f);
                    optionSubtitle.setSingleLine(true);
                    optionSubtitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams subtitleParams =
                            new LinearLayout.LayoutParams(-1, -2);
                    subtitleParams.topMargin = dp(2);
                    texts.addView(optionSubtitle, subtitleParams);
                }
                row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
                // Radio-style indicator: the ring outline uses the accent color when selected, and
                // only the selected item gets the inner 10dp dot.
                FrameLayout ring = new FrameLayout(context);
                ring.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                int ringSize = dp(20);
                GradientDrawable ringDrawable =
                        NativeUi.shape(context, Color.TRANSPARENT, 10);
                ringDrawable.setStroke(dp(2),
                        isSelected ? NativeUi.accent(context)
                                : NativeUi.outlineVariant(context));
                ring.setBackground(ringDrawable);
                if (isSelected) {
                    View dot = new View(context);
                    dot.setBackground(NativeUi.shape(
                            context, NativeUi.accent(context), 5));
                    int dotSize = dp(10);
                    ring.addView(dot, new FrameLayout.LayoutParams(
                            dotSize, dotSize, Gravity.CENTER));
                }
                LinearLayout.LayoutParams ringParams =
                        new LinearLayout.LayoutParams(ringSize, ringSize);
                ringParams.setMarginStart(dp(12));
                row.addView(ring, ringParams);
                // Copied into an effectively final local so the click lambda can capture it.
                int index = i;
                // The dialog closes first. Tapping the current item changes nothing. Otherwise
                // selected, the value text and the description are updated before change runs, and
                // a RuntimeException from change only shows a snackbar while the new selection
                // stays in place.
                row.setOnClickListener(view -> {
                    dialog.dismiss();
                    if (index == selected) return;
                    selected = index;
                    valueView.setText(option.title());
                    this.row.setContentDescription(option.title().isEmpty()
                            ? title : title + "，" + option.title());
                    try {
                        change.accept(index);
                    } catch (RuntimeException e) {
                        NativeUi.snackbar(this.row, "设置保存失败", null, null);
                    }
                });
                LinearLayout.LayoutParams rowParams =
                        new LinearLayout.LayoutParams(-1, -2);
                // Every item after the first gets a 3dp gap above it.
                if (i > 0) rowParams.topMargin = dp(3);
                items.addView(row, rowParams);
            }
            scroll.addView(items, new FrameLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams scrollParams =
                    new LinearLayout.LayoutParams(-1, -2, 1);
            scrollParams.topMargin = dp(16);
            content.addView(scroll, scrollParams);
            LinearLayout actions = new LinearLayout(context);
            actions.setGravity(Gravity.END);
            LinearLayout.LayoutParams actionsParams =
                    new LinearLayout.LayoutParams(-1, -2);
            actionsParams.topMargin = dp(20);
            Button cancel = ui.tonalButton(context);
            cancel.setText("取消");
            // Cancel only dismisses the dialog, leaving selected unchanged.
            cancel.setOnClickListener(view -> dialog.dismiss());
            actions.addView(cancel, new LinearLayout.LayoutParams(-2, -2));
            content.addView(actions, actionsParams);
            NativeUi.presentDialog(activity, dialog, content, 420);
        }

        /**
         * subtitle must be non-null because isEmpty is called on it; a null icon selects the
         * fallback glyph.
         */
        record Option(String title, String subtitle, Drawable icon) {
        }
    }
}
