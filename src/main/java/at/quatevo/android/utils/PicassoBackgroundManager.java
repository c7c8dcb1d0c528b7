package at.quatevo.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Sets the activity's window background from an image URL, loaded with Picasso a short while
 * after the last request, so quickly moving through items loads only where the selection rests.
 */
public class PicassoBackgroundManager {
    private static final int BACKGROUND_UPDATE_DELAY = 500;
    private static final int DIM_COLOR = 0xFF777777;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPending;
    private boolean mDim;

    // Picasso holds targets weakly, so this one is kept as a field.
    private final Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), bitmap);
            if (mDim) {
                drawable.setColorFilter(DIM_COLOR, PorterDuff.Mode.MULTIPLY);
            }
            mActivity.getWindow().setBackgroundDrawable(drawable);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Utils.l("background failed: ", e);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    public PicassoBackgroundManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Values that are not http(s) URLs (such as "_icon" names) are ignored. dim darkens the
     * image so text on top stays readable.
     */
    public void updateBackgroundWithDelay(final String url, final boolean dim) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
        }
        mPending = new Runnable() {
            @Override
            public void run() {
                mDim = dim;
                DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
                Picasso.get().load(url)
                        .resize(metrics.widthPixels, metrics.heightPixels)
                        .centerCrop()
                        .into(mTarget);
            }
        };
        mHandler.postDelayed(mPending, BACKGROUND_UPDATE_DELAY);
    }
}
