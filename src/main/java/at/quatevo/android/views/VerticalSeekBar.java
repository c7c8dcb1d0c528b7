/*
 * SeekBar turned upright. The measure and size callbacks hand the base class swapped width and
 * height, and drawing rotates the canvas a quarter turn. Touches map the vertical finger position
 * to progress, with the top as maximum.
 */
package at.quatevo.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import at.quatevo.android.utils.Utils;

public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height are swapped so the base class lays out its track along the view's
		// height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base class measured with swapped specs, so its result is swapped back into this
		// view's real dimensions.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Draw the horizontal bar rotated so it runs bottom to top
		c.rotate(-90);
		// After the -90° rotation, shifting by the height along the rotated axis brings the bar
		// back into view, running bottom to top.
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Utils.l(keyCode+":"+event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Progress is the inverse of the touch position. With max 100 and height 400, a
				// touch at y=100 gives 100-25=75, the top gives 100 and the bottom gives 0.
				setProgress(getMax()-(int) (getMax() * event.getY() / getHeight()));
				// The swapped size update is run again through the base class after the progress
				// change.
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;

			default:
				break;
		}
		// Returning true consumes every event while the bar is enabled, including actions that
		// leave the progress unchanged.
		return true;
	}
}
