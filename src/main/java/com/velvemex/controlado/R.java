package com.velvemex.controlado;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131034118;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130903044;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin_policies = 2131558400;
    }
}
