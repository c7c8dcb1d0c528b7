/*
 * Picasso transformation whose transform returns the source bitmap as is, with the constant cache
 * key "lowpoly" for every gradientThresh value.
 */
package at.quatevo.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class LowPolyTransform implements Transformation {

    private final int gradientThresh;

    public LowPolyTransform(Context ctx) {
        this(ctx, 20);
    }

    public LowPolyTransform(Context ctx, int gradientThresh) {
        this.gradientThresh = gradientThresh;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        return source;
    }

    @Override
    public String key() {
        return "lowpoly";
    }
}
