/*
 * Binds a browser media item to a reusable list row and maps playback state to icons.
 * setupListView inflates the row layout once, keeps its child views in a holder stored as the view
 * tag, and on every call rewrites the text, artwork and statistics row. For rows with a remote
 * cover it picks playlist, user or track statistics from metadata cached in mcpVars.
 * getMediaItemState combines the item's playable flag with the media controller's playback state,
 * and getDrawableByState turns that STATE_* value into a tinted icon. Two tint lists live in
 * static fields shared by every row and are created on first use by either entry point.
 */
package at.quatevo.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import at.quatevo.android.R;
import at.quatevo.android.utils.MediaIDHelper;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.IconTextDrawable;

import com.squareup.picasso.Picasso;

/**
 * View holder for items in the item list.
 */
public class MediaItemViewHolder {
    /**
     * Row states returned by getMediaItemState and accepted by getDrawableByState; STATE_INVALID
     * is never produced by the methods here and, like STATE_NONE, yields no drawable.
     */
    public static final int STATE_INVALID= -1;
    public static final int STATE_NONE = 0;
    public static final int STATE_PLAYABLE = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;

    /**
     * Static tints shared by every row, built from a context's resources on first need and kept in
     * these fields afterwards.
     */
    private static ColorStateList sColorStatePlaying;
    private static ColorStateList sColorStateNotPlaying;

    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private TextView mGenreView;
    private TextView mDuration;
    private TextView mPlays;
    private TextView mFavs;
    private TextView mDownloads;
    private TextView mComments;
    private TextView mPlaylists;
    private TextView mFollowers;
    private TextView mFollowing;

    /**
     * Found as the grandparent of the artwork view, so the cast during setup relies on that view
     * sitting two levels below a RelativeLayout in media_list_item.
     */
    public RelativeLayout mContainer;


    /**
     * Returns a row view for item, reusing convertView when given. A non-null convertView must
     * come from an earlier call, because its tag is cast back to a holder. Every branch sets the
     * visibility of the statistics row, duration and genre, so a recycled row does not keep its
     * previous item's choice for these.
     */
    static View setupListView(Activity activity, View convertView, ViewGroup parent,
                              MediaBrowserCompat.MediaItem item) {

        // The shared tints are created from the activity's resources the first time any row is
        // built.
        if (sColorStateNotPlaying == null || sColorStatePlaying == null) {
            initializeColorStateLists(activity);
        }

        MediaItemViewHolder holder;

        // New row: inflated with attachToRoot false because the view is returned to the caller's
        // parent to add, and each child is looked up once and kept in the holder tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity)
                    .inflate(R.layout.media_list_item, parent, false);

            holder = new MediaItemViewHolder();
            holder.mContainer = (RelativeLayout) convertView.findViewById(R.id.iv_artwork).getParent().getParent();
            holder.mImageView = convertView.findViewById(R.id.iv_artwork);
            holder.mTitleView = convertView.findViewById(R.id.title);
            holder.mDescriptionView = convertView.findViewById(R.id.description);
            holder.mGenreView = convertView.findViewById(R.id.genre);

            holder.mDuration = convertView.findViewById(R.id.duration);
            holder.mPlays = convertView.findViewById(R.id.tvplays);
            holder.mFavs = convertView.findViewById(R.id.tvlikes);
            holder.mDownloads = convertView.findViewById(R.id.tvdownloads);
            holder.mComments = convertView.findViewById(R.id.tvcomments);
            holder.mPlaylists = convertView.findViewById(R.id.tvplaylists);
            holder.mFollowers = convertView.findViewById(R.id.tvfollowers);
            holder.mFollowing = convertView.findViewById(R.id.tvfollowing);

            convertView.setTag(holder);
        } else {
            holder = (MediaItemViewHolder) convertView.getTag();
        }

        MediaDescriptionCompat description = item.getDescription();
        // The description must have a title, since a null title throws here, while the subtitle
        // below may be null or empty.
        holder.mTitleView.setText(description.getTitle().toString());

        if (description.getSubtitle()!=null && description.getSubtitle().length()>0) {
            holder.mDescriptionView.setVisibility(View.VISIBLE);
            holder.mDescriptionView.setText(description.getSubtitle());
        } else {
            holder.mDescriptionView.setVisibility(View.GONE);
        }

        Uri coverUri= description.getIconUri();
        // The icon URI selects the case: a real cover URI is loaded as an image, while the literal
        // "genre", a URI starting with "_", or null all fall to the text icon branch. Example: a
        // cover path containing /w500/ is loaded with /w192/ in its place.
        if (coverUri!=null && !"genre".equals(coverUri.toString()) && !coverUri.toString().startsWith("_")) {
            Picasso.get().load(coverUri.toString().replace("/w500","/w192")).into(holder.mImageView);

            // show statistics from the cached metadata if available
            MediaMetadataCompat mmc= mcpVars.getMMCByMediaId(item.getMediaId());
            if (mmc!=null) {
                // Metadata kind is decided in order: a type of "playlist" first, then the presence
                // of a followers_count key marks a user, and anything else is treated as a track.
                if ("playlist".equals(mmc.getString("type"))) {
                    setPlaylistStats(mmc,holder);
                } else if (mmc.keySet().contains("followers_count")){  // user statistics
                    setUserStats(mmc,holder);
                } else {
                    setTrackStats(mmc,holder);
                }
            } else {
                // without cached metadata no statistics, duration or genre are shown
                ((ViewGroup) holder.mPlays.getParent()).setVisibility(View.GONE);
                holder.mDuration.setVisibility(View.GONE);
                holder.mGenreView.setVisibility(View.GONE);
            }

        } else {
            // text icon: first letter of the title for genres, otherwise the icon uri text
            CharSequence title = description.getTitle();
            // The text icon is drawn only when the title is non-empty and an icon URI exists;
            // otherwise the image is cleared. A load still pending for the recycled row is
            // cancelled first.
            Picasso.get().cancelRequest(holder.mImageView);
            holder.mImageView.setImageDrawable(null);
            if (title != null && title.length() > 0 && coverUri!=null) {
                // getHoloColor gives a color resource id derived from the title, resolved through
                // the container's resources. The icon text is the title's first character for
                // genre rows, so "Jazz" gives "J", and otherwise the whole URI string.
                int color= Utils.getHoloColor(title);
                int size= Utils.convertDpToPixel(holder.mImageView.getContext(),28);
                String iconText= "genre".equals(coverUri.toString()) ? "" + title.charAt(0) : coverUri.toString();
                IconTextDrawable imgDrawable = new IconTextDrawable(iconText, size,
                        holder.mContainer.getContext().getResources().getColor(color));
                holder.mImageView.setImageDrawable(imgDrawable);
            }

            ((ViewGroup) holder.mPlays.getParent()).setVisibility(View.GONE);
            holder.mDuration.setVisibility(View.GONE);
            holder.mGenreView.setVisibility(View.GONE);
        }
        // The image view is shown on every path, even when the text branch left it empty.
        holder.mImageView.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * Fills the row for playlist metadata. Duration is hidden when the duration key is zero, which
     * is also what getLong returns for an absent key. The genre text is set to the track count,
     * such as 12 followed by the localized tracks string.
     */
    private static void setPlaylistStats(MediaMetadataCompat mmc,MediaItemViewHolder mivh) {
        ((ViewGroup) mivh.mPlays.getParent()).setVisibility(View.VISIBLE);

        mivh.mDuration.setVisibility(mmc.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)==0?View.GONE:View.VISIBLE);
        mivh.mDuration.setText(Utils.formatDuration(mmc.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
        mivh.mGenreView.setText(String.format("%s %s",mmc.getLong("track_count"),mivh.mContainer.getContext().getResources().getString(R.string.tracks)));

        // playlists show no statistics row and no genre
        ((ViewGroup) mivh.mPlays.getParent()).setVisibility(View.GONE);
        mivh.mGenreView.setVisibility(View.GONE);
    }

    /**
     * Fills the row for user metadata, reusing the plays counter for the user's track count and
     * the favorites counter for likes, hiding downloads and comments and showing the playlist,
     * follower and following counters in their place.
     */
    private static void setUserStats(MediaMetadataCompat mmc,MediaItemViewHolder mivh) {
        ((ViewGroup) mivh.mPlays.getParent()).setVisibility(View.VISIBLE);

        mivh.mDuration.setVisibility(mmc.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)==0?View.GONE:View.VISIBLE);
        mivh.mDuration.setText(Utils.formatDuration(mmc.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
        mivh.mPlays.setText(Long.toString(mmc.getLong("track_count")));
        mivh.mFavs.setText(Long.toString(mmc.getLong("likes_count")));

        mivh.mDownloads.setVisibility(View.GONE);
        mivh.mComments.setVisibility(View.GONE);

        mmc.getLong("comments_count");

        mivh.mPlaylists.setText(Long.toString(mmc.getLong("playlist_count")));
        mivh.mFollowers.setText(Long.toString(mmc.getLong("followers_count")));
        mivh.mFollowing.setText(Long.toString(mmc.getLong("following_count")));
        mivh.mPlaylists.setVisibility(View.VISIBLE);
        mivh.mFollowers.setVisibility(View.VISIBLE);
        mivh.mFollowing.setVisibility(View.VISIBLE);
        mivh.mGenreView.setVisibility(View.GONE);
    }

    /**
     * Fills the row for a track: plays, likes and comments always, downloads only when a download
     * URL exists, and genre only when it carries a usable value.
     */
    private static void setTrackStats(MediaMetadataCompat mmc,MediaItemViewHolder mivh) {
        ((ViewGroup)mivh.mPlays.getParent()).setVisibility(View.VISIBLE);

        mivh.mDuration.setVisibility(mmc.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == 0 ? View.GONE : View.VISIBLE);
        mivh.mDuration.setText(Utils.formatDuration(mmc.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
        mivh.mPlays.setText(Long.toString(mmc
                .getLong("playback_count")));
        mivh.mFavs.setText(Long.toString(mmc
                .getLong("likes_count")));
        // A favorited value of 1 adds the favorite icon left of the likes count; the else branch
        // clears it, because the TextView may be recycled from a favorited row.
        if (mmc.getLong("favorited") == 1) {
            mivh.mFavs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_black_12dp, 0, 0, 0);
        } else {
            mivh.mFavs.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The download count is shown only when download_url starts with http; otherwise INVISIBLE
        // rather than GONE keeps the view's space in the row.
        if (mmc.getString("download_url") != null && mmc.getString("download_url").startsWith("http")){

            mivh.mDownloads.setText(Long.toString(mmc
                    .getLong("download_count")));
            mivh.mDownloads.setVisibility(View.VISIBLE);
        } else {
            mivh.mDownloads.setVisibility(View.INVISIBLE);
        }

        mivh.mComments.setText(Long.toString(mmc.getLong("comments_count")));
        mivh.mComments.setVisibility(View.VISIBLE);
        // tracks show no playlist, follower and following counters
        mivh.mPlaylists.setVisibility(View.GONE);
        mivh.mFollowers.setVisibility(View.GONE);
        mivh.mFollowing.setVisibility(View.GONE);

        // Genre is shown unless it is null, empty or "other" in any letter case, so "Other" is
        // hidden while "Rock" is shown.
        if (mmc.getString("genre")!=null && mmc.getString("genre").length()>0 && !mmc.getString("genre").toLowerCase().equals("other")) {
            mivh.mGenreView.setVisibility(View.VISIBLE);
            mivh.mGenreView.setText(mmc.getString("genre"));
        } else {
            mivh.mGenreView.setVisibility(View.GONE);
        }
    }




    /**
     * Builds both tints from color resources: the not-playing tint from fullscreen_line_color and
     * the playing tint from white, using the resources of the passed context.
     */
    private static void initializeColorStateLists(Context ctx) {
        sColorStateNotPlaying = ColorStateList.valueOf(ctx.getResources().getColor(
                R.color.fullscreen_line_color));
        sColorStatePlaying = ColorStateList.valueOf(ctx.getResources().getColor(
                R.color.white));
    }

    /**
     * Get a drawable by state
     * @param context The context for getting the drawables.
     * @param state The State, one of STATE_*
     * @return The tinted drawable for the state, or null for other states
     */
    public static Drawable getDrawableByState(Context context, int state) {
        // Initializes the tints itself, so icons can be requested before any row has been set up.
        if (sColorStateNotPlaying == null || sColorStatePlaying == null) {
            initializeColorStateLists(context);
        }

        switch (state) {
            case STATE_PLAYABLE:
                Drawable playableDrawable = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_black_36dp);
                DrawableCompat.setTintList(playableDrawable, sColorStateNotPlaying);
                return playableDrawable;
            case STATE_PAUSED:
                Drawable pausedDrawable = ContextCompat.getDrawable(context, R.drawable.ic_equalizer1_white_36dp);
                DrawableCompat.setTintList(pausedDrawable, sColorStatePlaying);
                return pausedDrawable;
            case STATE_PLAYING:
                // The playing resource must be an AnimationDrawable or the cast fails; it is
                // started before being returned, so the caller receives an animation that is
                // already running.
                AnimationDrawable animation= (AnimationDrawable)ContextCompat.getDrawable(context,R.drawable.ic_equalizer_white_36dp);
                DrawableCompat.setTintList(animation, sColorStatePlaying);
                animation.start();
                return animation;
            default:
                return null;
        }
    }

    /**
     * Returns the State of a MediaItem. Can be one of STATE_*
     * @param context Context
     * @param item MediaItem to check
     * @return State of item
     */
    public static int getMediaItemState(Context context, MediaBrowserCompat.MediaItem item){
        int state = STATE_NONE;

        // Set state to playable first, then override to playing or paused state if needed
        if (item.isPlayable()) {
            state = STATE_PLAYABLE;

            // Only the item MediaIDHelper reports as current asks the controller; other playable
            // items stay STATE_PLAYABLE.
            if (MediaIDHelper.isMediaItemPlaying(context, item)) {
                state = getStateFromController(context);
            }
        }

        return state;
    }

    /**
     * Get the Current State from controller, used when updating a list item.
     * @param context Activity Context
     * @return State, either {@link MediaItemViewHolder#STATE_NONE},
     * {@link MediaItemViewHolder#STATE_PAUSED} or
     * {@link MediaItemViewHolder#STATE_PLAYING}
     */
    public static int getStateFromController(Context context) {
        // The context is cast to FragmentActivity and is expected to have a media controller set.
        // A null state or STATE_ERROR gives STATE_NONE, STATE_PLAYING gives STATE_PLAYING, and
        // every other controller state, such as buffering or stopped, maps to STATE_PAUSED.
        PlaybackStateCompat pbState = MediaControllerCompat.getMediaController(
                (FragmentActivity) context).getPlaybackState();
        if (pbState == null ||
                pbState.getState() == PlaybackStateCompat.STATE_ERROR) {
            return MediaItemViewHolder.STATE_NONE;
        } else if (pbState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            return MediaItemViewHolder.STATE_PLAYING;
        } else {
            return MediaItemViewHolder.STATE_PAUSED;
        }
    }
}
