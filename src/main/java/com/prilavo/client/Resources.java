/*
 * Holds integer Android resource identifiers in one nested holder class per resource type, the
 * same layout as generated R classes, so code can name drawables, mipmaps, strings, arrays and an
 * XML resource through fields. Each holder has a private constructor and is never instantiated, so
 * all access is static. The fields are not final, so the compiler does not inline them and reads
 * happen at run time.
 */
package com.prilavo.client;

public final class Resources {
    private Resources() {}

    public static final class mipmap {
        public static int balo = 2131558400;
        public static int banner_preload_1 = 2131558401;
        public static int banner_preload_2 = 2131558402;
        public static int character = 2131558403;
        public static int hit = 2131558404;
        public static int ic_launcher = 2131558405;
        public static int ic_launcher_foreground = 2131558406;
        public static int ic_launcher_round = 2131558407;
        public static int map = 2131558408;
        public static int minimap = 2131558409;
        public static int setting = 2131558410;

        private mipmap() {}
    }

    public static final class drawable {
        public static int flag_eng = 2131230826;
        public static int flag_spn = 2131230827;
        public static int play_games_controller = 2131230849;

        private drawable() {}
    }

    public static final class xml {
        public static int update_file_paths = 2131886080;

        private xml() {}
    }

    public static final class string {
        /**
         * Identifiers of string resources holding service configuration; only the ids live here,
         * and the text comes from the packaged resource table.
         */
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689507;
        public static int game_services_project_id = 2131689526;
        public static int gcm_defaultSenderId = 2131689527;
        public static int google_api_key = 2131689528;
        public static int google_app_id = 2131689529;
        public static int google_crash_reporting_api_key = 2131689530;
        public static int google_storage_bucket = 2131689531;
        public static int project_id = 2131689532;

        private string() {}
    }

    public static final class array {
        /**
         * Identifiers of string-array resources, resolved through the resource table like the
         * strings above.
         */
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903040;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903042;

        private array() {}
    }
}
