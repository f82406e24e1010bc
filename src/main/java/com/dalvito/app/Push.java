/*
 * Creates the notification channel, saves the messaging token and passes it to the site as
 * cookies, reports permission state to the web page, and posts notifications. Each method is
 * static and works from the Context it is given. show calls createChannel itself before posting.
 * storeToken and savedToken use the same "push" preferences file, and status reads an "asked" flag
 * from that file too.
 */
package com.dalvito.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import java.net.URLEncoder;

/** Everything about notifications: the channel, the token and showing one. */
final class Push {
    /**
     * The channel id is shared by createChannel and the Notification.Builder on Android 8 and
     * later, so the two must match.
     */
    static final String CHANNEL = "dalvito_updates";
    static final String PREFS = "push";

    private Push() {}

    static void createChannel(Context context) {
        // Channels exist only from Android 8; older versions set priority and defaults on each
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, context.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.channel_updates_desc));
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(AppChrome.ORANGE);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        // Creating a channel whose id already exists does not reset settings the user has changed,
        // so calling this before every notification is harmless.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
    }

    static void storeToken(Context context, String token) {
        // A null or empty token is ignored, so neither the saved value nor the cookies are
        // overwritten.
        if (token == null || token.isEmpty()) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply();
        // The token and a device label are handed to the site as cookies.
        try {
            // A label such as "Maker Model (Android 14)" is URL-encoded so its spaces and
            // parentheses can go into a cookie value.
            String label = Build.MANUFACTURER + " " + Build.MODEL
                    + " (Android " + Build.VERSION.RELEASE + ")";
            String encodedLabel = URLEncoder.encode(label, "UTF-8");
            CookieManager cm = CookieManager.getInstance();
            // Max-Age 31536000 is 365 days in seconds; Secure restricts the cookie to HTTPS.
            cm.setCookie(BuildConfig.BASE_URL, "bmz_fcm=" + token
                    + "; Max-Age=31536000; Path=/; Secure; SameSite=Lax");
            cm.setCookie(BuildConfig.BASE_URL, "bmz_fcm_device=" + encodedLabel
                    + "; Max-Age=31536000; Path=/; Secure; SameSite=Lax");
            // Flushes the cookies to storage so they are still there if the process dies before
            // the WebView next loads.
            cm.flush();
        } catch (Exception ignored) {}
    }

    static String savedToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
    }

    /** "granted" | "denied" | "default" — what the site asks before offering push. */
    static String status(MainActivity activity) {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        if (nm != null && nm.areNotificationsEnabled()) return "granted";
        // On Android 13 and later, a missing POST_NOTIFICATIONS permission reads as "denied" once
        // the "asked" flag is stored, and as "default" before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Never asked yet, as distinct from refused.
            return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("asked", false)
                    ? "denied" : "default";
        }
        // Notifications turned off below Android 13, or with the permission granted, count as
        // "denied".
        return "denied";
    }

    static void show(Context context, String title, String body, String url, String tag) {
        // On Android 13 and later, nothing is posted without the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        createChannel(context);

        // The URL travels in the intent, so tapping the notification opens that page.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("url", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The URL also becomes the intent data, so intents for different URLs stay distinct.
        intent.setData(url != null ? Uri.parse(url) : null);

        // The id mixes the tag and title hashes, so a message with the same tag and title replaces
        // the earlier notification, and FLAG_UPDATE_CURRENT swaps in its URL; a different title
        // gives a new id.
        int id = ((tag == null ? "" : tag).hashCode()) ^ (title != null ? title.hashCode() : 0);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        b.setSmallIcon(R.drawable.ic_notification)
                .setColor(AppChrome.ORANGE)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Before Android 8 there is no channel, so high priority plus default sound, vibration and
        // lights let the notification pop up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.notify(id, b.build());
    }
}
