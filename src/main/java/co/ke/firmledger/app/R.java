package co.ke.firmledger.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int fl_navy = 0x7f06003f;
        public static int fl_paper = 0x7f060040;
        public static int ic_launcher_background = 0x7f060045;
    }

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 0x7f08007a;
        public static int splash_logo = 0x7f080089;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 0x7f0e003c;
        public static int google_api_key = 0x7f0e003d;
        public static int google_app_id = 0x7f0e003e;
        public static int google_crash_reporting_api_key = 0x7f0e003f;
        public static int google_storage_bucket = 0x7f0e0040;
        public static int project_id = 0x7f0e0043;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;
    }
}
