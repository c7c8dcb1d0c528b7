package at.quatevo.android.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import at.quatevo.android.utils.mcpVars;

/**
 * Draws a short text centred in a square of the given size. Text starting with "_" is a Material
 * Icons name ("_home"), drawn with the icon font from mcpVars. Sets its own bounds, so it can go
 * straight into setCompoundDrawables.
 */
public class IconTextDrawable extends Drawable {
    private final Paint paint;
    private final String text;
    private final int size;

    public IconTextDrawable(String text, float size) {
        this(text, size, Color.GRAY);
    }

    public IconTextDrawable(String text, float size, int color) {
        this.size = Math.round(size);
        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        if (text.startsWith("_")) {
            this.text = text.substring(1);
            paint.setTypeface(mcpVars.miIcons);
        } else {
            this.text = text;
        }
        setBounds(0, 0, this.size, this.size);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float x = bounds.exactCenterX();
        // ascent is negative: moves the baseline so the glyph's middle sits on the centre
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, x, y, paint);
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
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
