/*
 * Draws a red outline, 4 pixels wide, around its own bounds and a horizontal line through their
 * vertical centre; alpha and colour filter changes go to the one Paint and trigger a redraw.
 */
package drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Outlines the scanner's framing rect (its bounds) and draws a line across its middle, where a
 * one-dimensional barcode should lie.
 */
public class FramingRectDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FramingRectDrawable() {
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, paint);
        // exactCenterY gives a float midpoint, so with top 0 and bottom 101 the line sits at 50.5.
        canvas.drawLine(bounds.left, bounds.exactCenterY(), bounds.right, bounds.exactCenterY(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because only the stroke pixels are painted.
        return PixelFormat.TRANSLUCENT;
    }
}
