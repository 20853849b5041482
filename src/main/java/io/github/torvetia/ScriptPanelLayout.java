/*
 * Builds a bottom-sheet panel: a drag handle above a scrolling content column, shown inside a
 * Dialog pinned to the bottom of the screen. Callers fill content and then call show, which styles
 * the window, sizes it and wires up dismissal. onMeasure caps the height at 85% of the screen, and
 * show caps the width at 640dp. The panel closes when the handle is tapped, dragged down far
 * enough, or when the user touches outside.
 */
package io.github.torvetia;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class ScriptPanelLayout extends LinearLayout {
    final ScrollView scroll;
    final LinearLayout content;
    private final FrameLayout dragHandle;

    ScriptPanelLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        var background = NativeUi.shape(context, NativeUi.panelSurface(context), 0);
        var radius = dp(28);
        // Eight values, two per corner clockwise from top-left, so only the top corners are
        // rounded.
        background.setCornerRadii(new float[]{
                radius, radius, radius, radius, 0, 0, 0, 0});
        setBackground(background);
        setClipToOutline(true);

        dragHandle = new FrameLayout(context);
        var handle = new View(context);
        // Keeps the secondary text color's RGB and replaces its alpha with 0x66, about 40%
        // opacity.
        handle.setBackground(NativeUi.shape(context,
                (NativeUi.color(context, android.R.attr.textColorSecondary)
                        & 0x00FFFFFF) | 0x66000000, 2));
        handle.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        var handleParams = new FrameLayout.LayoutParams(
                dp(32), dp(4), Gravity.CENTER);
        dragHandle.addView(handle, handleParams);
        var handleInset = dp(12);
        // The handle row is 4dp plus 12dp above and below, 28dp in all.
        addView(dragHandle, new LayoutParams(LayoutParams.MATCH_PARENT,
                handleParams.height + handleInset * 2));

        scroll = new ScrollView(context);
        scroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        scroll.setClipToPadding(false);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        var sidePadding = dp(24);
        content.setPaddingRelative(sidePadding, 0, sidePadding, dp(16));
        scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Pads the sides and bottom with the system window insets; the top stays 0 because the
        // panel sits at the bottom edge.
        setOnApplyWindowInsetsListener((view, insets) -> {
            setPadding(insets.getSystemWindowInsetLeft(), 0,
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    /**
     * Rounds to the nearest pixel; for example 28dp at density 2.75 is 77px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The height spec is always turned into AT_MOST so the panel can wrap its content below the
     * cap. For example, on a 2400px-high screen the cap is 2040; both EXACTLY 3000 and UNSPECIFIED
     * become AT_MOST 2040.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Cap the panel at 85% of the screen height.
        var maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.85f);
        var mode = MeasureSpec.getMode(heightSpec);
        var limit = mode == MeasureSpec.UNSPECIFIED
                ? maxHeight : Math.min(maxHeight, MeasureSpec.getSize(heightSpec));
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                limit, MeasureSpec.AT_MOST));
    }

    void show(Dialog dialog) {
        dialog.setContentView(this);
        dialog.setCanceledOnTouchOutside(true);
        var window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded top corners show.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.6f);
        }
        dialog.show();
        if (window != null) {
            // Width is the smaller of the screen and 640dp; for example, on a 1080px screen at
            // density 3, 640dp is 1920px, so 1080 is used.
            var maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels, dp(640));
            window.setLayout(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Asks for insets again so the padding listener runs now that the panel is attached.
        requestApplyInsets();
        dragHandle.setContentDescription("向下拖动关闭");
        // Taps dismiss too, because onTouch calls performClick when no drag happened.
        dragHandle.setOnClickListener(view -> dialog.dismiss());
        dragHandle.setOnTouchListener(new View.OnTouchListener() {
            float startX, startY;
            boolean dragging;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX();
                        startY = event.getRawY();
                        dragging = false;
                        // Stops parents from intercepting right away so the handle receives the
                        // whole gesture.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the panel itself moves during
                        // the drag, which would skew view-relative positions.
                        var distance = event.getRawY() - startY;
                        // A drag starts only when the pull is downward past the touch slop and
                        // more vertical than horizontal.
                        if (!dragging && distance > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                                && distance > Math.abs(event.getRawX() - startX)) {
                            dragging = true;
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // Translation is clamped at 0 so the panel never moves above its resting
                        // place; an upward move past the slop hands events back to the parent.
                        if (dragging)
                            setTranslationY(Math.max(0, distance));
                        else if (distance < -ViewConfiguration.get(getContext()).getScaledTouchSlop())
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        // Dismisses only on release after a drag beyond 72dp; a cancel or a
                        // shorter drag animates the panel back over 180ms.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP && dragging
                                && getTranslationY() > dp(72))
                            dialog.dismiss();
                        else
                            animate().translationY(0).setDuration(180).start();
                        if (!dragging && event.getActionMasked() == MotionEvent.ACTION_UP)
                            view.performClick();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }
}
