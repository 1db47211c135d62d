package com.wellevex.config;

public final class R {

    private R() {}


    public static final class xml {

        public static final int omni_file_paths = 0x7f0f0001;

        private xml() {}
    }


        public static final class string {
        public static final int facebook_app_id = 0x7f0c0031;

        public static final int fb_login_protocol_scheme = 0x7f0c0032;

        public static final int game_name = 0x7f0c0033;

        public static final int google_app_id = 0x7f0c0035;

        public static final int wellevex_platform_app_id = 0x7f0c0056;

        public static final int wellevex_platform_app_secret = 0x7f0c0057;

        public static final int server_client_id = 0x7f0c009e;

        private string() {}
    }
}
