/*
 * Builds the single screen in code: a vertical column holding the chrome's header, a frame with
 * the WebView under the page loader, and the chrome's tab bar. The WebView's clients drive
 * everything else. Each page start starts the loader and tells the chrome the url and whether back
 * history exists, each page finish stops the loader, and each received title goes to the chrome.
 * The chrome calls back through the Actions methods to load paths under BASE_URL, and pages reach
 * the notification and share methods through the script bridge. A launch and a notification tap
 * both end in openFrom.
 */
package com.dalvito.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The one screen: the native header, the site in a WebView with the loader over it, and the tab
 * bar.
 */
public class MainActivity extends Activity implements AppChrome.Actions {

    /**
     * Package-private, unlike the other fields, and created first in onCreate because the client
     * callbacks and the layout both read it.
     */
    AppChrome chrome;
    private WebView webView;
    private PageLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed twice: once as the context and once as the receiver of the
        // chrome's button actions.
        chrome = new AppChrome(this, this);
        loader = new PageLoader(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Pages call into the activity through this object under the name AppBridge, the name the
        // tests look it up by.
        webView.addJavascriptInterface(new AppBridge(this), "AppBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Fires for loads the app starts itself as well as for in-site link taps, so the
                // chrome's back button and highlighted tab follow both.
                loader.start();
                chrome.onNavigate(url, webView.canGoBack());
            }

            @Override
            public void onPageFinished(WebView view, String url) { loader.stop(); }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The site's own pages stay in the WebView; any other link opens outside.
                if (isOurs(request.getUrl())) return false;
                // Returning true keeps the WebView from loading the url; the system picks an app
                // for it instead.
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) { chrome.setTitle(title); }
        });

        FrameLayout page = new FrameLayout(this);
        page.addView(webView, PageLoader.fill());
        // Added after the WebView so the loader draws over it; both fill the frame, and the loader
        // is child 1.
        page.addView(loader, PageLoader.fill());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(chrome.header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the page all the space that the header and tab bar leave.
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(chrome.tabBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // Hands the saved token to the site again, in case its cookies were cleared.
        Push.storeToken(this, Push.savedToken(this));
        // Runs after setContentView, so the first load happens with the layout in place.
        openFrom(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tap that arrives while the activity is already running comes here instead of onCreate,
        // and the same url rules apply.
        openFrom(intent);
    }

    /** Opens the page that a tapped notification names, or the home page. */
    private void openFrom(Intent intent) {
        String url = intent.getStringExtra("url");
        // A url extra that is missing or off the site's host falls back to BASE_URL, so a
        // notification never opens a foreign page in the WebView.
        webView.loadUrl(url != null && isOurs(Uri.parse(url)) ? url : BuildConfig.BASE_URL);
    }

    /** http or https on the site's own host. */
    static boolean isOurs(Uri uri) {
        String scheme = uri.getScheme();
        // The host must equal BASE_URL's host exactly, so subdomains and longer look-alike hosts
        // are refused. An ftp url on the right host fails the scheme check.
        return ("http".equals(scheme) || "https".equals(scheme))
                && Uri.parse(BuildConfig.BASE_URL).getHost().equals(uri.getHost());
    }

    @Override
    public void open(String path) { webView.loadUrl(BuildConfig.BASE_URL + path); }

    @Override
    public void back() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no history left, back loads home rather than finishing the activity.
            open("");
        }
    }

    @Override
    public void scrollTop() { webView.scrollTo(0, 0); }

    @Override
    public void search() { open("pages/search.php"); }

    @Override
    public void menu() { open("pages/menu.php"); }

    void requestNotifications() {
        // Below API 33 there is no runtime notification permission, and asking again once it is
        // granted does nothing, so both cases go to the system settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Push.status() tells "denied" from "default" by this key.
            getSharedPreferences(Push.PREFS, MODE_PRIVATE).edit().putBoolean("asked", true).apply();
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            openNotificationSettings();
        }
    }

    void openNotificationSettings() {
        // Opens the notification settings page for this package only.
        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
    }

    /** The share sheet; the text and the url, whichever are given, make its text. */
    void share(String text, String title, String url) {
        // For text "Look" and url u the body is "Look\nu". A null text gives just the url, a null
        // url just the text, and both null give a null body.
        String body = text == null ? url : url == null ? text : text + "\n" + url;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, body);
        if (title != null) send.putExtra(Intent.EXTRA_SUBJECT, title);
        // The subject is set only when there is a title, and the chooser takes the same title,
        // which may be null, as its heading.
        startActivity(Intent.createChooser(send, title));
    }
}
