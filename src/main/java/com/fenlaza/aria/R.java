package com.fenlaza.aria;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int purple_200 = 2131034715;
        public static int purple_500 = 2131034716;
        public static int purple_700 = 2131034717;
        public static int splashBackground = 2131034725;
        public static int teal_200 = 2131034732;
        public static int teal_700 = 2131034733;
        public static int white = 2131034739;

        private color() {}
    }

    public static final class drawable {
        public static int splash = 2131165374;
        public static int splash2 = 2131165375;
        public static int splash3 = 2131165376;

        private drawable() {}
    }

    public static final class id {
        public static int imageView = 2131230961;
        public static int webview = 2131231226;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int facebook_app_id = 2131689554;
        public static int facebook_client_token = 2131689555;
        public static int fb_login_protocol_scheme = 2131689556;

        private string() {}
    }

    public static final class style {
        public static int Theme_Aria = 2131755507;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
