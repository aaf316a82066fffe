package de.talmera.tvx;

public final class R {
    private R() {
    }

    public static final class array {
        public static int app_options = 2130837504;

        private array() {
        }
    }

    public static final class color {
        public static int log_debug = 2131034160;
        public static int log_error = 2131034161;
        public static int log_info = 2131034162;
        public static int log_warn = 2131034163;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099723;
        public static int activity_vertical_margin = 2131099724;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int banner = 2131165268;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_clear = 2131230733;
        public static int action_copy = 2131230736;
        public static int action_exit = 2131230738;
        public static int action_log = 2131230740;
        public static int action_restart = 2131230746;
        public static int logScroller = 2131230796;
        public static int logView = 2131230797;
        public static int progress_bar = 2131230808;
        public static int webhost = 2131230859;

        private id() {
        }
    }

    public static final class layout {
        public static int log = 2131361820;
        public static int main = 2131361821;

        private layout() {
        }
    }

    public static final class menu {
        public static int log = 2131427328;
        public static int main = 2131427329;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_about = 2131558439;
        public static int action_cancel = 2131558440;
        public static int action_clear = 2131558441;
        public static int action_copy = 2131558442;
        public static int action_exit = 2131558443;
        public static int action_log = 2131558444;
        public static int action_ok = 2131558445;
        public static int action_reload = 2131558446;
        public static int action_restart = 2131558447;
        public static int action_settings = 2131558448;
        public static int app_name = 2131558449;
        public static int dialog_exit = 2131558450;
        public static int dialog_restart = 2131558451;
        public static int pref_title_geolocation = 2131558452;
        public static int title_activity_log = 2131558455;
        public static int title_activity_settings = 2131558456;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131623941;
        public static int AppTheme = 2131623942;
        public static int FullscreenTheme = 2131624098;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131755008;
        public static int pref_general = 2131755009;
        public static int whisperplay = 2131755010;

        private xml() {
        }
    }
}
