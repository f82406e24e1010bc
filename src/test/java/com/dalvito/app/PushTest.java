/*
 * Runs push handling end to end under Robolectric. The messaging service is built and called
 * directly with tokens and with RemoteMessages made from bundles. Results are read back through
 * Push.savedToken, through the CookieManager cookies for the base url, through the notifications
 * posted on the shadow NotificationManager, and through a MainActivity started with a
 * notification's saved content intent. Each test that expects a notification first grants or
 * denies the notification permission on the application shadow.
 */
package com.dalvito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push as the app joins it: the messaging service, Push and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String BASE = BuildConfig.BASE_URL;

    private Application app;
    private DalvitoFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate; after that, messages are handed to it directly
        // rather than delivered.
        service = Robolectric.buildService(DalvitoFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Takes the arguments as alternating key and value pairs; an odd count throws on the last
        // key.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    private List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * getCookie returns every cookie for the url in one string, so the tests check with contains.
     */
    private static String cookies() { return CookieManager.getInstance().getCookie(BASE); }

    private static String loaded(MainActivity activity) {
        return shadowOf(MainActivityTest.webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void newTokenIsStoredAndHandedToTheSite() {
        service.onNewToken("tok");
        assertEquals("tok", Push.savedToken(app));
        assertTrue(cookies().contains("bmz_fcm=tok"));
        // A new token is both saved and set as cookies for the site.
        assertTrue(cookies().contains("bmz_fcm_device="));

        service.onNewToken("");
        assertEquals("tok", Push.savedToken(app));
        // An empty token is ignored, and the saved token and its cookie stay as they were.
        assertTrue(cookies().contains("bmz_fcm=tok"));
    }

    @Test
    public void messagesShowAsNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("title", "Order shipped", "body", "On its way",
                "url", BASE + "pages/cart.php"));
        Notification n = shown().get(0);
        // The title and body come from the message data keys, and the notification is posted on
        // Push.CHANNEL.
        assertEquals(Push.CHANNEL, n.getChannelId());
        assertEquals("Order shipped", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On its way", n.extras.getString(Notification.EXTRA_TEXT));

        service.onMessageReceived(message("title", "Order shipped", "body", "Delivered", "url", BASE));
        // A second message with the same title but a different body and url replaces the first
        // instead of adding one.
        assertEquals(1, shown().size());
        assertEquals("Delivered", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageFieldsFallBack() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "From payload",
                "gcm.n.body", "Payload body", "body", "Data body"));
        Notification n = shown().get(0);
        assertEquals("From payload", n.extras.getString(Notification.EXTRA_TITLE));
        // The payload title fills in when the data has none, but the data body wins over the
        // payload body.
        assertEquals("Data body", n.extras.getString(Notification.EXTRA_TEXT));

        service.onMessageReceived(message("title", " ", "body", "Hi", "url", "https://evil.example/x"));
        Notification blank = shown().stream()
                .filter(x -> "Hi".equals(x.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals("Tradewell", blank.extras.getString(Notification.EXTRA_TITLE));
        // A blank title falls back to the default title, and an off-site url is replaced by the
        // base url in the tap intent.
        assertEquals(BASE, shadowOf(blank.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void nothingShowsWithoutThePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("title", "Hello", "body", "Hi"));
        // With the permission denied, the message is dropped without posting anything.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void tappingANotificationOpensItsPage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("title", "Sale", "url", BASE + "pages/marketplace.php"));
        // The saved intent is what tapping the notification would deliver to MainActivity.
        Intent tap = shadowOf(shown().get(0).contentIntent).getSavedIntent();

        ActivityController<MainActivity> fresh = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // A cold start with the tap intent loads the notification's page instead of home.
        assertEquals(BASE + "pages/marketplace.php", loaded(fresh.get()));

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(BASE, loaded(running.get()));
        running.newIntent(tap);
        // A running activity first shows home, then switches to the page when the tap arrives
        // through onNewIntent.
        assertEquals(BASE + "pages/marketplace.php", loaded(running.get()));
    }

    @Test
    public void startHandsTheSavedTokenToTheSiteAgain() {
        service.onNewToken("tok");
        CookieManager.getInstance().removeAllCookies(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The token is saved before the cookies are cleared, so only the restart's hand-off can
        // bring the cookie back.
        assertTrue(cookies().contains("bmz_fcm=tok"));
    }
}
