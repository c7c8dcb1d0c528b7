package at.quatevo.android.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import at.quatevo.android.R;
import at.quatevo.android.utils.ExposedPathParser;

/**
 * Draws the logo (R.string.logo_path, in a 100 x 100 box) as a line that traces itself once
 * start() is called. Before start() nothing is drawn.
 */
public class AnimatedSvgView extends View {
    private static final float VIEWPORT = 100f;
    private static final long TRACE_MILLIS = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path traced = new Path();
    private final PathMeasure measure = new PathMeasure();
    private Path logo;
    private float fraction = 0f;

    public AnimatedSvgView(Context context) {
        this(context, null);
    }

    public AnimatedSvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void start() {
        // The logo is scaled from its 100 x 100 box to the view's size.
        logo = ExposedPathParser.createPathFromPathData(getResources().getString(R.string.logo_path));
        Matrix scale = new Matrix();
        scale.setScale(getWidth() / VIEWPORT, getHeight() / VIEWPORT);
        logo.transform(scale);
        paint.setStrokeWidth(getWidth() / 25f);

        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(TRACE_MILLIS);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (logo == null) {
            return;
        }
        // Each contour of the logo is traced to the same fraction of its length.
        traced.reset();
        measure.setPath(logo, false);
        do {
            measure.getSegment(0, measure.getLength() * fraction, traced, true);
        } while (measure.nextContour());
        canvas.drawPath(traced, paint);
    }
}
