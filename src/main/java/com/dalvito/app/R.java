package com.dalvito.app;

public final class R {

    private R() {}

    public static final class color {
        public static int black       = 0x7f040002;
        public static int navy        = 0x7f040012;
        public static int orange      = 0x7f040015;
        public static int white       = 0x7f040016;
        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f06001f;
        public static int ic_nav_home     = 0x7f06001b;
        public static int ic_nav_shop     = 0x7f06001e;
        public static int ic_nav_chat     = 0x7f06001a;
        public static int ic_nav_account  = 0x7f060015;
        public static int ic_nav_business = 0x7f060018;
        public static int ic_nav_menu     = 0x7f06001c;
        public static int ic_nav_search   = 0x7f06001d;
        public static int ic_nav_cart     = 0x7f060019;
        public static int ic_nav_bell     = 0x7f060017;
        public static int ic_nav_back     = 0x7f060016;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Dalvito = 0x7f0d0005;
        private style() {}
    }

    public static final class string {
        public static int app_name               = 0x7f0c0002;
        public static int channel_updates        = 0x7f0c0003;
        public static int channel_updates_desc   = 0x7f0c0004;
        public static int gcm_defaultSenderId    = 0x7f0c001c;
        public static int google_api_key         = 0x7f0c001d;
        public static int google_app_id          = 0x7f0c001e;
        public static int google_crash_reporting_api_key = 0x7f0c001f;
        public static int google_storage_bucket  = 0x7f0c0020;
        public static int project_id             = 0x7f0c0021;
        private string() {}
    }
}
