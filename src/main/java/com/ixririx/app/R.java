package com.ixririx.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558430;
        public static int accessibility_service_label = 2131558428;
        public static int accessibility_service_description = 2131558427;
        public static int silence_app_today = 2131558440;
        public static int i_know = 2131558438;
        private string() {}
    }
    public static final class id {
        public static int wiz_dots = 2131230948, wiz_next = 2131230949, wiz_prev = 2131230951, wiz_skip = 2131230953;
        public static int status_card = 2131230902, status_title = 2131230904, status_desc = 2131230903;
        public static int btn_test = 2131230805, btn_battery = 2131230797, btn_app_alerts = 2131230793, btn_pin = 2131230802;
        public static int btn_autostart = 2131230795, btn_exit = 2131230798, pin_status = 2131230863;
        public static int alert_root = 2131230783, alert_headline = 2131230780, alert_line = 2131230782, alert_test_tag = 2131230784;
        public static int alert_icon = 2131230781;
        public static int voice_categories = 2131230943, voice_general = 2131230944;
        public static int wiz_title = 2131230954, wiz_progress = 2131230952, wiz_number = 2131230950;
        public static int wiz_desc = 2131230947, wiz_body = 2131230946;
        public static int btn_open_a11y = 2131230801, btn_ask = 2131230794, btn_back = 2131230796;
        public static int switch_voice = 2131230907, tts_status = 2131230932, btn_ok = 2131230800;
        public static int elder_title = 2131230831, elder_shield = 2131230830, elder_help = 2131230828, elder_family_link = 2131230827, elder_message = 2131230829;
        public static int stat_suspicious = 2131230901, stat_high = 2131230899, stat_normal = 2131230900;
        public static int silenced_today = 2131230892;
        public static int btn_wizard = 2131230806, btn_silence_app = 2131230804, recent_list = 2131230868, btn_more_voices = 2131230799;
        public static int app_list_empty = 2131230788, app_list = 2131230787, app_alerts_summary = 2131230786;
        public static int version_text = 2131230937, rom_guide = 2131230872, edit_family_name = 2131230823, edit_family_phone = 2131230824, btn_save = 2131230803;
        public static int cap_options = 2131230809, cap_note = 2131230808, restricted_hint = 2131230869, recent_empty = 2131230867;
        private id() {}
    }
    public static final class layout {
        public static int activity_app_alerts = 2131427356, activity_family = 2131427357, activity_main = 2131427358, activity_wizard = 2131427359, overlay_alert = 2131427369;
        private layout() {}
    }
    public static final class xml {
        public static int accessibility_service_config = 2131755008;
        private xml() {}
    }
    public static final class drawable {
        public static int bg_card = 2131165264, bg_step_circle = 2131165267, bg_circle = 2131165265;
        public static int btn_big_green = 2131165269, btn_big_red = 2131165271, btn_big_orange = 2131165270, btn_primary = 2131165278;
        public static int btn_white = 2131165284, btn_red = 2131165283, btn_green = 2131165277, btn_ask = 2131165268;
        public static int bg_stat = 2131165266, ic_launcher_foreground = 2131165298;
        public static int bg_alert_panel = 2131165263, ic_shield = 2131165299, shield_happy = 2131165313, shield_sleep = 2131165314;
        public static int ic_g_stop = 2131165296, ic_g_transfer = 2131165297, ic_g_download = 2131165291, ic_g_renew = 2131165294, ic_g_service = 2131165295, ic_g_official = 2131165292, ic_g_prize = 2131165293;
        public static int btn_gray = 2131165276;
        private drawable() {}
    }
    public static final class color {
        public static int white = 2131034216;
        public static int green = 2131034168, green_light = 2131034169;
        public static int red = 2131034198, red_light = 2131034199;
        public static int yellow = 2131034217, yellow_light = 2131034218;
        public static int gray_btn = 2131034167;
        public static int bg_warm = 2131034148, amber_dark = 2131034141;
        public static int ic_launcher_background = 2131034172;
        public static int primary = 2131034188, primary_dark = 2131034189;
        public static int text_main = 2131034212, text_sub = 2131034213;
        public static int link_soft = 2131034173, alert_bg_high = 2131034139, alert_bg_medium = 2131034140;
        private color() {}
    }
    public static final class style {
        public static int Card = 2131624099, BigButton = 2131624097, BodyText = 2131624098, CardTitle = 2131624100;
        public static int Theme_BaMa = 2131624206, Theme_BaMa_FullDialog = 2131624207;
        private style() {}
    }
    public static final class mipmap {
        public static int ic_launcher_round = 2131492865, ic_launcher = 2131492864;
        private mipmap() {}
    }
}
