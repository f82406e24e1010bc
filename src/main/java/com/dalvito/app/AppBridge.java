package com.dalvito.app;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript surface the website sees.
 *
 * Every method runs on a WebView binder thread and posts any UI work back to the
 * main thread, so the site never has to think about threading.
 */
public class AppBridge {

    /**
     * Set once in the constructor; each call below reads it from a WebView binder thread.
     */
    private final MainActivity activity;

    AppBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public String appVersion() { return BuildConfig.VERSION_NAME; }

    /** "granted" | "denied" | "default" — the site uses this to decide whether to offer push. */
    @JavascriptInterface
    public String notificationStatus() {
        // Runs directly on the binder thread because it only reads state and must return its
        // answer synchronously.
        return Push.status(activity);
    }

    @JavascriptInterface
    public void requestNotifications() {
        // Posted to the main thread; the page gets no result back from this call.
        activity.runOnUiThread(activity::requestNotifications);
    }

    @JavascriptInterface
    public void openNotificationSettings() {
        activity.runOnUiThread(activity::openNotificationSettings);
    }

    @JavascriptInterface
    public void share(final String text, final String title, final String url) {
        // Any of the three strings may be null from the page; they are passed on unchanged.
        activity.runOnUiThread(() -> activity.share(text, title, url));
    }

    /** The site's counts for the Cart tab and the Alerts and Messages badges. */
    @JavascriptInterface
    public void setBadges(final int cart, final int alerts, final int messages) {
        activity.runOnUiThread(() -> activity.chrome.setBadges(cart, alerts, messages));
    }

    /** Lets the site detect the app shell. */
    @JavascriptInterface
    public boolean isApp() { return true; }
}
