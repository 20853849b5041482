/*
 * Wraps a ScrollView with pull-to-refresh: when the scroll is at its top, a downward pull is
 * intercepted and a progress badge fades in and slides down with it. Releasing past 72dp shows the
 * spinner and runs onRefresh; the owner ends the state by calling refreshing(false). Interception
 * and touch handling share startX, startY, dragging and eligible across one gesture.
 */
package io.github.torvetia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

final class ScriptRefreshLayout extends FrameLayout {
    final ScrollView scroll;
    /**
     * Both hooks are set by the owner; canRefresh is checked when the gesture starts and again on
     * release.
     */
    Runnable onRefresh = () -> {};
    boolean canRefresh = true;
    private final float trigger;
    private final int slop;
    private final ProgressBar indicator;
    private float startX, startY, distance;
    /**
     * eligible is set on ACTION_DOWN and is true while the current gesture can still become a
     * pull.
     */
    private boolean dragging, refreshing, eligible;

    ScriptRefreshLayout(Context context, int progressColor) {
        super(context);
        var density = getResources().getDisplayMetrics().density;
        trigger = 72 * density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();

        scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        scroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new ProgressBar(context);
        indicator.setIndeterminateTintList(ColorStateList.valueOf(progressColor));
        var size = Math.round(40 * density);
        var padding = Math.round(8 * density);
        indicator.setPadding(padding, padding, padding, padding);
        var badge = NativeUi.shape(context, NativeUi.groupSurface(context), 24);
        indicator.setBackground(badge);
        indicator.setElevation(3 * density);
        indicator.setVisibility(GONE);
        var params = new LayoutParams(size, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        params.topMargin = padding;
        addView(indicator, params);
    }

    /**
     * Also resets alpha and offset left over from a pull, so the spinner shows at its resting
     * position.
     */
    void refreshing(boolean refreshing) {
        this.refreshing = refreshing;
        indicator.setVisibility(refreshing ? VISIBLE : GONE);
        indicator.setAlpha(1);
        indicator.setTranslationY(0);
        indicator.setContentDescription(refreshing ? "正在检查更新" : "下拉检查更新");
    }

    /**
     * A request to disallow interception is ignored while a pull may still start, so a child
     * cannot hide the move events this layout needs; requests to allow interception always pass
     * through.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // Keep intercepting while a pull gesture may still start.
        if (!disallow || !eligible || refreshing)
            super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                dragging = false;
                distance = 0;
                // Eligible only when refresh is allowed, none is running and the scroll is already
                // at its top.
                eligible = canRefresh && !refreshing && !scroll.canScrollVertically(-1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (eligible && event.getPointerCount() == 1) {
                    var dy = event.getY() - startY;
                    var dx = Math.abs(event.getX() - startX);
                    // For example, with a slop of 24px, dy 30 and dx 15 pass (30 > 22.5) and the
                    // gesture is taken over, while dx 25 fails the ratio test and ends eligibility
                    // below.
                    if (dy > slop && dy > dx * 1.5f
                            && !scroll.canScrollVertically(-1)) {
                        dragging = true;
                        return true;
                    }
                    // Moving up or sideways past the slop ends eligibility for the rest of the
                    // gesture.
                    if (dy < -slop || dx > slop) eligible = false;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only gestures taken over in onInterceptTouchEvent are handled here.
        if (!dragging) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // At density 3 the trigger is 216px: a 108px pull gives alpha 0.5 and an offset of
                // 37.8px, while a 400px pull gives alpha 1 and the capped offset of 75.6px.
                distance = Math.max(0, event.getY() - startY);
                indicator.setVisibility(VISIBLE);
                indicator.setAlpha(Math.min(1, distance / trigger));
                indicator.setTranslationY(Math.min(distance * .35f, trigger * .35f));
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (canRefresh && distance >= trigger) {
                    refreshing(true);
                    onRefresh.run();
                } else
                    refreshing(false);
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
            // A second finger aborts the pull and hides the indicator.
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = false;
                refreshing(false);
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
