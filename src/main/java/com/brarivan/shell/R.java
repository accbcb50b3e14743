package com.brarivan.shell;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int brand = 2130837506;
        public static int canvas = 2130837509;
        public static int ink = 2130837510;
        public static int muted = 2130837511;
        public static int surface = 2130837514;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_maskable = 2131230721;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int download_failed = 2131296265;
        public static int download_saved = 2131296266;
        public static int download_started = 2131296267;
        public static int no_app_to_open = 2131296268;
        public static int offline_body = 2131296269;
        public static int offline_title = 2131296270;
        public static int retry = 2131296271;
        public static int share_title = 2131296272;
    }
    public static final class style {
        private style() {}
        public static int Theme_Hsws = 2131361797;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131492864;
        public static int file_paths = 2131492865;
    }
}
