/*
 * Checks where tapping a push notification leads. open() builds a OneSignal open result with only
 * a launch URL set, hands it to OSNotificationOpenedHandler and returns the activity intent the
 * application then started. A link goes to ParseLinkActivity, which in turn starts DetailsActivity
 * with the link as its data; no link starts SplashScreen.
 */
package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.quatevo.android.ui.DetailsActivity;
import at.quatevo.android.ui.ParseLinkActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static Intent open(String link) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.launchURL = link;
        // Only payload.launchURL is filled in, so the handler's choice of screen can rest only on
        // the link or its absence.
        new OSNotificationOpenedHandler().notificationOpened(result);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linkOpensItsDetails() {
        Intent intent = open("https://quatevo.at/mirasol/first-light");
        assertEquals(ParseLinkActivity.class.getName(), intent.getComponent().getClassName());

        // The parse screen is built from that very intent, so it sees the link as the handler
        // passed it.
        ParseLinkActivity parse = Robolectric.buildActivity(ParseLinkActivity.class, intent).setup().get();
        Intent details = shadowOf(parse).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(Uri.parse("https://quatevo.at/mirasol/first-light"), details.getData());
    }

    @Test
    public void noLinkOpensTheStart() {
        Intent intent = open(null);
        assertEquals(SplashScreen.class.getName(), intent.getComponent().getClassName());
    }
}
