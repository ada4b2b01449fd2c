package com.torterix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int gold = 2130837519;
        public static int ic_launcher_bg = 2130837520;
        public static int navy = 2130837521;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notify = 2130968597;
        public static int splash = 2130968610;
        public static int splash_logo = 2130968611;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361792;
    }

    public static final class style {
        private style() {}

        public static int CoteTheme = 2131427328;
    }
}
