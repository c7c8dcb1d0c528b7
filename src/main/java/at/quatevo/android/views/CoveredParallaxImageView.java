/*
 * Renders a track's waveform as a horizontally scrolling bar image with a progress overlay.
 * loadWaveform fetches the sample array over Volley, and drawWaveform paints bars into
 * resultBitmap. getReactions then leads to drawReactions, which stamps reaction glyphs onto the
 * same bitmap, installs it as the image and scales the view in. updateScrollPerc, setValue and
 * setXScale set a target progress mPercent and reset the start time; onDraw then moves the shift
 * left from lastState toward mPercent * maxMove over mDurationMs and keeps invalidating until it
 * lands. maxMove is recomputed from the drawable width, view width and scaleX in onMeasure,
 * updateScrollPerc and drawWaveform.
 */
package at.quatevo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import at.quatevo.android.R;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.mcpVars;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws resultBitmap twice: once in full with loadedFilter (mColorLoaded), then clipped to the
 * progress width with progressFilter (mColor). It is shifted left by `left` so the playhead region
 * stays in view.
 */
public class CoveredParallaxImageView extends AppCompatImageView {

	/**
	 * Sentinel for mStartTime: when onDraw sees it, it stamps a fresh start and endTime, which
	 * restarts the scroll animation.
	 */
	private static final int UNINITIALIZED_START_TIME = -1;
	private final RectF mRect = new RectF();
	/**
	 * Target progress as a fraction; onDraw scrolls left toward mPercent * maxMove and colors that
	 * share of the view width with progressFilter.
	 */
	private float mPercent;
	public Bitmap resultBitmap;
	public float scaleX = 1; // Set this by playing track, so we can scale not to full size.
	/**
	 * Cached by onDraw on a frame where mw is still 0, and used for the progress clip rectangle.
	 */
	int mh;
	int mw;
	/**
	 * Animation window in uptimeMillis; endTime is mStartTime + mDurationMs as of the last
	 * restart.
	 */
	private long mStartTime;
	private long endTime;
	private JSONArray waveform;
	/**
	 * Base colors for progressFilter and loadedFilter; they only take effect when drawWaveform
	 * rebuilds the filters.
	 */
	private int mColor;
	private int mColorLoaded;
	private ColorFilter progressFilter;
	private ColorFilter loadedFilter;
	/**
	 * Id of the track whose waveform request succeeded; loadWaveform skips refetching for the same
	 * id, and 0 marks that nothing is drawn.
	 */
	public int loadedTrackId = 0;

	/**
	 * Current horizontal shift in bitmap pixels, read back by onDraw to seed lastState when a new
	 * animation starts.
	 */
	public float left = 0.0f;
	/**
	 * While set, updateScrollPerc drops non-seek updates, so playback ticks don't interrupt an
	 * animated seek.
	 */
	boolean seeking = false;
	/**
	 * Largest shift: intrinsic drawable width minus view width in bitmap units, e.g. 1800 - 600 /
	 * 1 = 1200, which puts the bitmap's right end at the view's right edge.
	 */
	float maxMove = 0;
	Path path = new Path();

	int q = 8;// amounts of lines to skip. (quality)
	/**
	 * Last value passed to animateView, so repeated calls with the same value don't restart the
	 * scale animation.
	 */
	boolean lastShow = false;
	/**
	 * Progress fraction where the current animation started, or where it stopped once it has
	 * landed.
	 */
	private float lastState = 0;
	/**
	 * False means onDraw still has to capture lastState from left before animating.
	 */
	private boolean finished = true;
	private int reflectionAlpha = 0;
	/**
	 * Defaults to 0, so without setDuration every move jumps straight to the target on the next
	 * frame.
	 */
	private int mDurationMs = 0;
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private boolean mIsScrolling = false;
	/**
	 * Vertical canvas scale in onDraw; drawWaveform divides y coordinates and the bitmap height by
	 * it, so the bars come out at the view's full height.
	 */
	private float scaleYfactor = 0.8f;


	/**
	 * Posted by updateScrollPerc for seeks; it only logs and invalidates, and onDraw does the
	 * actual motion.
	 */
	class ScrollWaveform implements Runnable {
		@Override
		public void run() {
			if (getDrawable() != null) {
				Log.d("runnablePerc", "perc:" + mPercent + ",mw:" + mw + ",last:" + lastState);
			}
			invalidate();
		}
	}


	/**
	 * Used by drawWaveform for the bars and by onDraw for both bitmap passes, which swap its color
	 * filter.
	 */
	private Paint paint = new Paint();
	private ScrollWaveform svRunnable;

	public CoveredParallaxImageView(Context context) {
		super(context);
	}

	public CoveredParallaxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoveredParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Created lazily by updateScrollPerc, so it binds to the looper of the thread that makes that
	 * first call.
	 */
	private Handler hScrollWaveForm;

	/**
	 * Sets a new target progress and restarts the scroll clock. With seek set, the redraw is
	 * deferred 10 ms through the handler and replaces any pending one, so a burst of seeks
	 * collapses into one invalidate.
	 */
	public void updateScrollPerc(float progress, boolean seek) {

		if (seeking && !seek) { // we are seeking and this isn't a seekupdate.
			return;
		}

		// Refresh maxMove from the current drawable; with no drawable and no earlier maxMove there
		// is nothing to scroll, so the update is dropped.
		if (getDrawable() != null) {
			maxMove = (getDrawable().getIntrinsicWidth() - getMeasuredWidth() / scaleX);
		} else {
			if (maxMove == 0.0f) {
				return;
			}
		}
		if (hScrollWaveForm == null) {
			hScrollWaveForm = new Handler();
		}
		if (svRunnable == null) {
			svRunnable = new ScrollWaveform();
		}


		finished = !mIsScrolling; // if we are already scrolling, don't set to finished, otherwise, we are good.
		seeking = seek;
		mPercent = progress;
		mIsScrolling = true;


		if (seek) {
			mStartTime = UNINITIALIZED_START_TIME;
			hScrollWaveForm.removeCallbacks(svRunnable);
			hScrollWaveForm.postDelayed(svRunnable, 10);
		} else {
			mStartTime = UNINITIALIZED_START_TIME;
			invalidate();
		}


	}

	@Override
	protected void onDraw(Canvas canvas) {

		// A reset start time restarts the window here; with mDurationMs 0, endTime equals the
		// start, so the landing branch below ends the move at once.
		if (mStartTime == UNINITIALIZED_START_TIME) {
			mStartTime = SystemClock.uptimeMillis();
			endTime = mStartTime + mDurationMs;
		}

		if (mw == 0) {
			mw = getMeasuredWidth();
			mh = getMeasuredHeight();
		}


		long currentTime = SystemClock.uptimeMillis();
		float currentPercentage = 0.0f;
		// If neither branch below runs (maxMove or mDurationMs not positive before endTime), left
		// stays unchanged and this 1.0 is added to lastState for the clip width.
		float currentCappedPercentage = 1.0f;

		// Scrolling has ended
		if (currentTime >= endTime || mPercent <= 0.0f) {
			// Landing: the shift snaps to mPercent * maxMove and currentCappedPercentage becomes
			// 0, so the clip covers mPercent of the view width. Example: mw 600, mPercent 0.5 and
			// maxMove 1200 give left 600 and 300 colored view pixels.
			mIsScrolling = false;
			finished = true;
			seeking = false;
			currentPercentage = mPercent;
			lastState = currentPercentage;
			currentCappedPercentage = mPercent - currentPercentage;
			left = mPercent * maxMove;
			Log.d("left", ":" + left);
		} else if (maxMove > 0 && mDurationMs > 0) {


			// Runs once per animation: left still holds the shift on screen, so dividing it by
			// maxMove gives the fraction to animate from.
			if (!finished || seeking) {
				lastState = left / maxMove;
				finished = true;
			}

			// Linear time fraction, 0 at the start and 1 at endTime.
			currentPercentage = (currentTime - mStartTime) / (1.0f * mDurationMs);

			if (interpolator != null && seeking) {
				// dest is 1 unless setDuration changed mDurationMs after the start was stamped;
				// the interpolator only shapes seeks.
				float dest = (endTime - mStartTime) / (1.0f * mDurationMs);
				currentPercentage = interpolator.getInterpolation(currentPercentage / dest) * dest;


				// Both branches move linearly from lastState to mPercent: lastState 0.2, mPercent
				// 0.6 and fraction 0.5 give 0.2 + 0.2 = 0.4 of maxMove.
				currentCappedPercentage = currentPercentage * (mPercent - lastState);
				left = maxMove * (lastState + currentCappedPercentage);
			} else {
				currentCappedPercentage = currentPercentage * (mPercent - lastState);
				left = maxMove * (lastState + currentCappedPercentage);
			}
		}


		if (resultBitmap != null && !resultBitmap.isRecycled()) {


			// The scale is applied before the shift, so left is in bitmap pixels. The full bitmap
			// is drawn with loadedFilter, and only the clipped progress part is redrawn over it
			// with progressFilter.
			canvas.scale(scaleX, scaleYfactor);

			canvas.translate(-left, 0);

			paint.setColorFilter(loadedFilter);
			canvas.drawBitmap(resultBitmap, 0, 0, paint);

			// Clip a rectangle from left to right.

			mRect.set(left, 0, left + mw * (lastState + currentCappedPercentage) / scaleX, mh / scaleYfactor);
			// The rectangle starts at left, so it begins at the view's left edge; its height mh /
			// scaleYfactor covers the whole bitmap under the vertical scale.
			path.reset();
			path.addRect(mRect, Path.Direction.CW);

			canvas.clipPath(path);
			paint.setColorFilter(progressFilter);
			canvas.drawBitmap(resultBitmap, 0, 0, paint);

		}
		super.onDraw(canvas);
		// Keep requesting frames until the landing branch clears mIsScrolling.
		if (mIsScrolling) {
			invalidate();
		}
	}


	public void setLoaded(float percentLoaded) {
		mLoaded = percentLoaded;
	}


	/**
	 * Jumps or animates to progress and bypasses the seek guard; with duration false, the old
	 * start and endTime are kept, so if that window has passed, the next frame lands directly on
	 * progress.
	 */
	public void setValue(float progress, boolean duration) {
		mPercent = progress;
		finished = true;
		seeking = false;
		mIsScrolling = true;
		if (duration) {
			mStartTime = UNINITIALIZED_START_TIME;
		}

		invalidate();
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setDuration(int durationMs) {
		mDurationMs = durationMs;
	}

	/**
	 * Reuses the drawn bitmap when this track id is already loaded; otherwise it stores the colors
	 * and scale and fetches the waveform, using Sc.getWaveformDataUrl instead of waveform_url when
	 * waveform_data is present. loadedTrackId is set only in the success callback.
	 */
	public void loadWaveform(JSONObject track, int color, int colorLoaded,
							 float newScaleX) {


		if (loadedTrackId == track.optInt("id")) {
			invalidate();
			return;
		}
		mColor = color;
		mColorLoaded = colorLoaded;
		scaleX = newScaleX;


		String url = track.optString("waveform_url");
		if (track.has("waveform_data")) {
			url = Sc.getWaveformDataUrl(track);
		}

		JsonArrayRequest waveformRequest = new JsonArrayRequest(com.android.volley.Request.Method.GET, url,
				null,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						loadedTrackId = track.optInt("id");

						setWaveformData(response);
						// Reactions are fetched only after the bars exist, since drawReactions
						// paints onto resultBitmap.
						getReactions(track);
					}
				},
				null
		);

		mcpVars.sInstance.addToRequestQueue(waveformRequest);
	}

	public void getReactions(JSONObject track) {
		// The track's reactions path is appended to Sc.apiHost and passed through Sc.getAuthUrl.
		String url = Sc.getAuthUrl(Sc.apiHost + "/" + track.optString("reactions"));


		JsonArrayRequest reactionsRequest = new JsonArrayRequest(com.android.volley.Request.Method.GET, url,
				null,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray reactions) {
						 drawReactions(track, reactions);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Without reactions the waveform is still shown and scrolls.
						drawReactions(track, new JSONArray());
					}
				}
		);

		mcpVars.sInstance.addToRequestQueue(reactionsRequest);
	}

	/**
	 * Paints reaction glyphs straight into resultBitmap, so onDraw's SRC_IN filters tint them like
	 * the bars. It then installs the bitmap as the image and refreshes maxMove through
	 * updateScrollPerc, now that a drawable exists.
	 */
	private void drawReactions(JSONObject track, JSONArray reactions) {
		// Null when drawWaveform returned before creating the bitmap, e.g. at height 0.
		if (resultBitmap == null ) {
			return;
		}
		if (reactions.length() > 0) {

			Paint paint = new Paint();
			paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small) / 1.5f);
			paint.setAntiAlias(true);

			Canvas c = new Canvas(resultBitmap);
			for (int i = 0; i < reactions.length(); i++) {

				JSONObject reData = reactions.optJSONObject(i);
				String emoji = getReactionEmoji(reData.optInt("reaction"));
				float duration = track.optLong("duration") * 1000; // the API gives seconds

				float position = reData.optInt("reaction_position");
				// Both values are scaled by 1000, so fraction is position over track duration:
				// position 50 on a 200 s track gives 0.25, which is x = 450 on an 1800-pixel
				// bitmap.
				float fraction = (1000.0f * position) / (duration);
				float left = fraction * c.getWidth() ;

				// Baseline y of each glyph in bitmap pixels; all reactions share one row.
				float reactTop = 32;

				c.drawText(emoji, left, reactTop, paint);


			}
		}
		setImageBitmap(resultBitmap);

		 invalidate();
		animateView(true);
		updateScrollPerc(mPercent, false); /* REDRAW FOR PROGRESS */
	}



	/**
	 * Codes 1 and 4 map to swapped resources, and codes outside 1 to 6 get the same resource as 4.
	 */
	private String  getReactionEmoji(int reaction) {
		switch (reaction) {
			case 1:
				return getResources().getString(R.string.react4);
			case 2:
				return getResources().getString(R.string.react2);
			case 3:
				return getResources().getString(R.string.react3);
			case 4:
				return getResources().getString(R.string.react1);
			case 5:
				return getResources().getString(R.string.react5);
			case 6:
				return getResources().getString(R.string.react6);
			default:
				return getResources().getString(R.string.react1);


		}
	}

	/**
	 * Stores the samples and draws them; any exception from drawing is printed and swallowed.
	 */
	public void setWaveformData(JSONArray data) {
		waveform = data;
		try {
			drawWaveform();
		} catch (IllegalArgumentException el) {
			el.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setQ(int q) {
		this.q = q;
	}

	/**
	 * Rebuilds the color filters, then renders one bar per q samples into resultBitmap, 8 bitmap
	 * pixels apart.
	 */
	private void drawWaveform() {
		// draw.
		progressFilter = new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN);
		loadedFilter = new PorterDuffColorFilter(mColorLoaded, PorterDuff.Mode.SRC_IN);


		paint.setColor(Color.BLACK);
		paint.setColorFilter(null);
		paint.setStrokeWidth(1);

		paint.setAntiAlias(false);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		paintW.setStrokeWidth(1);
		paintW.setStyle(Paint.Style.FILL_AND_STROKE);

		// A copy of the bar paint whose color is paintW's color combined with reflectionAlpha; it
		// is used for one of each bar's two rects when reflections are on.
		Paint darkerPaint = new Paint(paint);

		darkerPaint.setStrokeWidth(1);
		darkerPaint.setColor(transparentColor(paintW.getColor(), reflectionAlpha));

		// This is the full measured height. Before layout it is 0 and nothing is drawn, so the track
		// counts as not loaded and its next load draws it.
		int height = getMeasuredHeight();

		if (height == 0) {
			loadedTrackId = 0;
			return;
		}
		int lineWidth;

		// Bars are 4 pixels wide above scaleX 2 and 3 otherwise, which leaves a gap in each
		// 8-pixel slot.
		if (scaleX > 2) {
			lineWidth = 4; // for large widths, make the line along..
		} else {
			lineWidth = 3;
		}
		// Created once, waveform.length() * 8 / q wide and height / scaleYfactor tall, and later
		// waveforms are drawn into it at that size. Example: 1800 samples, q 8 and height 100 give
		// 1800 × 125.
		if (resultBitmap == null) {
			resultBitmap = Bitmap.createBitmap(waveform.length() * 8 / q, (int) (height / scaleYfactor), Bitmap.Config.ARGB_8888);
		}

		Canvas c = new Canvas(resultBitmap);

		// Clear to fully transparent so the previous track's bars and reactions don't remain.
		c.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
		// We want to skip every 8 to increase speed.

		for (int i = 0; i < (waveform.length() / q); i++) {

			float x = i * 8.0f; // 8 pixels per item.
			// Samples are scaled from a 0..260 range in integer math: sample 130 at height 100
			// gives 50.
			int barHeight = waveform.optInt(i * q) * height / 260;

			if (reflectionAlpha > 0) {
				// With reflections, each bar is split at mid-height into a darkerPaint rect and a
				// paint rect.
				c.drawRect(x, (height / 2.0f) / scaleYfactor, x + lineWidth, barHeight / scaleYfactor, darkerPaint);
				c.drawRect(x, (height - barHeight) / scaleYfactor, x + lineWidth, (height / 2.0f) / scaleYfactor, paint);// top full left.
			} else {
				// y values are divided by scaleYfactor, so after onDraw's 0.8 scale the bar rises
				// barHeight from the bottom edge: at height 100 it spans 125 to 62.5 in the bitmap
				// and 100 to 50 on screen.
				c.drawRect(x, height / scaleYfactor, x + lineWidth, (height - barHeight) / scaleYfactor, paint);// top full left.
			}
			// now we just have to scale the canvas according to the width. :-)
		}

		// onDraw moves to the current progress while mIsScrolling is set.
		mIsScrolling = true;
		if (getDrawable() != null) {
			maxMove = (getDrawable().getIntrinsicWidth() - getMeasuredWidth() / scaleX);
		}

		invalidate();
		animateView(true);
	}

	private Paint paintW = new Paint();
	private float mLoaded = 1.0f;


	/**
	 * maxMove depends on the measured width, so it is refreshed after every measure.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getDrawable() != null) {
			maxMove = (getDrawable().getIntrinsicWidth() - getMeasuredWidth() / scaleX);
		}
		invalidate();
	}

	/**
	 * Scales the view vertically in or out.
	 *
	 * @param show whether the view is shown
	 */
	public void animateView(boolean show) {
		// Same visibility as last time, so there is nothing to animate.
		if (lastShow == show) {
			return;
		}
		lastShow = show;

		// With reflections the scale pivots near mid-height, where the bars split; otherwise it
		// pivots at the bottom, where the bars start.
		if (reflectionAlpha > 0) {
			setPivotY(getMeasuredHeight() / 1.9f);
		} else {
			setPivotY(getMeasuredHeight());
		}

		animate()
				.setDuration(1000)
				.setInterpolator(new OvershootInterpolator()) // nice little jump.
				.scaleY(show ? 1.0f : 0.0f);

	}

	/**
	 * A new scale changes maxMove, so this reruns updateScrollPerc as a seek at the current
	 * progress and animates to the new shift.
	 */
	public void setXScale(float xScale) {
		scaleX = xScale;
		updateScrollPerc(mPercent, true);
	}

	/**
	 * Read by drawWaveform and animateView, so it has to be set before the waveform is drawn.
	 */
	public void setReflectionAlpha(int i) {
		reflectionAlpha = i;
	}

	/**
	 * Keeps the low 24 RGB bits of color and ORs alpha in unshifted; transparentColor below has
	 * the same body.
	 */
	public static int darkenColor(int color, int alpha) {

		return (color & 0x00FFFFFF) | alpha;
	}


	public static int transparentColor(int color, int alpha) {

		return (color & 0x00FFFFFF) | alpha;
	}


}
