/*
 * Shows a list of comment JSON objects in a RecyclerView, one comment_item row each. The adapter
 * only looks up the object for a position and hands it, with its Context, to
 * ItemViewHolder.setupItem, which fills every view from that JSON and from the logged-in user held
 * in Luser. Reply and delete taps go from the holder's onClick to the IItemHolderClicks listener
 * given to the adapter, together with the row's adapter position. Stable ids come from each
 * comment's "id" field.
 */
package at.quatevo.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.quatevo.android.R;
import at.quatevo.android.itrv.ItemTouchHelperViewHolder;
import at.quatevo.android.utils.CircleTransform;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.ScConst;
import at.quatevo.android.utils.Utils;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ItemViewHolder> {
    /**
     * Held by reference, not copied, so a change the owner makes to this list shows only after the
     * matching notify call on the adapter.
     */
    private final List<JSONObject> mItems;
    public final Context ctx;
    private ItemViewHolder.IItemHolderClicks mListener;
    private int lastPosition = 0;

    public CommentsAdapter(Context ctx, List<JSONObject> items, ItemViewHolder.IItemHolderClicks listener) {
        // Must run before the adapter is attached to a RecyclerView; with stable ids on, getItemId
        // has to give each comment a distinct value.
        setHasStableIds(true);
        mListener = listener;
        mItems = items;
        this.ctx = ctx;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);

        return new ItemViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(CommentsAdapter.ItemViewHolder holder,
                                 int position) {
        JSONObject item = mItems.get(position);

        holder.setupItem(ctx, item);
    }

    @Override
    public void onViewDetachedFromWindow(ItemViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public long getItemId(int position) {
        // optLong yields 0 when a comment has no "id", so two such comments would share the same
        // stable id.
        return mItems.get(position).optLong("id");
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * A position past the end falls back to the last item: with 5 items, position 7 returns index
     * 4.
     */
    public JSONObject getItem(int position) {
        if (position < mItems.size())
            return mItems.get(position);
        return mItems.get(mItems.size() - 1);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder, View.OnClickListener {
        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mDescription;
        public IItemHolderClicks mListener;
        public TextView mTimestamp;
        public TextView mDelete;
        private TextView mDuration;
        public TextView mReply;

        String format = "yyyy-MM-dd HH:mm:ss";
        /**
         * One formatter per holder, reused on every bind; setupItem sets its time zone again
         * before each parse.
         */
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

        public ItemViewHolder(View itemView, IItemHolderClicks listener) {
            super(itemView);
            mListener = listener;
            mImageView = itemView.findViewById(R.id.iv_artwork);
            mTitleView = itemView.findViewById(R.id.title);
            mDescription = itemView.findViewById(R.id.description);
            mTimestamp = itemView.findViewById(R.id.timestamp);
            mDuration = itemView.findViewById(R.id.duration);
            mDelete = itemView.findViewById(R.id.tvDelete);
            mReply = itemView.findViewById(R.id.tvReply);
        }


        /**
         * Runs on every bind of a possibly recycled row, so each visibility, padding and text is
         * set in both branches; otherwise a row would keep the previous comment's state.
         */
        public void setupItem(final Context ctx, final JSONObject entry) {
            if (mListener != null) {
                mReply.setOnClickListener(this);
                mDelete.setOnClickListener(this);
            }

            // Indent for reply rows: 16 dp converted to pixels for the current screen.
            int leftPad = Utils.convertDpToPixel(ctx, 16);

            if (Luser.isLoggedIn()) {
                mReply.setVisibility(View.VISIBLE);
            } else {
                mReply.setVisibility(View.GONE);
            }
            // isLoggedIn is tested first, so Luser.user is read only for a logged-in user; delete
            // shows only when the comment's user id equals that user's id.
            if (Luser.isLoggedIn() && entry.optJSONObject("user").optInt("id") == Luser.user.optInt("id")){
                mDelete.setVisibility(View.VISIBLE);
            } else {
                mDelete.setVisibility(View.GONE);
            }

            // Any positive reply value gives the same single indent: reply 3 with a 48 px indent
            // gives 144 > 0, so left padding 48; reply 0 gives padding 0.
            itemView.setPadding((entry.optInt("reply") * leftPad > 0) ? leftPad : 0, 0, 0, 0);

            mDescription.setText(entry.optJSONObject("user").optString("username"));
            mTitleView.setText(entry.optString("comment"));

            // Only top-level comments with a position above 0 show the duration box; the position
            // is in seconds and is scaled to milliseconds for formatDuration, so 75 becomes 75000.
            // The whole parent ViewGroup is shown or hidden, not just the text.
            if (entry.optLong(ScConst.comment_position) > 0 && entry.optInt("reply") ==0) {
                ((ViewGroup) mDuration.getParent()).setVisibility(View.VISIBLE);
                mDuration.setText(Utils.formatDuration(entry.optLong(ScConst.comment_position) * 1000));
            } else
                ((ViewGroup) mDuration.getParent()).setVisibility(View.GONE);

            try {
                // Timestamps are read as GMT+1 wall-clock time. If one fails to parse, the view
                // is emptied.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));
                Date date = sdf.parse(entry.optString("timestamp"));
                // Shown relative to the current time, in the form DateUtils produces.
                mTimestamp.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
                mTimestamp.setText("");
            }
            // The avatar URL comes from the nested user object; Picasso loads it and
            // CircleTransform crops it to a circle.
            String url = entry.optJSONObject("user").optString(ScConst.thumb_url);

            Picasso.get().load(url).transform(new CircleTransform()).into(mImageView);
            mImageView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Matches setupItem, which sets no click listeners at all when there is no listener.
            if (mListener == null)
                return;

            // Only the reply and delete views get this listener, so any id other than tvReply is
            // taken as delete; getAdapterPosition can be RecyclerView.NO_POSITION while the row is
            // being removed or rebound.
            if (v.getId() == R.id.tvReply)
                mListener.onReplyClick(v, getAdapterPosition());
            else
                mListener.onDeleteClick(v, getAdapterPosition());
        }

        @Override
        public void onItemSelected() {
            // Grey background while the row is dragged or swiped; onItemClear resets it to
            // transparent.
            itemView.findViewById(R.id.rlMediaItem).setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.findViewById(R.id.rlMediaItem).setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Receives the clicked view and the row's adapter position, which a caller can pass to
         * getItem to reach the comment.
         */
        public interface IItemHolderClicks {
            void onReplyClick(View v, int position);

            void onDeleteClick(View v, int position);
        }
    }
}
