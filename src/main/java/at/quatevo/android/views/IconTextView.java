/*
 * Text view that, outside the layout editor, draws its text in the shared icon typeface from
 * mcpVars.miIcons, so its characters show as icon glyphs.
 */
package at.quatevo.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import at.quatevo.android.R;
import at.quatevo.android.utils.mcpVars;

public class IconTextView extends androidx.appcompat.widget.AppCompatTextView {
    public IconTextView(Context context) {
        super(context);
        if (!isInEditMode())
            setTypeface(mcpVars.miIcons);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled attribute array is read and then recycled, so it goes back to the framework's
        // pool rather than being held by the view.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView, 0, 0);

        a.getBoolean(0, false);
        // The edit-mode check keeps the layout preview from applying the shared typeface.
        if (!isInEditMode())
            setTypeface(mcpVars.miIcons);

        a.recycle();
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView, 0, 0);

        a.getBoolean(0, false);
        if (!isInEditMode())
            setTypeface(mcpVars.miIcons);

        a.recycle();
    }
}
