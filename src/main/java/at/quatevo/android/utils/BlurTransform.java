package at.quatevo.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the loaded image with RenderScript's intrinsic blur. The
 * RenderScript context is created once per instance, in the constructor.
 */
public class BlurTransform implements Transformation {

    private final float radius;

    RenderScript rs;

    public BlurTransform(Context ctx) {
        // The default radius is 10. ScriptIntrinsicBlur accepts radii above 0 and up to 25.
        this(ctx, 10f);
    }

    public BlurTransform(Context ctx, float radius) {
        this.radius = radius;
        this.rs = RenderScript.create(ctx);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        
        // The blurred pixels are copied into this bitmap, and it is returned in place of source.
        Bitmap blurredTrans = Bitmap.createBitmap(source);

        // The script uses U8_4 elements, so source must be a four-byte-per-pixel bitmap.
        Allocation input = Allocation.createFromBitmap(rs, source, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation output = Allocation.createTyped(rs, input.getType());
        // Load up an instance of the specific script that we want to use.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);

        // Set the blur radius
        script.setRadius(radius);

        // Start the ScriptIntrinisicBlur
        script.forEach(output);

        // Copy the output to the blurred bitmap
        output.copyTo(blurredTrans);
        input.destroy();
        output.destroy();
        script.destroy();
        // A new bitmap replaces source, which the image loader then expects recycled.
        if (blurredTrans != source) {
            source.recycle();
        }
        return blurredTrans;
    }

    @Override
    public String key() {
        return "blur" + radius;
    }
}
