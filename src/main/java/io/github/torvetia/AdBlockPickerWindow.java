/*
 * Shows a floating panel in a non-modal, undimmed dialog window over an activity and keeps it
 * inside the activity's visible area. show() sets up the dialog window and registers two
 * global-layout listeners, one on the activity's decor view and one on the panel, and both lead to
 * position(). position() works out the width and height cap from the visible bounds, measures the
 * panel, and writes its size and offset into the window attributes. present() switches between the
 * collapsed and expanded states and between top and bottom docking, draggable() lets a view move
 * the panel, and dispose() removes both listeners and stops any further positioning.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Floating panel window placed and clamped within the activity's visible bounds. */
final class AdBlockPickerWindow extends LinearLayout {
    private final Activity activity;
    private final Dialog dialog;
    private final View owner;
    private final ScrollView scroll;
    final LinearLayout content;
    final LinearLayout header;
    /**
     * Runs position() whenever the activity's layout changes, so the panel follows changes to the
     * visible frame.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ownerObserver = this::position;
    /**
     * Runs on the panel's own layout passes, so the window origin can be re-read once the dialog
     * is showing.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener observer = this::laidOut;
    private boolean expanded;
    private boolean dockTop;
    /**
     * Set by a drag; while true, position() keeps left and top instead of centering and docking,
     * and only present() with resetManual clears it.
     */
    private boolean manual;
    /**
     * Re-entrancy guard: measure() and setAttributes() inside position() can fire layout callbacks
     * that call position() again.
     */
    private boolean positioning;
    private boolean disposed;
    /**
     * Target top-left corner of the panel in screen coordinates, always stored after clamping.
     */
    private int left;
    private int top;
    /**
     * Screen offset of the window's coordinate space; the window x and y are left and top minus
     * this origin.
     */
    private int originX;
    private int originY;
    private boolean originKnown;
    /**
     * Height cap from the last position() pass; while it is 0, onMeasure falls back to the display
     * height.
     */
    private int maxHeight;

    AdBlockPickerWindow(Activity activity, Dialog dialog) {
        super(dialog.getContext());
        this.activity = activity;
        this.dialog = dialog;
        owner = activity.getWindow().getDecorView();
        Context theme = getContext();
        setOrientation(VERTICAL);
        setPadding(dp(8), dp(8), dp(8), dp(8));
        setBackground(NativeUi.shape(theme, NativeUi.panelSurface(theme), 24));
        setClipToOutline(true);
        header = new LinearLayout(theme);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(-1, -2));
        scroll = new ScrollView(theme);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        content = new LinearLayout(theme);
        content.setOrientation(VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(8));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Weight 1 lets the scroll area take the leftover height, so it is the part that shrinks
        // when the panel is capped.
        addView(scroll, new LayoutParams(-1, -2, 1f));
        // Starts collapsed, showing only the header, until present() is called with expanded true.
        scroll.setVisibility(GONE);
        NativeUi.focusPageOnAttach(this);
    }

    private void laidOut() {
        Window window = dialog.getWindow();
        if (window != null && dialog.isShowing()) {
            int[] location = new int[2];
            window.getDecorView().getLocationOnScreen(location);
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Origin is the decor view's screen position minus the requested offset; for example,
            // a decor at (40, 100) with x=32 and y=92 gives an origin of (8, 8).
            originX = location[0] - attrs.x;
            originY = location[1] - attrs.y;
            originKnown = true;
        }
        position();
    }

    private int dp(int value) {
        return NativeUi.dp(getContext(), value);
    }

    void show() {
        dialog.setContentView(this);
        // Taps outside the panel must not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // A transparent window background lets the panel's rounded shape show through.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Let touches outside the panel reach the page behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setWindowAnimations(0);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog must be showing before position() can do anything, because position() returns
        // early otherwise.
        dialog.show();
        owner.getViewTreeObserver().addOnGlobalLayoutListener(ownerObserver);
        getViewTreeObserver().addOnGlobalLayoutListener(observer);
        position();
    }

    void present(boolean expanded, boolean dockTop, boolean resetManual) {
        this.expanded = expanded;
        this.dockTop = dockTop;
        if (resetManual) {
            manual = false;
        }
        scroll.setVisibility(expanded ? VISIBLE : GONE);
        position();
    }

    // Visible bounds only constrain the result; the window coordinates remain in
    // full-decor space and are shifted back when Android assigns them.
    private Rect visibleBounds() {
        Rect rectangle = new Rect();
        owner.getWindowVisibleDisplayFrame(rectangle);
        // If the visible frame is empty, the decor view's own screen rectangle is used instead.
        if (rectangle.isEmpty()) {
            int[] location = new int[2];
            owner.getLocationOnScreen(location);
            rectangle.set(location[0], location[1], location[0] + owner.getWidth(),
                    location[1] + owner.getHeight());
        }
        if (dialog.isShowing()) {
            Rect dialogFrame = new Rect();
            dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(dialogFrame);
            // Keeps only the part that overlaps the dialog's visible frame; if the two do not
            // overlap at all, the dialog frame is used as is.
            if (!dialogFrame.isEmpty() && !rectangle.intersect(dialogFrame)) {
                rectangle.set(dialogFrame);
            }
        }
        int margin = dp(8);
        // The 8dp margin is applied only when both sides are larger than 16dp, so a tiny frame is
        // never inverted.
        if (rectangle.width() > margin * 2 && rectangle.height() > margin * 2) {
            rectangle.inset(margin, margin);
        }
        return rectangle;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Caps the height at maxHeight, and also at the parent's size when it gives one; AT_MOST
        // lets the panel wrap its content without growing past the cap.
        int limit = maxHeight > 0 ? maxHeight : getResources().getDisplayMetrics().heightPixels;
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            limit = Math.min(limit, MeasureSpec.getSize(heightSpec));
        }
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
    }

    private void position() {
        if (disposed || positioning || !dialog.isShowing()) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null || activity.isDestroyed()) {
            return;
        }
        positioning = true;
        try {
            Rect bounds = visibleBounds();
            // An empty area skips positioning, and the finally block still clears the guard.
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (!originKnown) {
                // Without a known origin, the bounds edge minus the 8dp inset is used as the
                // origin.
                originX = bounds.left - dp(8);
                originY = bounds.top - dp(8);
            }
            // Width is 480dp when expanded and 320dp when collapsed, and never wider than the
            // bounds.
            int width = expanded ? Math.min(bounds.width(), dp(480)) : Math.min(bounds.width(), dp(320));
            // The cap is 65% of the bounds height, at least 64dp but never more than the bounds;
            // at density 2, 1000px gives 650px and 80px gives 80px.
            maxHeight = Math.min(bounds.height(), Math.max(dp(64), Math.round(bounds.height() * 0.65f)));
            int measureWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            measure(measureWidth, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            int height = getMeasuredHeight();
            if (!manual) {
                // Unless the panel was dragged, it is centered horizontally and placed against the
                // top or bottom edge.
                left = bounds.left + (bounds.width() - width) / 2;
                top = dockTop ? bounds.top : bounds.bottom - height;
            }
            left = clamp(left, bounds.left, bounds.right - width);
            top = clamp(top, bounds.top, bounds.bottom - height);
            int localLeft = left - originX;
            int localTop = top - originY;
            // Skipping an unchanged update stops setAttributes from starting another layout and
            // position loop.
            if (attrs.width == width && attrs.height == height
                    && attrs.x == localLeft && attrs.y == localTop) {
                return;
            }
            attrs.width = width;
            attrs.height = height;
            attrs.x = localLeft;
            attrs.y = localTop;
            window.setAttributes(attrs);
        } finally {
            positioning = false;
        }
    }

    /**
     * When maximum is below minimum, the result is minimum.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }

    /**
     * The touch listener consumes every event, so the click listener (and tap) runs only through
     * performClick on a release that was not a drag.
     */
    void draggable(View view, Runnable tap, Runnable expand) {
        view.setOnClickListener(ignored -> tap.run());
        view.setOnTouchListener(new OnTouchListener() {
            float startX;
            float startY;
            int startLeft;
            int startTop;
            boolean dragging;

            @Override
            public boolean onTouch(View touched, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX();
                        startY = event.getRawY();
                        startLeft = left;
                        startTop = top;
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - startX;
                        float deltaY = event.getRawY() - startY;
                        // Moving past the touch slop starts a drag, and expand runs once per
                        // gesture.
                        if (!dragging && Math.hypot(deltaX, deltaY) > ViewConfiguration.get(
                                getContext()).getScaledTouchSlop()) {
                            dragging = true;
                            expand.run();
                        }
                        if (dragging) {
                            manual = true;
                            // The new corner is the start corner plus the raw finger movement;
                            // position() clamps it and stores the clamped value.
                            left = startLeft + Math.round(deltaX);
                            top = startTop + Math.round(deltaY);
                            position();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragging) {
                            touched.performClick();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture ends without a click.
                        return true;
                }
                return false;
            }
        });
    }

    void dispose() {
        // Layout callbacks that are already queued become no-ops once this flag is set.
        disposed = true;
        if (owner.getViewTreeObserver().isAlive()) {
            owner.getViewTreeObserver().removeOnGlobalLayoutListener(ownerObserver);
        }
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnGlobalLayoutListener(observer);
        }
    }
}
