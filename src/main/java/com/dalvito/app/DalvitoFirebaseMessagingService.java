/*
 * Turns incoming Firebase Cloud Messaging data and notification payloads into a local notification
 * through Push.show, and stores each new token through Push.storeToken.
 */
package com.dalvito.app;

import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM messages and token refreshes.
 */
public class DalvitoFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Saves the token and hands it to the site as cookies.
        Push.storeToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Data fields win; the notification payload fills in whatever they leave out.
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        if (message.getNotification() != null) {
            if (title == null) title = message.getNotification().getTitle();
            if (body == null) body = message.getNotification().getBody();
        }
        if (title == null || title.trim().isEmpty()) title = getString(R.string.app_name);
        if (body == null) body = "";

        String url = data.get("url");
        // Any missing URL, or one that MainActivity.isOurs rejects, is replaced by BASE_URL, so
        // tapping the notification opens the site's home.
        if (url == null || !MainActivity.isOurs(Uri.parse(url))) url = BuildConfig.BASE_URL;

        // The tag may be null; Push.show treats it as an empty string.
        Push.show(this, title, body, url, data.get("tag"));
    }
}
