/*
 * Builds focusable ImageCardViews for Leanback rows and binds a MediaBrowserCompat.MediaItem or a
 * MediaSessionCompat.QueueItem to them. On binding, the card's state and description are chosen by
 * the item's type and handed to CardViewHolder. The holder's attachView and detachView follow the
 * card joining the window and being unbound.
 */
package at.quatevo.android.ui.tv;

import android.app.Activity;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import at.quatevo.android.ui.MediaItemViewHolder;
import at.quatevo.android.utils.QueueHelper;

/**
 * Shows a MediaItem or a QueueItem as an ImageCardView, with a badge for its playback state.
 */
public class CardPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        // The card is focusable so the D-pad can select it, and stays focusable while the device
        // is in touch mode.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        return new CardViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        CardViewHolder cardViewHolder = (CardViewHolder) viewHolder;
        // The cards sit in the activity's views, so their context is the activity that holds the
        // MediaController.
        Activity activity = (Activity) viewHolder.view.getContext();
        MediaDescriptionCompat description;
        if (item instanceof MediaBrowserCompat.MediaItem) {
            MediaBrowserCompat.MediaItem mediaItem = (MediaBrowserCompat.MediaItem) item;
            cardViewHolder.setState(MediaItemViewHolder.getMediaItemState(activity, mediaItem));
            description = mediaItem.getDescription();
        } else {
            MediaSessionCompat.QueueItem queueItem = (MediaSessionCompat.QueueItem) item;
            // Only the playing queue item takes its state from the controller, and every other
            // queue item shows as playable.
            cardViewHolder.setState(QueueHelper.isQueueItemPlaying(activity, queueItem)
                    ? MediaItemViewHolder.getStateFromController(activity) : MediaItemViewHolder.STATE_PLAYABLE);
            description = queueItem.getDescription();
        }
        cardViewHolder.setupCardView(activity, description);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((CardViewHolder) viewHolder).detachView();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder viewHolder) {
        ((CardViewHolder) viewHolder).attachView();
    }
}
