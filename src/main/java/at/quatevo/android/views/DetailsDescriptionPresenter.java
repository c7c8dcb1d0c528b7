/*
 * Fills the details view for a MediaMetadataCompat item. onCreateViewHolder inflates the layout,
 * and onBindViewHolder finds the child views through the ResourceCache and writes the title,
 * subtitle and description. It sets the like button from Luser.isFavoriteTrack and, for items
 * whose type is track, adds icon drawables and the play, like, repost and comment counts. Text
 * fields whose source value is the string null are not written, so those views keep their previous
 * text.
 */
package at.quatevo.android.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import at.quatevo.android.R;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.ResourceCache;
import at.quatevo.android.utils.Utils;

/**
 * A {@link Presenter} to show a detailed description for a {@link MediaMetadataCompat} item.
 */
public class DetailsDescriptionPresenter extends Presenter {
	private Context mContext;
	/**
	 * Given each holder's root view and an id to find its child views.
	 */
	private ResourceCache mResourceCache = new ResourceCache();

	public DetailsDescriptionPresenter(Context ctx) {
		mContext = ctx;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(mContext);

		// Inflated without a parent, so the root's layout_ attributes from the XML are not applied
		// here.
		View detailView = inflater.inflate(R.layout.detail_view_content, null);
		return new ViewHolder(detailView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, Object item) {

		TextView primaryText = (TextView) mResourceCache.getViewById(holder.view, R.id.primary_text);
		TextView secondaryFirst = (TextView) mResourceCache.getViewById(holder.view, R.id.secondary_text_first);
		TextView secondarySecond = (TextView) mResourceCache.getViewById(holder.view, R.id.secondary_text_second);
		Button btnlike = (Button) mResourceCache.getViewById(holder.view, R.id.btnLike);
		TextView extra = (TextView) mResourceCache.getViewById(holder.view, R.id.extra_text);

		MediaMetadataCompat track = (MediaMetadataCompat)item;

		primaryText.setText(track.getDescription().getTitle());
		// Skips a subtitle that is the String "null" instead of showing that word.
		if (!"null".equals(track.getDescription().getSubtitle())) {
			secondaryFirst.setText(track.getDescription().getSubtitle());
		}

		// description will contain the actual media description.
		if (track.containsKey("description") && !"null".equals(track.getString("description"))) {
			// A description key in the metadata bundle wins; otherwise the description field is
			// used unless it is null, the text null, or starts with http.
			extra.setText(track.getString("description"));
		} else if (track.getDescription().getDescription() != null &&
				!"null".equals(track.getDescription().getDescription()) &&
				!track.getDescription().getDescription().toString().startsWith("http")) {
			extra.setText(track.getDescription().getDescription());
		}
		// 14 dp converted to pixels, shared by every icon in this view.
		int iconSize = Utils.convertDpToPixel(mContext, 14);


		// The button's icon and label follow the favorite state: the filled favorite glyph with
		// the liked text, or the border glyph with the like text.
		if (Luser.isFavoriteTrack(track)) {
			btnlike.setCompoundDrawables(new IconTextDrawable("_favorite",iconSize, Color.WHITE),null,null,null);
			btnlike.setText(mContext.getString(R.string.liked));
		} else {
			btnlike.setCompoundDrawables(new IconTextDrawable("_favorite_border", iconSize, Color.WHITE),null,null,null);
			btnlike.setText(mContext.getString(R.string.like));
		}
		// Stats are only shown for items of type 'track'.
		if ("track".equals(track.getString("type"))) {


			// Stat icons and counts are only written for tracks; for other types these views are
			// not touched.
			ImageView ivPlays = (ImageView) mResourceCache.getViewById(holder.view, R.id.ivplays);
			ivPlays.setImageDrawable(new IconTextDrawable("_audiotrack", iconSize,Color.WHITE));

			ImageView ivfav = (ImageView) mResourceCache.getViewById(holder.view, R.id.ivlikes);
			ivfav.setImageDrawable(new IconTextDrawable("_favorite", iconSize,Color.WHITE));


			ImageView ivReposts = (ImageView) mResourceCache.getViewById(holder.view, R.id.ivreposts);
			ivReposts.setImageDrawable(new IconTextDrawable("_share", iconSize,Color.WHITE));

			ImageView ivComments = (ImageView) mResourceCache.getViewById(holder.view, R.id.ivcomments);
			ivComments.setImageDrawable(new IconTextDrawable("_comment", iconSize,Color.WHITE));



			TextView tvplays = (TextView) mResourceCache.getViewById(holder.view, R.id.tvplays);
			// MediaMetadataCompat.getLong returns 0 for a missing key, so absent counts show as 0.
			tvplays.setText(Long.toString(track.getLong("playback_count")));
			TextView tvfavs = (TextView) mResourceCache.getViewById(holder.view, R.id.tvlikes);
			tvfavs.setText(Long.toString(track.getLong("likes_count")));

            TextView tvreposts = (TextView) mResourceCache.getViewById(holder.view, R.id.tvreposts);
			tvreposts.setText(Long.toString(track.getLong("reshares_count")));


			TextView tvcomments = (TextView) mResourceCache.getViewById(holder.view, R.id.tvcomments);
			tvcomments.setText(Long.toString(track.getLong("comments_count")));


		}
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
		// nothing to do here
	}
}
