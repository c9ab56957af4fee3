package com.talvilin.test_g1.resources;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = com.talvilin.test_g1.resources.R.string.app_name;
        public static final int game_view_content_description = com.talvilin.test_g1.resources.R.string.game_view_content_description;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_sdkinterface = com.talvilin.test_g1.resources.R.layout.activity_sdkinterface;
    }

    public static final class drawable {
        private drawable() {}

        public static final int app_icon = com.talvilin.test_g1.resources.R.drawable.app_icon;
    }
}
