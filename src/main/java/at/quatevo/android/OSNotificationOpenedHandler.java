/*
 * Turns a tapped push notification into an activity start: ParseLinkActivity viewing the
 * notification's launch URL, or SplashScreen when there is no URL.
 */
package at.quatevo.android;

import android.content.Intent;
import android.net.Uri;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import at.quatevo.android.ui.ParseLinkActivity;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

/**
 * Opens the link that a push notification carries through ParseLinkActivity, or the app's start
 * when it carries none.
 */
public class OSNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        String link = result.notification.payload.launchURL;
        Utils.l("notification opened: " + link);
        Intent intent;
        // An empty URL is treated the same as a missing one.
        if (link != null && link.length() > 0) {
            // The handler has no context of its own, so it starts activities through the app-wide
            // mcpVars.sInstance.
            intent = new Intent(mcpVars.sInstance, ParseLinkActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
        } else {
            intent = new Intent(mcpVars.sInstance, SplashScreen.class);
        }
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mcpVars.sInstance.startActivity(intent);
    }
}
