package com.dalratix.jp.dataviewer.SensorsRecordIFSample;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131230871;
        public static final int dot         = 2131230855;

        private drawable() {}
    }

    public static final class id {
        public static final int action_settings = 2131296319;
        public static final int chart           = 2131296347;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131492898;

        private layout() {}
    }

    public static final class menu {
        public static final int main = 2131558400;

        private menu() {}
    }

    public static final class string {
        public static final int action_settings = 2131689499;
        public static final int app_name        = 2131689502;
        public static final int hello_world     = 2131689567;

        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131755015;
        public static final int AppTheme     = 2131755016;

        private style() {}
    }


    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165263;
        public static final int activity_vertical_margin   = 2131165264;

        private dimen() {}
    }
}
