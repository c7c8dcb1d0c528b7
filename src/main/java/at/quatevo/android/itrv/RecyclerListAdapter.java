/*
 * Binds the media session's queue items to media_list_item rows in a RecyclerView, with
 * drag-to-reorder and swipe-to-dismiss from an ItemTouchHelper. Touching a row's artwork starts a
 * drag, and tapping the row hands its queue item to the hosting FullScreenPlayerActivity. Each
 * move or dismissal updates the adapter's own list, notifies the RecyclerView and forwards the
 * positions to that activity. Track rows load artwork with Picasso, read counters from the
 * metadata mcpVars holds for the media id, and are highlighted when mcpVars reports them as the
 * current track.
 */
package at.quatevo.android.itrv;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.quatevo.android.R;
import at.quatevo.android.ui.FullScreenPlayerActivity;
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
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * A copy of the queue items passed to the constructor; the adapter changes only this list.
     */
    private final List<MediaSessionCompat.QueueItem> mItems = new ArrayList<>();

    private final OnStartDragListener mDragStartListener;

    private final Context mContext;
    /**
     * The drag listener is used without a null check on every touch, so it must not be null; the
     * context must be a FullScreenPlayerActivity for clicks, moves and dismissals.
     */
    public RecyclerListAdapter(Context context, OnStartDragListener dragStartListener, List<MediaSessionCompat.QueueItem> items) {
        mContext = context;
        mDragStartListener = dragStartListener;
        if (items != null) {
            mItems.addAll(items);
        }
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
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Unlike MmcAdapter, every touch event, not just ACTION_DOWN, asks for a drag;
                // returning false leaves the event to the other handlers.
                mDragStartListener.onStartDrag(holder);
                return false;
            }
        });
        // Captured by the click listener when bound, so a tap reports this item until the holder
        // is bound again.
        final MediaSessionCompat.QueueItem item = mItems.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FullScreenPlayerActivity)mContext).onItemClicked(item);
            }
        });
        MediaDescriptionCompat description = item.getDescription();
        holder.mTitleView.setText(description.getTitle());
        holder.mDescriptionView.setText(description.getSubtitle());
        holder.mContainer.setTag(position);

        Uri imgUri = description.getIconUri();

        // A null icon uri, "genre" or a uri starting with "_" marks a row without track stats:
        // duration and counters are hidden.
        if (imgUri==null || "genre".equals(imgUri.toString()) || imgUri.toString().startsWith("_")) {
            CharSequence name = description.getTitle();
            // A load still pending for the recycled holder is cancelled; with a null uri or no
            // title the image is cleared.
            Picasso.get().cancelRequest(holder.mImageView);
            holder.mImageView.setImageDrawable(null);
            // The drawable is drawn from the icon uri text at size 64; the title only decides
            // whether one is shown.
            if (name!=null && name.length()>0 && imgUri != null) {
                IconTextDrawable drawable = new IconTextDrawable(imgUri.toString(), 64);
                holder.mImageView.setImageDrawable(drawable);
            }
            ((ViewGroup) holder.mPlays.getParent()).setVisibility(View.GONE);
            holder.mDuration.setVisibility(View.GONE);
            // no current-track highlight from the recycled view's earlier item
            TypedValue typedValue = new TypedValue();
            // Resolving the theme attribute with resolveRefs true yields the resource id of the
            // selectable background drawable, which setBackgroundResource then applies.
            mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            holder.itemView.setBackgroundResource(typedValue.resourceId);
        } else {

            // Every "/w500" in the url becomes "/w192", so ".../w500/a.jpg" loads
            // ".../w192/a.jpg"; other urls load unchanged.
            String imgUrl = imgUri.toString().replace("/w500", "/w192");
            Picasso.get().load(imgUrl)
                    .into(holder.mImageView);
            MediaMetadataCompat metadata = mcpVars.getMMCByMediaId(item.getDescription().getMediaId());
            ((ViewGroup) holder.mPlays.getParent()).setVisibility(View.VISIBLE);
            holder.mDuration.setVisibility(View.VISIBLE);
            // Any exception in the counters or the highlight is printed and binding goes on; views
            // set before the throw keep the new values, and the rest keep what the recycled row
            // last showed.
            try {
                holder.mDuration.setText(Utils.formatDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)));
                holder.mPlays.setText(Long.toString(metadata.getLong("playback_count")));
                holder.mFavs.setText(Long.toString(metadata.getLong("likes_count")));
                holder.mDownloads.setText(Long.toString(metadata.getLong("download_count")));
                holder.mComments.setText(Long.toString(metadata.getLong("comments_count")));

                // The current track gets the same light gray as a dragged row; every other track
                // row is reset to the theme background, since a recycled view may still carry the
                // highlight.
                boolean isCurrentTrack = mcpVars.isCurrentTrack(metadata);
                if (isCurrentTrack) {
                    holder.itemView.setBackgroundColor(Color.LTGRAY);
                } else {
                    TypedValue typedValue = new TypedValue();
                    mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                    holder.itemView.setBackgroundResource(typedValue.resourceId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        holder.mImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemDismiss(int position) {
        // The list is updated before notifyItemRemoved so the RecyclerView sees the new count, and
        // then the activity receives the same position.
        mItems.remove(position);
        notifyItemRemoved(position);
        ((FullScreenPlayerActivity)mContext).onItemDismiss(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // For a shift to the neighbouring slot a swap equals a move: dragging A from 0 to 1 in [A,
        // B, C] gives [B, A, C]. Every move is accepted.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        ((FullScreenPlayerActivity)mContext).onItemMove(fromPosition, toPosition);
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

        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
            // The container is the artwork view's grandparent and must be a RelativeLayout or the
            // cast throws.
            mContainer = (RelativeLayout) itemView.findViewById(R.id.iv_artwork).getParent().getParent();
            // The handle and the artwork are the same view, so touching the artwork starts a drag.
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
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // This replaces the ripple or current-track highlight until the row is bound again.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
