/*
 * Draws one anti-aliased filled circle centred in its bounds, with a diameter equal to the shorter
 * side. The colour given at construction is kept for getFillColor, even after setAlpha or a colour
 * filter changes what is drawn.
 */
package app.editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of one colour, centred in the bounds, for colour swatches and tag colours.
 */
public class ColorCircleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int fillColor;

    public ColorCircleDrawable(int color) {
        fillColor = color;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /** A colour string such as "#ff2100", parsed with Color.parseColor. */
    public ColorCircleDrawable(String color) {
        this(Color.parseColor(color));
    }

    public int getFillColor() {
        return fillColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Bounds 80 wide by 60 high give radius 30, so the circle touches top and bottom and
        // leaves 10 px free on each side.
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // Requests a redraw so the new alpha shows without waiting for another invalidation.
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
