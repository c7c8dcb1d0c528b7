/*
 * Shows media browser items in a RecyclerView, either as compact list rows or as cards, and binds
 * each row from the item's description plus the richer metadata that mcpVars returns for its media
 * ID. The adapter keeps its own list and hands each bound item to an ItemViewHolder. The holder
 * picks a playlist, user or track layout for the stats row and loads artwork through Picasso, or
 * draws a letter or text placeholder when no usable artwork URI exists. The render mode and parent
 * media ID are static, so every adapter instance and every holder shares them, and the latest
 * constructor or setRenderMode call wins. Clicks, menu taps and long presses go back out through
 * the IItemHolderClicks callbacks with the adapter position.
 */
package at.quatevo.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.quatevo.android.R;
import at.quatevo.android.itrv.ItemTouchHelperViewHolder;
import at.quatevo.android.utils.CircleTransform;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.IconTextDrawable;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MediaRecyclerAdapter extends RecyclerView.Adapter<MediaRecyclerAdapter.ItemViewHolder> {

    /**
     * The adapter's own list: the constructor copies the caller's items into it, so later changes
     * to the caller's list do not reach the adapter, and only add, addAll and clear change it.
     */
    private final List<MediaItem> mItems = new ArrayList<>();
    /**
     * Context handed to every bind; setTrackStats uses it to format relative creation dates.
     */
    public final Context mContext;
    // Keep track of the last position we animated so that we only animate new items.
    private int lastPosition = 0;
    private ItemViewHolder.IItemHolderClicks mListener;
    private ItemViewHolder.IItemHolderClicks mPreviewListener;
    /**
     * Parent media ID of the level being shown, static so the nested holder can read it; null or
     * "__ROOT__" marks the root level, where card placeholders are colourised.
     */
    static String sMediaId = "";
    /**
     * 1 is list mode, with smaller artwork and icons and collapsed empty subtitles; 2, 3 and 4 use
     * the card layout; any other value, including the initial -1, uses the list layout with
     * full-size artwork and icons.
     */
    private static int sRenderMode = -1;

    public MediaRecyclerAdapter(Context context,
                                List<MediaItem> items,
                                ItemViewHolder.IItemHolderClicks listener,
                                ItemViewHolder.IItemHolderClicks previewListener, String mediaId, int renderMode) {
        mContext = context;
        // Writing these static fields here changes them for every other adapter instance as well.
        sRenderMode = renderMode;
        sMediaId = mediaId;
        // Stable IDs come from getItemId, so RecyclerView matches views across notify calls by
        // that ID.
        setHasStableIds(true);
        mListener = listener;
        mPreviewListener = previewListener;
        if (items != null) {
            mItems.addAll(items);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // viewType is ignored, and the layout depends only on the static mode at inflation time.
        // Holders inflated before a setRenderMode call keep their old layout for as long as
        // RecyclerView reuses them.
        int layout = sRenderMode == 2
                || sRenderMode == 3 || sRenderMode == 4 ? R.layout.media_card_item : R.layout.media_list_item;
        View view = inflater.inflate(layout, viewGroup, false);

        return new ItemViewHolder(view, mListener, mPreviewListener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
        MediaItem mediaItem = mItems.get(position);
        itemViewHolder.setupItem(mContext, mediaItem, sRenderMode);
    }

    @Override
    public void onViewDetachedFromWindow(final ItemViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public long getItemId(int position) {
        // The ID hashes media ID plus position, so "abc" at position 3 hashes the string "abc-3".
        // The same item gets a new ID when its position changes, and a null media ID becomes the
        // text "null".
        return (mItems.get(position).getMediaId() + "-" + position).hashCode();
    }

    /**
     * Animates a row only when its position is beyond the highest one animated so far, with a
     * start offset of 50 ms per position, so position 4 waits 200 ms. Since lastPosition starts at
     * 0, position 0 is never animated.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.item_slide_fade);
            animation.setStartOffset(position * 50);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Appends without notifying, so the caller must call a notify method for RecyclerView to show
     * the new row.
     */
    public void add(MediaItem mediaItem) {
        mItems.add(mediaItem);
    }

    public void addAll(Collection<? extends MediaItem> items) {
        mItems.addAll(items);
    }

    /**
     * Empties the list without notifying; the caller has to notify RecyclerView before the next
     * layout.
     */
    public void clear() {
        mItems.clear();
    }

    public MediaItem getItem(int i) {
        // An index at or past the end falls back to the last item, so with size 5 an index of 7
        // returns item 4. An empty list or a negative index still throws
        // IndexOutOfBoundsException.
        return i < mItems.size() ? mItems.get(i) : mItems.get(mItems.size() - 1);
    }

    public int getItemIndex(String mediaId) {
        for (int i = 0; i < mItems.size(); i++) {
            // Matches the exact media ID or a stored ID that ends in "|" plus it, so "123" finds
            // "tracks|123". The first match wins and -1 means none; a null mediaId throws because
            // equals is called on it.
            if (mediaId.equals(mItems.get(i).getMediaId()) || ((mItems.get(i).getMediaId() != null) && mItems.get(i).getMediaId().endsWith("|" + mediaId))) {
                return i;
            }
        }
        return -1;
    }

    public void setRenderMode(int renderMode) {
        // Only updates the static field and notifies nothing, so visible rows keep their binding
        // until they are rebound.
        sRenderMode = renderMode;
    }

    // ViewHolder pattern
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder, View.OnClickListener, View.OnLongClickListener {
        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mDescriptionView;
        public TextView mGenreView;
        public TextView mDuration;
        public TextView mPlays;
        public TextView mFavs;
        public TextView mReshares;
        public TextView mDownloads;
        public TextView mCreated;
        public TextView mComments;
        public TextView mPlaylists;
        public TextView mFollowers;
        public TextView mFollowing;

        private final TextView btnMenu;
        public IItemHolderClicks mListener;
        public IItemHolderClicks mPreviewListener;

        /**
         * Each holder has its own parser for created_at text; setTrackStats sets its time zone
         * before every parse.
         */
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

        public ItemViewHolder(View itemView, IItemHolderClicks listener, IItemHolderClicks previewListener) {
            super(itemView);
            mListener = listener;
            mPreviewListener = previewListener;
            mImageView = itemView.findViewById(R.id.iv_artwork);
            mTitleView = itemView.findViewById(R.id.title);
            mDescriptionView = itemView.findViewById(R.id.description);
            mGenreView = itemView.findViewById(R.id.genre);
            mDuration = itemView.findViewById(R.id.duration);
            mPlays = itemView.findViewById(R.id.tvplays);
            mFavs = itemView.findViewById(R.id.tvlikes);
            mReshares = itemView.findViewById(R.id.tvreshares);
            mDownloads = itemView.findViewById(R.id.tvdownloads);
            mCreated = itemView.findViewById(R.id.tvcreated);
            mComments = itemView.findViewById(R.id.tvcomments);
            mPlaylists = itemView.findViewById(R.id.tvplaylists);
            mFollowers = itemView.findViewById(R.id.tvfollowers);
            mFollowing = itemView.findViewById(R.id.tvfollowing);
            btnMenu = itemView.findViewById(R.id.btnMenu);
        }

        public void setupItem(Context context, MediaItem item, int renderMode) {
            // Listeners are attached only when a callback exists; otherwise this bind does not
            // make the row clickable.
            if (mListener != null) {
                itemView.setOnClickListener(this);
                itemView.setClickable(true);
                btnMenu.setOnClickListener(this);
                itemView.setFocusable(true);
            }
            if (mPreviewListener != null) {
                itemView.setOnLongClickListener(this);
            }

            MediaDescriptionCompat description = item.getDescription();

            // Without a title the bind stops here, so every other view keeps whatever an earlier
            // item left in this recycled holder.
            if (description.getTitle() == null) {
                return;
            }

            mTitleView.setText(description.getTitle().toString());

            if (description.getSubtitle() != null && description.getSubtitle().length() > 0) {
                mDescriptionView.setVisibility(View.VISIBLE);
                mDescriptionView.setText(description.getSubtitle());
            } else {
                // In list mode an empty subtitle collapses its space; in the other modes INVISIBLE
                // keeps the row height unchanged.
                mDescriptionView.setVisibility(sRenderMode == 1 ? View.GONE : View.INVISIBLE);
            }

            Uri imageUri = description.getIconUri();
            // Artwork is loaded unless the URI is the marker "genre" or starts with "_"; those
            // URIs, and a null URI, go to the placeholder branch below.
            if (imageUri != null && !"genre".equals(imageUri.toString()) && !imageUri.toString().startsWith("_")) {
                MediaMetadataCompat mediaMetadataCompat = mcpVars.getMMCByMediaId(item.getMediaId());
                // When no metadata is cached for this media ID, neither artwork nor stats are set,
                // and the holder keeps what it showed before.
                if (mediaMetadataCompat != null) {
                    if (renderMode == 1) {   // list mode loads the smaller artwork size
                        if ("playlist".equals(mediaMetadataCompat.getString("type"))) {
                            ViewGroup vg = (ViewGroup) mImageView.getParent();
                            vg.setBackgroundResource(R.drawable.ic_set);
                        } else {
                            ((ViewGroup) mImageView.getParent()).setBackgroundResource(0);
                        }

                        if (mediaMetadataCompat.keySet().contains("followers_count")) {
                            // List mode swaps the "/w500" path segment for "/w192", so
                            // ".../w500/a.jpg" becomes ".../w192/a.jpg", and a URL without that
                            // segment loads unchanged. Metadata that holds followers_count is
                            // drawn as a user and cropped to a circle.
                            Picasso.get().load(imageUri.toString().replace("/w500", "/w192")).
                                    transform(new CircleTransform()).into(mImageView);
                        } else {
                            Picasso.get().load(imageUri.toString().replace("/w500", "/w192")).into(mImageView);
                        }
                    } else {
                        if (mediaMetadataCompat.keySet().contains("followers_count")) {
                            Picasso.get().load(imageUri.toString()).
                                    transform(new CircleTransform()).into(mImageView);
                        } else {
                            Picasso.get().load(imageUri.toString()).into(mImageView);
                        }
                    }

                    // The stats layout is chosen in this order: a "type" of "playlist" first, then
                    // any metadata with followers_count as a user, and everything else as a track,
                    // which also shows the menu button.
                    if ("playlist".equals(mediaMetadataCompat.getString("type"))) {
                        setPlaylistStats(mediaMetadataCompat);
                    } else if (mediaMetadataCompat.keySet().contains("followers_count")) {
                        setUserStats(mediaMetadataCompat);
                    } else {
                        btnMenu.setVisibility(View.VISIBLE);
                        setTrackStats(context, mediaMetadataCompat);

                        // The current track is highlighted grey. Other rows get the theme's
                        // selectable background back, which also clears a grey highlight left by
                        // an earlier bind.
                        if (mcpVars.isCurrentTrack(mediaMetadataCompat)) {
                            itemView.findViewById(R.id.rlMediaItem).setBackgroundColor(Color.LTGRAY);
                        } else {
                            TypedValue outValue = new TypedValue();
                            itemView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                                    outValue, true);
                            itemView.findViewById(R.id.rlMediaItem).setBackgroundResource(outValue.resourceId);
                        }
                    }
                }
            } else {
                // use placeholder for missing cover art
                CharSequence title = description.getTitle();
                // A load still pending for the recycled view's earlier item is cancelled. The
                // placeholder is drawn only when an icon URI exists; a null URI clears the image.
                Picasso.get().cancelRequest(mImageView);
                mImageView.setImageDrawable(null);
                if (title != null && title.length() > 0 && imageUri != null) {
                    // getHoloColor yields a colour resource ID, which is resolved through
                    // getResources().getColor below.
                    int holoColor = Utils.getHoloColor(title);

                    // colourise in Holo colours (only for card views at the root level)
                    boolean colourise = ((sMediaId == null || sMediaId.equals("__ROOT__"))
                            && (sRenderMode == 2
                                || sRenderMode == 3 || sRenderMode == 4));

                    if (colourise) {
                        // Root-level cards take the colour on the whole card, and the text turns
                        // white so it stays readable. llContent is coloured only when the inflated
                        // layout contains it.
                        itemView.findViewById(R.id.rlMediaItem).setBackgroundColor(
                                itemView.getContext().getResources().getColor(holoColor));
                        if (itemView.findViewById(R.id.llContent) != null) {
                            itemView.findViewById(R.id.llContent).setBackgroundColor(
                                    itemView.getContext().getResources().getColor(holoColor));
                        }
                        mTitleView.setTextColor(Color.WHITE);
                        mDescriptionView.setTextColor(Color.WHITE);
                    }

                    // The icon is 28 dp in list mode and 112 dp otherwise. A "genre" URI draws the
                    // title's first letter, so "Rock" gives "R"; a URI starting with "_" is drawn
                    // as its own text.
                    final int iconSize = Utils.convertDpToPixel(mImageView.getContext(), 28);
                    IconTextDrawable iconTextDrawable = new IconTextDrawable(
                            "genre".equals(imageUri.toString()) ? "" + title.charAt(0) : imageUri.toString(),
                            renderMode == 1 ? iconSize : iconSize * 4,
                            colourise ? Color.WHITE : itemView.getContext().getResources().getColor(holoColor));
                    mImageView.setImageDrawable(iconTextDrawable);
                }
                // Placeholder rows show no stats row, no duration and no genre.
                ViewGroup vg = (ViewGroup) mPlays.getParent();
                vg.setVisibility(View.GONE);
                mDuration.setVisibility(View.GONE);
                mGenreView.setVisibility(View.GONE);
            }
            // Reached from both branches, but not after the early return for a missing title.
            mImageView.setVisibility(View.VISIBLE);
        }

        public void clearAnimation() {
            itemView.clearAnimation();
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // The row and the menu button share this listener, so the view ID decides which
                // callback runs. getAdapterPosition can be RecyclerView.NO_POSITION (-1) while
                // updates are pending, so callbacks may receive -1.
                if (view.getId() == R.id.btnMenu) {
                    mListener.onMenuClick(view, getAdapterPosition());
                } else {
                    mListener.onItemClick(getAdapterPosition());
                }
            }
        }

        @Override
        public void onItemSelected() {
            itemView.findViewById(R.id.rlMediaItem).setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Transparent replaces both the theme background and the current-track grey until the
            // next bind restores them.
            itemView.findViewById(R.id.rlMediaItem).setBackgroundColor(Color.TRANSPARENT);
        }

        private void setPlaylistStats(MediaMetadataCompat mediaMetadataCompat) {
            ViewGroup vg = (ViewGroup) mPlays.getParent();
            vg.setVisibility(View.VISIBLE);
            // Duration is hidden when it is 0, which getLong also returns for a missing key. The
            // track count goes into the genre view, so track_count 12 gives "12" followed by the
            // tracks string. The stats row is made visible at the start and hidden again at the
            // end, so it ends up hidden.
            mDuration.setVisibility(mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == 0 ? View.GONE : View.VISIBLE);
            mDuration.setText(Utils.formatDuration(mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
            mGenreView.setText(String.format("%s %s", mediaMetadataCompat.getLong("track_count"),
                    itemView.getContext().getResources().getString(R.string.tracks)));
            mGenreView.setVisibility(View.VISIBLE);
            vg = (ViewGroup) mPlays.getParent();
            vg.setVisibility(View.GONE);
        }

        private void setUserStats(MediaMetadataCompat mediaMetadataCompat) {
            ViewGroup vg = (ViewGroup) mPlays.getParent();
            vg.setVisibility(View.VISIBLE);
            // User rows reuse the plays view for track_count and the likes view for likes_count.
            // They swap reshares, created, downloads and comments for playlists, followers and
            // following.
            mReshares.setVisibility(View.GONE);
            mCreated .setVisibility(View.GONE);
            mDownloads.setVisibility(View.GONE);
            mComments  .setVisibility(View.GONE);
            mPlaylists.setVisibility(View.VISIBLE);
            mFollowers.setVisibility(View.VISIBLE);
            mFollowing.setVisibility(View.VISIBLE);
            mDuration.setVisibility(mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == 0 ? View.GONE : View.VISIBLE);
            mDuration.setText(Utils.formatDuration(mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
            mPlays.setText(Utils.formatNumber(mediaMetadataCompat.getLong("track_count")));
            mFavs.setText(Utils.formatNumber(mediaMetadataCompat.getLong("likes_count")));
            mPlaylists.setText(Utils.formatNumber(mediaMetadataCompat.getLong("playlist_count")));
            mFollowers.setText(Utils.formatNumber(mediaMetadataCompat.getLong("followers_count")));
            mFollowing.setText(Utils.formatNumber(mediaMetadataCompat.getLong("following_count")));

            mDownloads.setVisibility(View.GONE);
            mCreated .setVisibility(View.GONE);
            mGenreView.setVisibility(View.GONE);
        }

        private void setTrackStats(Context context, MediaMetadataCompat mediaMetadataCompat) {
            ViewGroup vg = (ViewGroup) mPlays.getParent();
            vg.setVisibility(View.VISIBLE);
            // An item with a METADATA_KEY_GENRE of "live" or a duration of 0 has its duration
            // hidden. That genre value must be present, since equals is called on it directly.
            boolean isAd = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_GENRE).equals("live") ||
                    mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == 0;
            mDuration.setVisibility(isAd ? View.GONE : View.VISIBLE);
            mDuration.setText(Utils.formatDuration(mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
            mPlays.setText(Utils.formatNumber(mediaMetadataCompat.getLong("playback_count")));
            mFavs.setText(Utils.formatNumber(mediaMetadataCompat.getLong("likes_count")));
            mReshares.setText(Utils.formatNumber(mediaMetadataCompat.getLong("reshares_count")));
            // Every view that a user or playlist bind may have hidden is set explicitly, because
            // this holder may have shown another kind of item before.
            mPlays.setVisibility(View.VISIBLE);
            mFavs.setVisibility(View.VISIBLE);
            mReshares.setVisibility(View.VISIBLE);
            mComments.setVisibility(View.VISIBLE);
            mCreated.setVisibility(View.VISIBLE);
            mPlaylists.setVisibility(View.GONE);
            mFollowers.setVisibility(View.GONE);
            mFollowing.setVisibility(View.GONE);
            // The heart icon is cleared as well as set, so a recycled row does not keep it.
            if (mediaMetadataCompat.getLong("favorited") == 1) {
                mFavs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_black_12dp, 0, 0, 0);
            } else {
                mFavs.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            String download_url = mediaMetadataCompat.getString("download_url");
            // Only a URL starting with "http" shows the download count; otherwise the view is
            // INVISIBLE and keeps its space in the row.
            if (download_url != null) {
                if (download_url.startsWith("http")) {
                    mDownloads.setText(Utils.formatNumber(mediaMetadataCompat.getLong("download_count")));
                    mDownloads.setVisibility(View.VISIBLE);
                } else {
                    mDownloads.setVisibility(View.INVISIBLE);
                }
            } else {
                mDownloads.setVisibility(View.INVISIBLE);
            }

            mComments  .setText(Utils.formatNumber(mediaMetadataCompat.getLong("comments_count")));
            try {
                // The timestamp is read as wall time in GMT+1. Only ParseException is caught, and
                // on failure mCreated is emptied.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));
                Date date = sdf.parse(mediaMetadataCompat.getString("created_at"));
                // The parsed instant is shown relative to now through DateUtils, as text like "2
                // hours ago".
                mCreated.setText(DateUtils.getRelativeTimeSpanString(context,
                        date.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
                mCreated.setText("");
            }

            // This reads the plain "genre" key. A genre that is empty, or "other" in any letter
            // case such as "Other", hides the view.
            if (mediaMetadataCompat.getString("genre") != null) {
                if (mediaMetadataCompat.getString("genre").length() > 0 && !mediaMetadataCompat.getString("genre").toLowerCase().equals("other")) {
                    mGenreView.setVisibility(View.VISIBLE);
                    mGenreView.setText(mediaMetadataCompat.getString("genre"));
                } else {
                    mGenreView.setVisibility(View.GONE);
                }
            } else {
                mGenreView.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // This listener is registered only when mPreviewListener is non-null, so the call here
            // always has a target. Returning true consumes the long press, so no click follows it.
            mPreviewListener.onLongClick(getAdapterPosition());
            return true;
        }

        /**
         * Callbacks for the adapter's owner; every position is an adapter position, and
         * onMenuClick also receives the tapped menu view.
         */
        public interface IItemHolderClicks {
            void onItemClick(int position);
            void onLongClick(int position);
            void onMenuClick(View v, int position);
        }
    }
}
