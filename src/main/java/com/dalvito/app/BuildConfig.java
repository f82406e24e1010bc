package com.dalvito.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dalvito.app";
    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "2.2.2";
    public static final int VERSION_CODE = 9;

    public static final String BASE_URL = "https://tradewell.example/";

    /** Web OAuth client id used for sign-in. */
    public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
}
