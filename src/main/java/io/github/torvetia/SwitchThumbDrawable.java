package io.github.torvetia;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The thumb of NativeUi's switches: a disc in a box as wide as the checked disc and as tall as the
 * track. The disc is full size when checked and two thirds of it when not, and takes its colour
 * from the state list, so checked, unchecked and disabled look different.
 */
final class SwitchThumbDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ColorStateList colors;
    private final int diameter;
    private final int height;
    private boolean checked;
    private int alpha = 255;

    SwitchThumbDrawable(ColorStateList colors, int diameter, int height) {
        this.colors = colors;
        this.diameter = diameter;
        this.height = height;
        paint.setColor(colors.getDefaultColor());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = (checked ? diameter : diameter * 2f / 3f) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean nowChecked = false;
        for (int value : state) {
            if (value == android.R.attr.state_checked) nowChecked = true;
        }
        int color = colors.getColorForState(state, colors.getDefaultColor());
        color = Color.argb(Color.alpha(color) * alpha / 255, Color.red(color), Color.green(color), Color.blue(color));
        if (nowChecked == checked && color == paint.getColor()) return false;
        checked = nowChecked;
        paint.setColor(color);
        invalidateSelf();
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return diameter;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        onStateChange(getState());
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
