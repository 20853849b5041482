package io.github.torvetia;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int module_description = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int HomeTheme = 0x7f0b0000;

        private style() {
        }
    }

    public static final class color {
        public static int home_background = 0x7f030003;
        public static int home_panel = 0x7f030005;
        public static int home_accent = 0x7f030002;
        public static int home_on_status = 0x7f030004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050002;
        public static int ic_launcher_foreground = 0x7f050003;
        public static int ic_launcher_monochrome = 0x7f050004;

        private drawable() {
        }
    }
}
