package co.belrovik.automation;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_bingwa_diamond = 0x7f080000;
        public static int ic_bingwa_diamond_round = 0x7f080001;
        public static int ic_launcher = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f090003;
        public static int ussd_accessibility_description = 0x7f090064;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_MyApplication = 0x7f0a0009;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f0c0000;
        public static int bingwa_ussd_accessibility = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0002;
    }
}
