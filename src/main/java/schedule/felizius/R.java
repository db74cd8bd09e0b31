package schedule.felizius;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_bg = 0x7f03000f;
        public static int launcher_bg_style1 = 0x7f030010;
        public static int launcher_bg_style2 = 0x7f030011;
        public static int launcher_bg_style3 = 0x7f030012;
        public static int launcher_bg_style4 = 0x7f030013;
        public static int site_accent = 0x7f030016;
        public static int site_bg = 0x7f030017;
        public static int site_border = 0x7f030018;
        public static int site_panel = 0x7f030019;
        public static int site_text = 0x7f03001a;
        public static int site_text_dim = 0x7f03001b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f05001b;
        public static int ic_launcher_style1_foreground = 0x7f05001c;
        public static int ic_launcher_style2_foreground = 0x7f05001d;
        public static int ic_launcher_style3_foreground = 0x7f05001e;
        public static int ic_launcher_style4_foreground = 0x7f05001f;
        public static int ic_stat_alarm = 0x7f050020;
        public static int ic_stat_schedule = 0x7f050021;
        public static int ic_stat_weather = 0x7f050022;
        public static int widget_bg = 0x7f050030;
        public static int widget_border = 0x7f050031;
        public static int widget_pill = 0x7f050032;
        public static int widget_pill_border = 0x7f050033;

        private drawable() {}
    }

    public static final class font {
        public static int ibm_plex_mono_medium = 0x7f060000;
        public static int ibm_plex_mono_regular = 0x7f060001;
        public static int ibm_plex_mono_semibold = 0x7f060002;
        public static int space_grotesk_bold = 0x7f060003;
        public static int space_grotesk_medium = 0x7f060004;
        public static int space_grotesk_regular = 0x7f060005;

        private font() {}
    }

    public static final class id {
        public static int widget_alarm = 0x7f070063;
        public static int widget_alarm_bg = 0x7f070064;
        public static int widget_alarm_border = 0x7f070065;
        public static int widget_alarm_box = 0x7f070066;
        public static int widget_bg = 0x7f070067;
        public static int widget_border = 0x7f070068;
        public static int widget_chrono = 0x7f070069;
        public static int widget_count_row = 0x7f07006a;
        public static int widget_count_static = 0x7f07006b;
        public static int widget_meta = 0x7f07006c;
        public static int widget_root = 0x7f07006d;
        public static int widget_state = 0x7f07006e;
        public static int widget_subject = 0x7f07006f;
        public static int widget_until = 0x7f070070;

        private id() {}
    }

    public static final class layout {
        public static int widget_next_lesson = 0x7f090009;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_style1 = 0x7f0a0001;
        public static int ic_launcher_style2 = 0x7f0a0002;
        public static int ic_launcher_style3 = 0x7f0a0003;
        public static int ic_launcher_style4 = 0x7f0a0004;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int gcm_defaultSenderId = 0x7f0c0022;
        public static int google_api_key = 0x7f0c0023;
        public static int google_app_id = 0x7f0c0024;
        public static int google_crash_reporting_api_key = 0x7f0c0025;
        public static int google_storage_bucket = 0x7f0c0026;
        public static int project_id = 0x7f0c0064;
        public static int widget_description = 0x7f0c0072;

        private string() {}
    }

    public static final class style {
        public static int Theme_Schedule = 0x7f0d000a;

        private style() {}
    }

    public static final class xml {
        public static int widget_next_lesson = 0x7f0f0000;

        private xml() {}
    }
}
