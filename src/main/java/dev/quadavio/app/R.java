package dev.quadavio.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int icon_bg = 2131099713;
        public static int page = 2131099728;
    }

    public static final class drawable {
        private drawable() {}

        public static int art_1 = 2131230806;
        public static int art_2 = 2131230807;
        public static int art_3 = 2131230808;
        public static int art_hero = 2131230809;
        public static int ic_fg = 2131230847;
        public static int ic_notify = 2131230848;
    }

    public static final class font {
        private font() {}

        public static int geist_medium = 2131296256;
        public static int geist_regular = 2131296257;
        public static int geist_semibold = 2131296258;
        public static int pixeloperator8 = 2131296259;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class style {
        private style() {}

        public static int Theme_Tint = 2131755280;
        public static int Theme_Tint_Game = 2131755281;
    }
}
