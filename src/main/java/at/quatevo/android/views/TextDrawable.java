/*
 * Drawable that paints a tile for a label: a dimmed backdrop with either one icon glyph or up to
 * two outlined two-letter badges. The constructor splits the text into words, picks the text size,
 * and derives a background color from the first letters. draw reads those same fields to place the
 * badges diagonally around the center. setAlpha and setColorFilter reach only the letter paint,
 * not the backdrop or the outlines.
 */
package at.quatevo.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

public class TextDrawable extends Drawable {
    private final Paint paint,paintLine;
    private final Paint paintBg;
    private final String text;
    private final String art;
    private final Context ctx;

    /**
     * Split of the label into words; the two-letter badges and the color hash are built from the
     * first two entries.
     */
    private String[] words;

    public TextDrawable(Context context, String text, String art) {
        this.text = text;
        this.art = art;
        ctx = context;
        paint = new Paint();
        paintLine = new Paint();
        // With no space in the text, it falls back to a camel-case split, so "MyApp" becomes
        // ["My", "App"] and still yields two badges.
        words = text.split(" ");
        if(words.length == 1)
            words = text.split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])");

        paint.setColor(Color.WHITE);
        paintLine.setColor(Color.WHITE);
        paintLine.setStrokeWidth(2);
        paintLine.setStyle(Paint.Style.STROKE);

        float textsize;

        // Short single labels of at most three characters, such as "Foo", get the large 170 size;
        // "Mail" or "Hello World" get 110.
        if ((words.length <= 1 && text.length() <= 3)) {
            textsize = 170.0f;
        } else {
            textsize = 110.0f;
        }

        paint.setTextSize(textsize);

        paint.setAntiAlias(true);

        // A label whose art starts with an underscore is drawn as one icon glyph in the icon
        // typeface instead of as letters.
        if(art.startsWith("_"))
            paint.setTypeface(mcpVars.miIcons);

        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign((words.length > 1 || art.startsWith("_")) ? Paint.Align.CENTER : Paint.Align.CENTER);

        // The hash adds the char codes of the first two letters of each badge source, so the same
        // label always gets the same color. For example, "Hello World" gives 'H'+'e'+'W'+'o' =
        // 72+101+87+111 = 371, and the index is (371+12) modulo the palette length. Words shorter
        // than two characters add nothing.
        int hash = 0;

        if(words[0].length() > 1) {
            hash += words[0].charAt(0) + words[0].charAt(1);
        }

        if(words.length > 1 && words[1].length() > 1) {
            hash += words[1].charAt(0) + words[1].charAt(1);
        } else if(text.length() > 3) {
            // A single word longer than three characters takes its third and fourth characters,
            // which are the same ones its second badge shows.
            hash += text.charAt(2) + text.charAt(3);
        }

        // Background color, picked from the first letters
        paintBg = new Paint();

        int color = Utils.holoColorsRes[(hash+12) % Utils.holoColorsRes.length];
        paintBg.setColor(context.getResources().getColor(color));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // The masked color caps the alpha at 0x77 and darkens the RGB channels for the backdrop.
        // The original color is then restored, so the badge fills drawn later use the full color.
        int bgColor = paintBg.getColor();

        paintBg.setColor(bgColor & 0x77444444);
        canvas.drawRect(0,0,bounds.width(), bounds.height(), paintBg);
        paintBg.setColor(bgColor);

        int count = canvas.save();
        canvas.translate(bounds.left, bounds.top);

        float x = bounds.width()/2;
        // The baseline sits half the ascent-plus-descent below the vertical middle, because the
        // ascent is negative; this centers the glyphs vertically on the tile.
        float y = bounds.height()/2-(paint.descent() + paint.ascent()) / 2;

        if(art.startsWith("_")) {
            canvas.drawText(art.substring(1), x, y, paint);
        } else {
            // For two-part labels, the badges shift diagonally by x/3.3. With a width of 300, x is
            // 150 and the offset is about 45.5, so the first badge centers up-left and the second
            // down-right.
            float offset = words.length > 1 || text.length() > 3 ? x/3.3f : 0;

            Paint.FontMetrics fm = new Paint.FontMetrics();
            paint.getFontMetrics(fm);

            if(words.length > 1 && words[1].length() > 1) {
                String txt = words[1].substring(0,2);

                int roundSize = 5;
                int add = 0;
                // Each badge draws a filled rectangle in the background color, then a 2px white
                // outline over it, then the text. The box reaches 5px beyond the text on both
                // sides and below the baseline, and runs from fm.top+20 above the baseline.
                canvas.drawRect(new RectF(x + offset - roundSize - paint.measureText(txt) / 2, (int) y + offset + fm.top + 20 - add, x + offset + paint.measureText(txt) / 2 + roundSize,  (int) y + offset + roundSize - add), paintBg);
                canvas.drawRect(new RectF(x + offset - roundSize - paint.measureText(txt) / 2, (int) y + offset + fm.top + 20 - add, x + offset + paint.measureText(txt) / 2 + roundSize,  (int) y + offset + roundSize - add), paintLine);
                canvas.drawText(txt, x + offset, y + offset - add, paint);
            } else if(text.length() > 3) {
                // For "hello", this badge shows "Ll": the third character is upper-cased and the
                // fourth is kept as is, while the first badge shows "he".
                String txt = text.substring(2,3).toUpperCase() + text.substring(3,4);
                int roundSize = 5;
                int add = 0;
                canvas.drawRect(new RectF(x + offset - roundSize - paint.measureText(txt) / 2, y + offset + fm.top + 20 - add, x + offset + paint.measureText(txt) / 2 + roundSize,  y + offset + roundSize - add), paintBg);
                canvas.drawRect(new RectF(x + offset - roundSize - paint.measureText(txt) / 2, y + offset + fm.top + 20 - add, x + offset + paint.measureText(txt) / 2 + roundSize,  y + offset + roundSize - add), paintLine);
                canvas.drawText(txt, x + offset, y + offset - add, paint);
            }

            // The first badge is drawn last, so where the two boxes overlap it covers the second
            // one.
            if(words[0].length() > 1) {
                int roundSize = 5;
                int add = 0;
                String txt = words[0].substring(0,2);
                canvas.drawRect(new RectF(x - offset - roundSize - paint.measureText(txt) / 2, y - offset + fm.top + 20 - add, x - offset + paint.measureText(txt) / 2 + roundSize,  y - offset + roundSize - add), paintBg);
                canvas.drawRect(new RectF(x - offset - roundSize - paint.measureText(txt) / 2, y - offset + fm.top + 20 - add, x - offset + paint.measureText(txt) / 2 + roundSize,  y - offset + roundSize - add), paintLine);
                canvas.drawText(txt, x - offset, y - offset - add, paint);
            }
        }

        // Restoring to the saved count undoes the translate, so the canvas state does not leak to
        // later drawing.
        canvas.restoreToCount(count);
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
