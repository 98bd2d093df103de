package cr.reycom.tvapp;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 0x7f050001;
        public static int gratotv = 0x7f050053;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_ReycomTV = 0x7f0d002a;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f03000b;
        private color() {}
    }
}
