/*
 * Builds the app's native header and five-tab bar in code and keeps them in step with the web page
 * shown between them. The host passes an Actions callback that receives every tap, places the
 * public header and tabBar views, and calls onNavigate on each page change. onNavigate reduces the
 * URL with pathOf, stores it in currentPath, swaps the back button and logo, and recolours the
 * tabs through highlight. The tab click handlers read the same currentPath, so tapping the tab
 * already showing scrolls to the top instead of opening the page again. setTitle and setBadges
 * update the header text and the red count badges.
 */
package com.dalvito.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The native chrome around the web page — the app's tab bar and header.
 */
final class AppChrome {

    /** Tab targets: path, label, icon, and further paths that also select the tab. */
    private static final Object[][] TABS = {
            {"", "Home", R.drawable.ic_nav_home, new String[]{}},
            {"pages/marketplace.php", "Shop", R.drawable.ic_nav_shop, new String[]{}},
            {"pages/businesses.php", "Businesses", R.drawable.ic_nav_business,
                    new String[]{"pages/business-detail.php", "pages/business-handle.php", "@*"}},
            {"pages/cart.php", "Cart", R.drawable.ic_nav_cart, new String[]{}},
            {"pages/account.php", "Account", R.drawable.ic_nav_account, new String[]{}},
    };

    /** Index of the Cart tab — the one that shows the live cart count. */
    private static final int TAB_CART = 3;

    /** What this class needs from the host. */
    interface Actions {
        /**
         * Receives a site-relative path as used in TABS, such as "pages/cart.php", or "" for the
         * home page.
         */
        void open(String path);
        void back();
        void scrollTop();
        void search();
        void menu();
    }

    /**
     * Built here but never attached by this class; the host adds both views to its own layout.
     */
    final LinearLayout header;
    final LinearLayout tabBar;

    private final MainActivity activity;
    private final Actions actions;

    private final ImageView backBtn;
    private final ImageView logo;
    private final TextView title;
    private final TextView alertsBadge;
    private final TextView messagesBadge;

    /**
     * These three arrays share the index order of TABS; the constructor loop fills them, highlight
     * recolours the icons and labels, and setBadges only ever fills the Cart entry of tabBadges.
     */
    private final ImageView[] tabIcons = new ImageView[TABS.length];
    private final TextView[] tabLabels = new TextView[TABS.length];
    private final TextView[] tabBadges = new TextView[TABS.length];

    /**
     * Last path given to onNavigate, in pathOf form; it starts as "" so Home counts as the current
     * tab before the first page loads.
     */
    private String currentPath = "";

    AppChrome(MainActivity activity, Actions actions) {
        this.activity = activity;
        this.actions = actions;

        header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(dp(4), 0, dp(4), 0);
        header.setElevation(dp(2));

        // The back button and the logo share the first 48dp slot; onNavigate makes exactly one of
        // them visible.
        backBtn = iconButton(R.drawable.ic_nav_back, "Back", NAVY);
        backBtn.setOnClickListener(v -> actions.back());
        header.addView(backBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));

        // The logo stands in for the back button on the home page.
        logo = new ImageView(activity);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setContentDescription("Tradewell home");
        logo.setPadding(dp(8), dp(8), dp(8), dp(8));
        logo.setOnClickListener(v -> actions.open(""));
        header.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));

        title = new TextView(activity);
        title.setTextColor(NAVY);
        title.setTextSize(17f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(4), 0, dp(4), 0);
        title.setText(activity.getString(R.string.app_name));
        title.setOnClickListener(v -> actions.scrollTop());
        // Zero width with weight 1 lets the title take all the space the fixed-size icons leave,
        // pushing them to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView search = iconButton(R.drawable.ic_nav_search, "Search", NAVY);
        search.setOnClickListener(v -> actions.search());
        header.addView(search, new LinearLayout.LayoutParams(dp(40), dp(48)));

        // Badges start hidden and appear only once setBadges gives them a positive count.
        alertsBadge = badge();
        header.addView(iconWithBadge(R.drawable.ic_nav_bell, "Alerts",
                "pages/notifications.php", alertsBadge), new LinearLayout.LayoutParams(dp(40), dp(48)));

        messagesBadge = badge();
        header.addView(iconWithBadge(R.drawable.ic_nav_chat, "Messages",
                "pages/inbox.php", messagesBadge), new LinearLayout.LayoutParams(dp(40), dp(48)));

        ImageView menu = iconButton(R.drawable.ic_nav_menu, "Menu", NAVY);
        menu.setOnClickListener(v -> actions.menu());
        header.addView(menu, new LinearLayout.LayoutParams(dp(40), dp(48)));

        tabBar = new LinearLayout(activity);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(Color.WHITE);
        tabBar.setElevation(dp(8));

        for (int i = 0; i < TABS.length; i++) {
            // Captured per slot so each click handler compares against its own tab's path.
            final String path = (String) TABS[i][0];

            LinearLayout slot = new LinearLayout(activity);
            slot.setOrientation(LinearLayout.VERTICAL);
            slot.setGravity(Gravity.CENTER);
            slot.setContentDescription((String) TABS[i][1]);
            slot.setBackgroundResource(rippleBackground());
            slot.setOnClickListener(v -> {
                // Tapping the tab you are on returns to the top instead of reloading; Home is on
                // for "" and "index.php" alike.
                if (path.isEmpty() ? isRoot(currentPath) : pathOf(path).equals(currentPath)) {
                    actions.scrollTop();
                } else {
                    actions.open(path);
                }
            });

            // A FrameLayout lets the badge overlap the icon's top-end corner instead of sitting
            // beside it.
            FrameLayout iconHolder = new FrameLayout(activity);
            ImageView icon = new ImageView(activity);
            icon.setImageResource((int) TABS[i][2]);
            iconHolder.addView(icon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));

            TextView tabBadge = badge();
            iconHolder.addView(tabBadge, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(17), Gravity.TOP | Gravity.END));
            slot.addView(iconHolder, new LinearLayout.LayoutParams(dp(40), dp(26)));

            TextView label = new TextView(activity);
            label.setText((String) TABS[i][1]);
            label.setTextSize(11f);
            label.setGravity(Gravity.CENTER);
            slot.addView(label, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            tabIcons[i] = icon;
            tabLabels[i] = label;
            tabBadges[i] = tabBadge;
            tabBar.addView(slot, new LinearLayout.LayoutParams(0, dp(58), 1));
        }

        // Marks Home active before any page has reported its path.
        highlight("");
    }

    /** Called on every navigation so the header and active tab reflect the page. */
    void onNavigate(String url, boolean canGoBack) {
        // Back shows only when canGoBack is true away from the root ("" or "index.php"); in
        // every other case the logo shows in that slot.
        currentPath = pathOf(url);
        // Example: a URL whose path is "/index.php" under a base path of "/" reduces to
        // "index.php", so atRoot is true and the logo shows even when the WebView could go back.
        boolean atRoot = isRoot(currentPath);
        backBtn.setVisibility(canGoBack && !atRoot ? View.VISIBLE : View.GONE);
        logo.setVisibility(canGoBack && !atRoot ? View.GONE : View.VISIBLE);
        highlight(currentPath);
    }

    /** Shows the page title without the site name around it. */
    void setTitle(String pageTitle) {
        // A null title becomes empty and so falls through to the app name below.
        String t = pageTitle == null ? "" : pageTitle.trim();
        // Removes the site name together with a dash, bar, dot or colon separator from either end,
        // so "Cart | " followed by the site name becomes "Cart".
        t = t.replaceAll("\\s*[-|–·:]\\s*Tradewell\\s*$", "").replaceAll("^Tradewell\\s*[-|–·:]\\s*", "").trim();
        // An empty result, or a title that is really a URL or still contains the site's host, is
        // replaced by the app name.
        if (t.isEmpty() || t.startsWith("http") || t.contains("tradewell.example")) {
            t = activity.getString(R.string.app_name);
        }
        title.setText(t);
    }

    void setBadges(int cart, int alerts, int messages) {
        // Only the Cart tab carries a count; the other tab badges stay hidden.
        setBadge(tabBadges[TAB_CART], cart);
        setBadge(alertsBadge, alerts);
        setBadge(messagesBadge, messages);
    }

    /**
     * The badge sits 6dp down and 1dp in from the icon's top-end corner so it overlaps the glyph
     * rather than the button's edge.
     */
    private FrameLayout iconWithBadge(int icon, String label, String path, TextView badge) {
        FrameLayout holder = new FrameLayout(activity);
        ImageView view = iconButton(icon, label, NAVY);
        view.setOnClickListener(v -> actions.open(path));
        holder.addView(view, new FrameLayout.LayoutParams(dp(40), dp(48)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(17), Gravity.TOP | Gravity.END);
        lp.topMargin = dp(6);
        lp.rightMargin = dp(1);
        holder.addView(badge, lp);
        return holder;
    }

    private void highlight(String path) {
        for (int i = 0; i < TABS.length; i++) {
            // Every TABS path is already relative, so pathOf leaves it as it is; the call keeps
            // both sides of the comparison in the same form.
            String own = pathOf((String) TABS[i][0]);
            boolean active;
            if (own.isEmpty()) {
                // Home owns the root page.
                active = isRoot(path);
            } else {
                // The extra patterns let related pages light up the tab as well; for example a
                // path of "@shop" matches "@*" and selects Businesses.
                active = path.equals(own) || matchesAny(path, (String[]) TABS[i][3]);
            }
            // A page that matches no tab leaves all of them muted.
            int color = active ? ORANGE : MUTED;
            tabIcons[i].setImageTintList(ColorStateList.valueOf(color));
            tabLabels[i].setTextColor(color);
            tabLabels[i].setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /** The site's root page, which the Home tab owns: "" or "index.php". */
    private static boolean isRoot(String path) { return path.isEmpty() || path.equals("index.php"); }

    /**
     * A pattern ending in "*" is a prefix test on everything before the star; any other pattern
     * must match exactly. An empty pattern array never matches.
     */
    private static boolean matchesAny(String path, String[] patterns) {
        for (String pattern : patterns) {
            if (pattern.endsWith("*")) {
                if (path.startsWith(pattern.substring(0, pattern.length() - 1))) return true;
            } else if (path.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    /** A URL reduced to the path the site itself would use. */
    static String pathOf(String url) {
        // A null URL maps to "", which isRoot treats as the home page.
        if (url == null) return "";
        // For absolute URLs only the path is kept, so host, query and fragment drop away: a URL
        // with path "/pages/cart.php" and query "?x=1" becomes "pages/cart.php" once the base path
        // "/" and leading slashes are removed.
        if (url.startsWith("http")) {
            Uri u = Uri.parse(url);
            String path = u.getPath() == null ? "" : u.getPath();
            String prefix = Uri.parse(BuildConfig.BASE_URL).getPath();
            if (prefix != null && path.startsWith(prefix)) path = path.substring(prefix.length());
            while (path.startsWith("/")) path = path.substring(1);
            return path;
        }
        // Relative input keeps its text as it is apart from the base path prefix and leading
        // slashes; "/pages/cart.php" becomes "pages/cart.php".
        String p = url;
        String prefix = Uri.parse(BuildConfig.BASE_URL).getPath();
        if (prefix != null && p.startsWith(prefix)) p = p.substring(prefix.length());
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    private void setBadge(TextView badge, int count) {
        // Zero or a negative count hides the badge entirely.
        if (count <= 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        // Counts above 99 are capped so the pill stays narrow; 150 shows as "99+".
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(View.VISIBLE);
    }

    private TextView badge() {
        TextView b = new TextView(activity);
        b.setTextColor(Color.WHITE);
        b.setTextSize(10f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(dp(17));
        b.setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#DC2626"));
        bg.setCornerRadius(dp(9));
        bg.setStroke(dp(2), Color.WHITE);
        b.setBackground(bg);
        b.setVisibility(View.GONE);
        return b;
    }

    private ImageView iconButton(int res, String desc, int tint) {
        ImageView v = new ImageView(activity);
        v.setImageResource(res);
        v.setImageTintList(ColorStateList.valueOf(tint));
        v.setScaleType(ImageView.ScaleType.CENTER);
        v.setContentDescription(desc);
        v.setBackgroundResource(rippleBackground());
        return v;
    }

    /**
     * Resolves the theme's borderless selectable-background attribute to a drawable resource id,
     * giving tap feedback that can spread past the view's bounds.
     */
    private int rippleBackground() {
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        return tv.resourceId;
    }

    /**
     * Converts dp to pixels at the screen density and rounds; 48dp at density 2.75 gives 132
     * pixels.
     */
    private int dp(int v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }

    /**
     * Package-visible so PageLoader and Push reuse the same palette.
     */
    static final int NAVY = Color.parseColor("#021A54");
    static final int ORANGE = Color.parseColor("#F97316");
    static final int MUTED = Color.parseColor("#64748B");
    static final int LINE = Color.parseColor("#E2E8F0");
}
