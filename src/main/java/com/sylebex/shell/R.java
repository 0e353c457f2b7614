package com.sylebex.shell;

public final class R {

    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131755009;
        public static int config = 2131755008;

        private xml() {}
    }

    public static final class color {
        public static int app_accent = 2131034141;
        public static int app_bar = 2131034142;
        public static int app_bg = 2131034143;
        public static int ic_launcher_background = 2131034171;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int no_app_for_link = 2131558436;
        public static int update_title = 2131558444;
        public static int update_message = 2131558442;
        public static int update_size = 2131558443;
        public static int update_download = 2131558440;
        public static int update_later = 2131558441;

        private string() {}
    }
}
