/*
 * Lays out visible children in rows, left to right or mirrored under RTL. A new row starts when
 * the next child plus the gap would exceed the content width. The same gap separates children and
 * rows, each row is as tall as its tallest child, and children are centred vertically in it.
 * onMeasure and onLayout apply the same wrapping rule so their row breaks agree, and layoutRow
 * places the children of one row.
 */
package io.github.torvetia;

import android.content.Context;
import android.view.ViewGroup;

final class ScriptCommandLayout extends ViewGroup {
    private final int gap;

    ScriptCommandLayout(Context context) {
        super(context);
        // 8 dp converted to pixels, for example 22 px at density 2.75.
        this.gap = Math.round(8 * getResources().getDisplayMetrics().density);
    }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * A child always fits when it opens a row, even if it is wider than the available width.
     * Example: with 300 px available and an 8 px gap, children of 140 and 140 share a row (288),
     * and a third child of 20 wraps because 316 exceeds 300. An unspecified width becomes
     * Integer.MAX_VALUE, so nothing wraps.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int horizontal = getPaddingLeft() + getPaddingRight();
        boolean unbounded = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED;
        int available = unbounded ? Integer.MAX_VALUE
                : Math.max(0, MeasureSpec.getSize(widthSpec) - horizontal);
        int rowWidth = 0;
        int rowHeight = 0;
        int maxWidth = 0;
        int height = 0;
        int state = 0;
        boolean rowUsed = false;
        for (int index = 0; index < getChildCount(); index++) {
            var child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthSpec, heightSpec);
            int width = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            state = combineMeasuredStates(state, child.getMeasuredState());
            if (rowUsed && rowWidth + gap + width > available) {
                maxWidth = Math.max(maxWidth, rowWidth);
                height += rowHeight + gap;
                rowWidth = 0;
                rowHeight = 0;
                rowUsed = false;
            }
            rowWidth += (rowUsed ? gap : 0) + width;
            rowHeight = Math.max(rowHeight, childHeight);
            rowUsed = true;
        }
        // Height adds a gap after every completed row but none after the last. The children's
        // combined state is shifted so its height bits land in the height state.
        maxWidth = Math.max(maxWidth, rowWidth) + horizontal;
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSizeAndState(Math.max(maxWidth, getSuggestedMinimumWidth()), widthSpec, state),
                resolveSizeAndState(Math.max(height, getSuggestedMinimumHeight()), heightSpec,
                        state << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Uses the final bounds instead of the measure spec. Each row is placed once the next child
     * breaks it, and the last row after the loop.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int available = Math.max(0, right - left - getPaddingLeft() - getPaddingRight());
        int y = getPaddingTop();
        int rowHeight = 0;
        int rowWidth = 0;
        int rowStart = 0;
        boolean rowUsed = false;
        for (int index = 0; index < getChildCount(); index++) {
            var child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (rowUsed && rowWidth + gap + width > available) {
                layoutRow(rowStart, index, y, rowHeight);
                y += rowHeight + gap;
                rowHeight = 0;
                rowWidth = 0;
                rowStart = index;
                rowUsed = false;
            }
            rowWidth += (rowUsed ? gap : 0) + width;
            rowHeight = Math.max(rowHeight, height);
            rowUsed = true;
        }
        layoutRow(rowStart, getChildCount(), y, rowHeight);
    }

    /**
     * Under RTL, x starts at the right padding edge and each child is placed to its left. childTop
     * centres the child in the row: a 40 px child in a 48 px row sits 4 px down.
     */
    private void layoutRow(int start, int end, int y, int height) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int x = rtl ? getWidth() - getPaddingRight() : getPaddingLeft();
        for (int index = start; index < end; index++) {
            var child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            int width = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childLeft = rtl ? x - width : x;
            int childTop = y + (height - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + width, childTop + childHeight);
            x += (rtl ? -1 : 1) * (width + gap);
        }
    }
}
