/*
 * Drives a fully set-up MainActivity under Robolectric and checks it from the outside through its
 * view tree and the WebView's shadow. start() finds the header, tab bar, WebView and bridge by
 * child position in the layout that onCreate builds, so these indices must change whenever that
 * layout does. The shadow WebView loads nothing, so navigation is simulated by calling the
 * registered WebViewClient and WebChromeClient directly. Loads are checked through the shadow's
 * last loaded url and started activities through the activity's shadow. Bridge calls are followed
 * by idling the main looper, and their effects are only asserted after that.
 */
package com.dalvito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The app as it starts: MainActivity with its chrome, WebView, loader and bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BASE = BuildConfig.BASE_URL;

    private MainActivity activity;
    private ViewGroup header;
    private ViewGroup tabBar;
    private WebView web;
    private ShadowWebView shadowWeb;
    private AppBridge bridge;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the home page load from onCreate has already
        // been recorded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = webView(activity);
        // The WebView's parent is the page frame, whose parent is the vertical root; the root's
        // children 0 and 2 are the header and the tab bar.
        ViewGroup root = (ViewGroup) web.getParent().getParent();
        header = (ViewGroup) root.getChildAt(0);
        tabBar = (ViewGroup) root.getChildAt(2);
        shadowWeb = shadowOf(web);
        // This is the object registered under "AppBridge", so calling it acts like a page script
        // call, but on the test thread.
        bridge = (AppBridge) shadowWeb.getJavascriptInterface("AppBridge");
    }

    /** The WebView in the page area, between the header and the tab bar. */
    static WebView webView(MainActivity activity) {
        // Child 0 of the content view is the root passed to setContentView. Its child 1 is the
        // page frame, whose child 0 is the WebView. Static so that Launch and PushTest can reuse
        // it.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
    }

    private void navigated(String url) {
        // Only the start is reported, so the loader stays started unless a test also reports
        // onPageFinished.
        shadowWeb.getWebViewClient().onPageStarted(web, url, null);
    }

    /**
     * The loader is the frame's second child, drawn over the WebView.
     */
    private View loader() { return ((ViewGroup) web.getParent()).getChildAt(1); }

    /**
     * Child 1 of each tab's group holds its label, whose colour marks the active tab.
     */
    private TextView tabLabel(int i) { return (TextView) ((ViewGroup) tabBar.getChildAt(i)).getChildAt(1); }

    private TextView title() { return (TextView) header.getChildAt(2); }

    /**
     * Each header badge holder keeps its button at child 0 and its badge at child 1.
     */
    private View badge(ViewGroup holder) { return holder.getChildAt(1); }

    /**
     * Each call takes the next intent from the shadow's queue, so two calls return two different
     * starts.
     */
    private Intent nextStarted() { return shadowOf(activity).getNextStartedActivity(); }

    @Test
    public void startsOnTheHomePage() {
        // With no url extra in the launch intent, onCreate loads the bare base url.
        assertEquals(BASE, shadowWeb.getLastLoadedUrl());
        assertTrue(header.isShown() && web.isShown() && tabBar.isShown());
        assertEquals("Tradewell", title().getText().toString());
        assertEquals(AppChrome.ORANGE, tabLabel(0).getCurrentTextColor());
        assertEquals(AppChrome.MUTED, tabLabel(1).getCurrentTextColor());
    }

    @Test
    public void tabsOpenTheirPagesAndFollowTheSite() {
        // The click loads the page at once, but the highlight only moves once the page start is
        // reported.
        tabBar.getChildAt(1).performClick();
        assertEquals(BASE + "pages/marketplace.php", shadowWeb.getLastLoadedUrl());
        navigated(BASE + "pages/marketplace.php");
        assertEquals(AppChrome.ORANGE, tabLabel(1).getCurrentTextColor());
        assertEquals(AppChrome.MUTED, tabLabel(0).getCurrentTextColor());

        web.scrollTo(0, 400);
        web.loadUrl("about:blank");
        // The last reported page is still the marketplace, so tapping its tab again scrolls to the
        // top and loads nothing; about:blank stays the last loaded url.
        tabBar.getChildAt(1).performClick();
        assertEquals(0, web.getScrollY());
        assertEquals("about:blank", shadowWeb.getLastLoadedUrl());

        navigated(BASE + "pages/business-detail.php?id=4");
        // The highlight is chosen from the url: a business detail page and an @ handle path both
        // light tab 2, and index.php counts as the home tab.
        assertEquals(AppChrome.ORANGE, tabLabel(2).getCurrentTextColor());
        navigated(BASE + "@greenleaf");
        assertEquals(AppChrome.ORANGE, tabLabel(2).getCurrentTextColor());
        navigated(BASE + "index.php");
        assertEquals(AppChrome.ORANGE, tabLabel(0).getCurrentTextColor());
        assertEquals(AppChrome.MUTED, tabLabel(2).getCurrentTextColor());
    }

    @Test
    public void headerShowsTheTitleAndNavigates() {
        shadowWeb.getWebChromeClient().onReceivedTitle(web, "Cart – Tradewell");
        // The part after the dash is dropped. An empty title, or one that is just a url, falls
        // back to the default title.
        assertEquals("Cart", title().getText().toString());
        shadowWeb.getWebChromeClient().onReceivedTitle(web, "");
        assertEquals("Tradewell", title().getText().toString());
        shadowWeb.getWebChromeClient().onReceivedTitle(web, BASE + "pages/cart.php");
        assertEquals("Tradewell", title().getText().toString());

        View back = header.getChildAt(0);
        View logo = header.getChildAt(1);
        navigated(BASE);
        // At home with no history, the back button is hidden, and the logo loads the home page.
        assertEquals(View.GONE, back.getVisibility());
        web.loadUrl("about:blank");
        logo.performClick();
        assertEquals(BASE, shadowWeb.getLastLoadedUrl());

        shadowWeb.pushEntryToHistory(BASE);
        shadowWeb.pushEntryToHistory(BASE + "pages/cart.php");
        navigated(BASE + "pages/cart.php");
        // With two history entries canGoBack is true, so back shows in place of the logo, and its
        // click calls goBack once instead of loading a url.
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, logo.getVisibility());
        back.performClick();
        assertEquals(1, shadowWeb.getGoBackInvocations());

        // Header children 3 to 6 are search, the notifications holder, the inbox holder and menu;
        // inside each holder, child 0 is the clickable button.
        header.getChildAt(3).performClick();
        assertEquals(BASE + "pages/search.php", shadowWeb.getLastLoadedUrl());
        ((ViewGroup) header.getChildAt(4)).getChildAt(0).performClick();
        assertEquals(BASE + "pages/notifications.php", shadowWeb.getLastLoadedUrl());
        ((ViewGroup) header.getChildAt(5)).getChildAt(0).performClick();
        assertEquals(BASE + "pages/inbox.php", shadowWeb.getLastLoadedUrl());
        header.getChildAt(6).performClick();
        assertEquals(BASE + "pages/menu.php", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void loaderShowsOnlyForSlowLoads() {
        navigated(BASE + "pages/cart.php");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowWeb.getWebViewClient().onPageFinished(web, BASE + "pages/cart.php");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A load finished after 100 ms never shows the loader, even after a further 500 ms.
        assertEquals(View.GONE, loader().getVisibility());

        navigated(BASE + "pages/shop.php");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A load still unfinished after 300 ms shows the loader, so the delay before it appears
        // lies between 100 and 300 ms.
        assertEquals(View.VISIBLE, loader().getVisibility());
        shadowWeb.getWebViewClient().onPageFinished(web, BASE + "pages/shop.php");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the finish and another 500 ms, the loader is hidden again.
        assertEquals(View.GONE, loader().getVisibility());
    }

    @Test
    public void onlyTheSitesLinksStayInTheWebView() {
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, request(BASE + "pages/cart.php")));
        // An off-site link returns true and starts an ACTION_VIEW intent with the same url.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, request("https://maps.example/x")));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/x", view.getDataString());

        assertFalse(MainActivity.isOurs(Uri.parse("ftp://tradewell.example/")));
        assertFalse(MainActivity.isOurs(Uri.parse("https://tradewell.example.evil/")));
    }

    @Test
    public void bridgeReportsTheAppAndAsksForNotifications() {
        assertEquals("2.2.2", bridge.appVersion());
        assertTrue(bridge.isApp());

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        // With notifications disabled and no request made yet, the status is "default".
        assertEquals("default", bridge.notificationStatus());
        bridge.requestNotifications();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Only the flag written before the request turns the same disabled state into "denied".
        assertEquals("denied", bridge.notificationStatus());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(nm).setNotificationsEnabled(true);
        assertEquals("granted", bridge.notificationStatus());
        bridge.requestNotifications();
        ShadowLooper.idleMainLooper();
        // Once the permission is granted, a new request opens this package's notification settings
        // instead of asking.
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.dalvito.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void bridgeSharesThroughTheChooser() {
        bridge.share("Look", "Shop", BASE + "pages/marketplace.php");
        ShadowLooper.idleMainLooper();
        // The chooser wraps the SEND intent in its EXTRA_INTENT, so the test unwraps it to read
        // the text and subject.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Shop", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look\n" + BASE + "pages/marketplace.php", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge.share(null, null, BASE);
        ShadowLooper.idleMainLooper();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // With a null text and title, the url alone becomes the text, and the chooser still
        // starts.
        assertEquals(BASE, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bridgeSetsTheBadges() {
        // The cart badge sits one level deeper than the header badges: child 1 of the group at
        // child 0 of tab 3.
        TextView cart = (TextView) ((ViewGroup) ((ViewGroup) tabBar.getChildAt(3)).getChildAt(0)).getChildAt(1);
        View alerts = badge((ViewGroup) header.getChildAt(4));
        TextView messages = (TextView) badge((ViewGroup) header.getChildAt(5));

        bridge.setBadges(3, 0, 150);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, cart.getVisibility());
        assertEquals("3", cart.getText().toString());
        assertEquals(View.GONE, alerts.getVisibility());
        // A count of 150 shows as "99+", while a count of 0 hides its badge.
        assertEquals("99+", messages.getText().toString());
        assertEquals(View.VISIBLE, messages.getVisibility());

        bridge.setBadges(0, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, cart.getVisibility());
        assertEquals(View.GONE, alerts.getVisibility());
        // Setting all counts to zero hides all three badges.
        assertEquals(View.GONE, messages.getVisibility());
    }

    /**
     * Only getUrl matters to shouldOverrideUrlLoading; the other answers just fill out the
     * interface.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
