/*
 * Binds a media description to a leanback ImageCardView: setupCardView fills the title, a content
 * line of duration and subtitle, a badge and a main image. Remote images load through Picasso into
 * two targets that the holder keeps as fields. The main image target also tints the info area from
 * a palette of the loaded bitmap, or with a random color when loading fails. The state set through
 * setState chooses the default badge and decides whether attachView and detachView start or stop
 * an animated badge, so it should be set before setupCardView; detachView also cancels this card's
 * pending loads.
 */
package at.quatevo.android.ui.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import androidx.palette.graphics.Palette;

import at.quatevo.android.ui.MediaItemViewHolder;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.TextDrawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class CardViewHolder extends Presenter.ViewHolder {

    /**
     * The holder's view, cast in the constructor, so the view passed in must be an ImageCardView.
     */
    private final ImageCardView mCardView;
    /**
     * Playback state passed to MediaItemViewHolder.getDrawableByState. In STATE_PLAYING an
     * animated badge is started and stopped; a badge loaded from the description's URL is not
     * animated.
     */
    private int mItemState;

    /**
     * Size passed to setMainImageDimensions on every setupCardView call.
     */
    private static final int CARD_WIDTH = 280;
    private static final int CARD_HEIGHT = 280;

    public CardViewHolder(View view) {
        super(view);
        mCardView = (ImageCardView) view;
        mItemState = MediaItemViewHolder.STATE_NONE;
    }

    public int getState() {
        return mItemState;
    }

    public void setState(int state) {
        mItemState = state;
    }

    /**
     * Restarts the badge animation only when the state is playing and the badge is an
     * AnimationDrawable; a URL-loaded BitmapDrawable badge is left alone.
     */
    public void attachView() {
        // The playing state shows an animated badge
        if (mItemState == MediaItemViewHolder.STATE_PLAYING && mCardView.getBadgeImage() instanceof AnimationDrawable) {
            AnimationDrawable d = (AnimationDrawable) mCardView.getBadgeImage();
            if (d != null) {
                d.start();
            }
        }

    }

    public void detachView() {
        // The playing state shows an animated badge
        if (mItemState == MediaItemViewHolder.STATE_PLAYING && mCardView.getBadgeImage() instanceof AnimationDrawable) {
            AnimationDrawable d = (AnimationDrawable) mCardView.getBadgeImage();
            if (d != null) {
                d.stop();
            }
        }

        // Cancelling both targets keeps a late load from landing on a card that has since been
        // rebound to another item.
        Picasso.get().cancelRequest(mBadgeTarget);
        Picasso.get().cancelRequest(mMainImageTarget);
    }

    public void setBadgeImage(Drawable o) {
        mCardView.setBadgeImage(o);
    }

    /**
     * Sets the loaded bitmap as the badge; on prepare or failure the badge stays as setupCardView
     * left it, cleared to null.
     */
    private Target mBadgeTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mCardView.setBadgeImage(
                    new BitmapDrawable(mCardView.getContext().getResources(),
                            bitmap));
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }
    };

    /**
     * Receives the icon URI load started in setupCardView and fills the main image and info-area
     * color.
     */
    private Target mMainImageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mCardView.setMainImage(
                    new BitmapDrawable(mCardView.getContext().getResources(),
                            bitmap), false);

            // The palette is generated asynchronously, so the info area is recolored some time
            // after the image is shown.
            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {

                    int color = Utils.getDarkColor(mCardView.getContext(), palette);

                    mCardView.setInfoAreaBackgroundColor(color);
                }
            });
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Math.random is in [0, 1), so the index is in [0, length); with 5 colors, 0.99 gives
            // floor(4.95) = 4.
            mCardView.setInfoAreaBackgroundColor(
                    mCardView.getContext().getResources()
                            .getColor(Utils.holoColorsRes[(int)Math.floor(Math.random()* Utils.holoColorsRes.length)])
            );
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Clears the previous item's image while the new one loads.
            mCardView.setBackground(null);
            mCardView.setMainImage(null);
        }
    };

    public void setupCardView(Context c, MediaDescriptionCompat item) {
        // Metadata looked up by media id; it may be null, which skips the duration below.
        MediaMetadataCompat mmc = mcpVars.getMMCByMediaId(item.getMediaId());

        mCardView.setTitleText(item.getTitle());

        String content = "";
        // Concatenating a null subtitle yields the text "null", which the checks below test for.
        content += item.getSubtitle();

        if (mmc != null && mmc.keySet().contains(MediaMetadataCompat.METADATA_KEY_DURATION)) {

            long duration = mmc.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            // Only a positive duration is prefixed. Zero or a negative value leaves the subtitle
            // alone. With a null subtitle the duration stands alone.
            if (duration > 0) {
                // For a positive duration and subtitle "Artist", content becomes the formatted
                // duration, three spaces, then "Artist".
                content = Utils.formatDuration(duration) + ("null".equals(content) ? "" : "   " + content);
            }
        }

        // With a null subtitle and no positive duration, content text is not set and keeps
        // whatever the view already held.
        if (!"null".equals(content)) {
            mCardView.setContentText(content);
        }

        mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

        // Clearing first means a loading or failed badge URL leaves no badge rather than an older
        // one.
        mCardView.setBadgeImage(null);

        // A description starting with "http" is treated as the badge image URL.
        if (item.getDescription() != null
                && item.getDescription().toString().startsWith("http")) {
            // Load the image in the background
            Picasso.get().load(item.getDescription().toString())
                    .into(mBadgeTarget);
        } else {
            // Display default image according to playback state
            Drawable badgeIcon = MediaItemViewHolder.getDrawableByState(c, mItemState);
            mCardView.setBadgeImage(badgeIcon);
        }

        // Background color
        Uri iconUri = item.getIconUri();
        // A null icon URI, "genre", or a value starting with "_" falls through to a text drawable
        // instead of a Picasso load.
        if (iconUri != null && !"genre".equals(iconUri.toString()) && !iconUri.toString().startsWith("_")) {
            Picasso.get().load(iconUri).into(mMainImageTarget);
        } else {
            CharSequence tc = mCardView.getTitleText();

            if (tc != null && tc.length() > 0) {
                // Draws the title with the icon URI string, or an empty string when the URI is
                // null; nothing is set when the title is empty.
                TextDrawable cd = new TextDrawable(c, String.valueOf(tc),
                        iconUri != null ? iconUri.toString() : "");
                mCardView.setMainImage(cd, false);
            }
        }
    }
}
