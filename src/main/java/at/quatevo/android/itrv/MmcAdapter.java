/*
 * Binds a list of MediaMetadataCompat entries to media_list_item rows in a RecyclerView and
 * applies drag-to-reorder and swipe-to-dismiss from an ItemTouchHelper. Touching a row's artwork
 * starts a drag through the OnStartDragListener, when one was given. Each move or dismissal first
 * changes the adapter's own list, then notifies the RecyclerView, then forwards the same positions
 * to the hosting ManageSetActivity. Rows whose icon uri marks them as non-tracks get a text
 * drawable and no counters; the others load artwork with Picasso and read counters from the
 * metadata mcpVars holds for the media id.
 */
package at.quatevo.android.itrv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import at.quatevo.android.R;
import at.quatevo.android.ui.ManageSetActivity;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.IconTextDrawable;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple RecyclerView.Adapter that implements {@link ItemTouchHelperAdapter} to respond to
 * move and dismiss events from a {@link androidx.recyclerview.widget.ItemTouchHelper}.
 */
public class MmcAdapter extends RecyclerView.Adapter<MmcAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * The adapter's own list; the constructor copies the given items into it, so later changes to
     * the caller's list are not seen here.
     */
    private final List<MediaMetadataCompat> mItems = new ArrayList<>();
    private final OnStartDragListener mDragStartListener;
    /**
     * Cleared when no drag listener is given, and then onBindViewHolder attaches no touch listener
     * to the handle.
     */
    private boolean enableDrag = true;
    private final Context mContext;
    public MmcAdapter(Context context, OnStartDragListener dragStartListener, List<MediaMetadataCompat> items) {
        mContext = context;
        mDragStartListener = dragStartListener;
        if (items != null) {
            mItems.addAll(items);
        }
        if (dragStartListener==null)
            enableDrag = false;
    }

    /**
     * Stores the metadata mcpVars returns for the item's media id, not the MediaItem itself. Like
     * the other add and clear, it calls no notify method, so the caller must notify the adapter
     * after changing the items.
     */
    public void add(MediaBrowserCompat.MediaItem item) {
        mItems.add(mcpVars.getMMCByMediaId(item.getMediaId()));
    }

    /**
     * Inserts at position and shifts later items; a position beyond the current size throws
     * IndexOutOfBoundsException.
     */
    public void add(int position, MediaMetadataCompat item) {
        mItems.add(position, item);
    }

    public void clear() {
        mItems.clear();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.media_list_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // Start a drag whenever the handle view is touched
        if (enableDrag) {
            // Only ACTION_DOWN starts the drag, once per gesture; returning false leaves the event
            // to the view's other handlers.
            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });
        }

        MediaMetadataCompat mediaMetadataCompat = mItems.get(position);
        MediaDescriptionCompat description = mediaMetadataCompat.getDescription();
        holder.mTitleView.setText(description.getTitle());
        holder.mDescriptionView.setText(description.getSubtitle());
        holder.mContainer.setTag(position);

        Uri imgUri = description.getIconUri();

        // A null icon uri, "genre", or a uri starting with "_" marks an entry shown without track
        // stats: duration and counters are hidden. A load still pending for the recycled holder
        // is cancelled, and with a null uri or no title the image is cleared.
        if (imgUri==null || "genre".equals(imgUri.toString()) || imgUri.toString().startsWith("_")) {
            CharSequence name = description.getTitle();
            Picasso.get().cancelRequest(holder.mImageView);
            holder.mImageView.setImageDrawable(null);
            // The drawable is drawn from the icon uri text, such as "genre", at size 64; the title
            // only decides whether one is shown.
            if (name!=null && name.length()>0 && imgUri != null) {
                IconTextDrawable drawable = new IconTextDrawable(imgUri.toString(), 64);
                holder.mImageView.setImageDrawable(drawable);
            }
            ((ViewGroup) holder.mPlays.getParent()).setVisibility(View.GONE);
            holder.mDuration.setVisibility(View.GONE);
        } else {

            String imgUrl = imgUri.toString();
            // Picasso replaces any pending load for this ImageView, so a recycled holder shows the
            // new artwork.
            Picasso.get().load(imgUrl)
                    .into(holder.mImageView);
            // Counters come from the metadata mcpVars keeps for the media id, not from the list
            // entry itself.
            MediaMetadataCompat metadata = mcpVars.getMMCByMediaId(mediaMetadataCompat.getDescription().getMediaId());
            ((ViewGroup) holder.mPlays.getParent()).setVisibility(View.VISIBLE);
            holder.mDuration.setVisibility(View.VISIBLE);
            // MediaMetadataCompat.getLong yields 0 for a missing key, so absent counters show as
            // "0" and the duration is formatted from 0.
            holder.mDuration.setText(Utils.formatDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
            holder.mPlays.setText(Long.toString(metadata.getLong("playback_count")));
            holder.mFavs.setText(Long.toString(metadata.getLong("likes_count")));
            holder.mDownloads.setText(Long.toString(metadata.getLong("download_count")));
            holder.mComments.setText(Long.toString(metadata.getLong("comments_count")));
        }
        // Both branches end here, so the artwork view is visible even when it was left without a
        // drawable.
        holder.mImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemDismiss(int position) {
        // The list is updated before notifyItemRemoved so the RecyclerView sees the new count; the
        // cast means this adapter works only with a ManageSetActivity context and throws
        // ClassCastException otherwise.
        mItems.remove(position);
        notifyItemRemoved(position);
        ((ManageSetActivity)mContext).onItemDismiss(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // For a shift to the neighbouring slot a swap equals a move: dragging A from 0 to 1 in [A,
        // B, C] gives [B, A, C].
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        ((ManageSetActivity)mContext).onItemMove(fromPosition, toPosition);
        // Every move is accepted.
        return true;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Simple example of a view holder that implements {@link ItemTouchHelperViewHolder} and has a
     * "handle" view that initiates a drag event when touched.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {

        public final TextView textView;
        public final ImageView handleView;
        public RelativeLayout mContainer;
        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mDescriptionView;
        public TextView mDuration;
        public TextView mPlays;
        public TextView mFavs;
        public TextView mDownloads;
        public TextView mComments;

        private static ColorStateList sColorStatePlaying;
        private static ColorStateList sColorStateNotPlaying;

        /**
         * Invalid state
         */
        public static final int STATE_INVALID = -1;

        /**
         * Default state
         */
        public static final int STATE_NONE = 0;

        /**
         * State meaning that the item is currently playable
         */
        public static final int STATE_PLAYABLE = 1;

        /**
         * State meaning that the item is currently paused
         */
        public static final int STATE_PAUSED = 2;

        /**
         * State meaning that the item is currently playing
         */
        public static final int STATE_PLAYING = 3;


        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
            // The row container is the artwork view's grandparent, so the layout must nest the
            // artwork two levels inside a RelativeLayout or the cast throws.
            mContainer = (RelativeLayout) itemView.findViewById(R.id.iv_artwork).getParent().getParent();
            // The drag handle and the artwork are the same view, so touching the artwork starts a
            // drag.
            handleView = itemView.findViewById(R.id.iv_artwork);
            mImageView = itemView.findViewById(R.id.iv_artwork);
            mTitleView = itemView.findViewById(R.id.title);
            mDescriptionView = itemView.findViewById(R.id.description);
            mDuration = itemView.findViewById(R.id.duration);
            mPlays = itemView.findViewById(R.id.tvplays);
            mFavs = itemView.findViewById(R.id.tvlikes);
            mDownloads = itemView.findViewById(R.id.tvdownloads);
            mComments = itemView.findViewById(R.id.tvcomments);

        }

        @Override
        public void onItemSelected() {
            // Light gray marks the row being dragged or swiped until onItemClear resets it.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Clears the drag highlight.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
