package tv.luma.local;

public final class R {

    private R() {}

    public static final class bool {
        public static int tv_build = 2130903040;

        private bool() {}
    }

    public static final class drawable {
        public static int banner = 2131099648;
        public static int ic_arrow_left = 2131099730;
        public static int ic_bookmark = 2131099731;
        public static int ic_check = 2131099732;
        public static int ic_close = 2131099733;
        public static int ic_house = 2131099734;
        public static int ic_info = 2131099735;
        public static int ic_play = 2131099736;
        public static int ic_plus = 2131099737;
        public static int ic_search = 2131099738;
        public static int ic_settings_2 = 2131099739;
        public static int ic_tv_minimal = 2131099740;
        public static int ic_user_round = 2131099741;
        public static int icon = 2131099742;

        private drawable() {}
    }

    public static final class font {
        public static int inter = 2131165184;

        private font() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;

        private xml() {}
    }
}
