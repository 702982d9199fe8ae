package com.synonix.app;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int app_name = 2131296259;
    }

    public static final class style {
        private style() { }

        public static int Theme_SynoNix = 2131361801;
    }

    public static final class xml {
        private xml() { }

        public static int attachment_paths = 2131492864;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_brand_mark = 2130968578;
        public static int ic_brand_monochrome = 2130968579;
        public static int ic_launcher = 2130968586;
        public static int ic_launcher_background = 2130968587;
        public static int ic_notification = 2130968588;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
}
