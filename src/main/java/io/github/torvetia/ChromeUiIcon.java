package io.github.torvetia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A named icon for the module's UI in Chrome. No artwork ships: each name draws a plain placeholder,
 * one solid shape picked from the name, so different icons stay apart. It is tinted like any
 * drawable; without a tint it is opaque black.
 */
final class ChromeUiIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private final int shape;
    private ColorStateList tint;
    private int alpha = 0xFF;

    ChromeUiIcon(Context context, String name) {
        size = NativeUi.dp(context, 24);
        shape = Math.floorMod(name == null ? 0 : name.hashCode(), 4);
        paint.setColor(Color.BLACK);
    }

    /** The icon of the module's entries in Chrome's menus: ad blocking or userscripts. */
    static ChromeUiIcon menu(Context context, boolean adblock) {
        return new ChromeUiIcon(context, adblock ? "广告拦截" : "用户脚本");
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The shape keeps a sixth of the box free on each side, like a 24 dp icon's live area.
        float inset = Math.min(bounds.width(), bounds.height()) / 6f;
        float left = bounds.left + inset;
        float top = bounds.top + inset;
        float right = bounds.right - inset;
        float bottom = bounds.bottom - inset;
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        switch (shape) {
            case 0 -> canvas.drawCircle(centerX, centerY, Math.min(right - left, bottom - top) / 2f, paint);
            case 1 -> canvas.drawRoundRect(left, top, right, bottom, inset / 2f, inset / 2f, paint);
            default -> {
                path.reset();
                if (shape == 2) {
                    path.moveTo(centerX, top);
                    path.lineTo(right, centerY);
                    path.lineTo(centerX, bottom);
                    path.lineTo(left, centerY);
                } else {
                    path.moveTo(centerX, top);
                    path.lineTo(right, bottom);
                    path.lineTo(left, bottom);
                }
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setTintList(ColorStateList tint) {
        this.tint = tint;
        onStateChange(getState());
    }

    @Override
    public boolean isStateful() {
        return tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = tint == null ? Color.BLACK : tint.getColorForState(state, tint.getDefaultColor());
        color = Color.argb(Color.alpha(color) * alpha / 0xFF, Color.red(color), Color.green(color), Color.blue(color));
        if (paint.getColor() == color) return false;
        paint.setColor(color);
        invalidateSelf();
        return true;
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
