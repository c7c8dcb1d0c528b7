/*
 * Posts an ongoing, local-only notification in the recommendation category for a track. Tapping it
 * opens TvDetailsActivity with the track and the notification id as extras.
 */
package at.quatevo.android.recommendation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;

import androidx.core.app.NotificationCompat;

import at.quatevo.android.R;
import at.quatevo.android.ui.tv.TvDetailsActivity;

/**
 * Posts an item as a TV recommendation: a notification whose intent opens its details.
 */
public class RecommendationFactory {

    /**
     * On Android O and later, every recommendation is posted to this one channel.
     */
    private static final String CHANNEL_ID = "recommendations";

    private final Context mContext;

    public RecommendationFactory(Context context) {
        mContext = context;
    }

    /**
     * The id names the notification, so recommending under the same id replaces the earlier one.
     */
    public void recommend(int id, MediaMetadataCompat item, int priority) {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. Creating the channel again under the same id keeps
        // the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.recommendations), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // TvDetailsActivity hands the item under RecommendKey to its fragment once connected.
        Intent detailsIntent = new Intent(mContext, TvDetailsActivity.class)
                .putExtra(TvDetailsActivity.RecommendKey, item)
                .putExtra(TvDetailsActivity.NOTIFICATION_ID, id);
        // The notification id is also the request code, so each recommendation gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new extras when the same id is
        // recommended again.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, detailsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle(item.getDescription().getTitle())
                .setContentText(item.getDescription().getSubtitle())
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(priority)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setLocalOnly(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(id, notification);
    }
}
