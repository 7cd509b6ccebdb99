package com.torralia.button;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2130903062;

        private color() {}
    }

    public static final class drawable {
        public static int effect2_0 = 2131034131;
        public static int effect2_1 = 2131034132;
        public static int effect2_2 = 2131034133;
        public static int effect2_3 = 2131034134;

        public static int effect3_0 = 2131034135;
        public static int effect3_1 = 2131034136;
        public static int effect3_2 = 2131034137;
        public static int effect3_3 = 2131034138;
        public static int effect3_4 = 2131034139;
        public static int effect3_5 = 2131034140;
        public static int effect3_6 = 2131034141;
        public static int effect3_7 = 2131034142;

        public static int effect4_0 = 2131034143;
        public static int effect4_1 = 2131034144;
        public static int effect4_10 = 2131034145;
        public static int effect4_11 = 2131034146;
        public static int effect4_12 = 2131034147;
        public static int effect4_13 = 2131034148;
        public static int effect4_2 = 2131034149;
        public static int effect4_3 = 2131034150;
        public static int effect4_4 = 2131034151;
        public static int effect4_5 = 2131034152;
        public static int effect4_6 = 2131034153;
        public static int effect4_7 = 2131034154;
        public static int effect4_8 = 2131034155;
        public static int effect4_9 = 2131034156;

        public static int ic_launcher_foreground = 2131034246;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }

    public static final class raw {
        public static int surrender = 2131492864;
        public static int surrender_alt = 2131492865;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131558403;

        private string() {}
    }

    public static final class style {
        public static int Theme_SurrenderButton = 2131623977;

        private style() {}
    }

    private R() {}
}
