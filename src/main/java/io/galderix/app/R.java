package io.galderix.app;

public final class R {

    private R() {
    }

    public static final class color {

        public static int ic_launcher_background = 0x7f060087;

        private color() {
        }
    }

    public static final class drawable {

        public static int android12splash = 0x7f080079;

        public static int background = 0x7f08007c;

        public static int ic_launcher_foreground = 0x7f08011e;

        public static int launch_background = 0x7f08012d;

        public static int notification_asset = 0x7f080173;

        public static int splash = 0x7f080189;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_monochrome = 0x7f0f0001;

        public static int ic_launcher_round = 0x7f0f0002;

        public static int notification_asset = 0x7f0f0003;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f12001e;
        public static int branch_key = 0x7f120026;
        public static int branch_key_test = 0x7f120027;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120034;
        public static int default_web_client_id = 0x7f12006c;
        public static int facebook_app_id = 0x7f1200a9;
        public static int facebook_client_token = 0x7f1200aa;
        public static int fb_login_protocol_scheme = 0x7f1200ae;
        public static int fcm_sender_id = 0x7f1200b0;
        public static int firebase_database_url = 0x7f1200b1;
        public static int gcm_defaultSenderId = 0x7f1200b2;
        public static int google_api_key = 0x7f1200b3;
        public static int google_app_id = 0x7f1200b4;
        public static int google_crash_reporting_api_key = 0x7f1200b5;
        public static int google_map_api_key = 0x7f1200b6;
        public static int google_storage_bucket = 0x7f1200b7;
        public static int project_id = 0x7f12012a;

        private string() {
        }
    }

    public static final class style {

        public static int LaunchTheme = 0x7f130145;

        public static int NormalTheme = 0x7f130168;

        private style() {
        }
    }

    public static final class xml {

        public static int data_extraction_rules = 0x7f150002;

        public static int full_backup_content = 0x7f150005;

        private xml() {
        }
    }
}
