package com.midebex.animeandroid;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }
    public static final class color {
        private color() {}
        public static int anime_bg = 2130837506;
        public static int ic_launcher_background = 2130837509;
    }
    public static final class style {
        private style() {}
        public static int Theme_AnimeAndroid = 2131361800;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_bubble = 2130968576;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }
}
