package top.evnono.app;

public final class R {
    public static final class xml {
        public static final int file_paths = 0x7f080000;
        public static final int widget_server_info = 0x7f080001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
    public static final class string {
        public static final int action_check_updates = 0x7f060000;
        public static final int action_copy_ip = 0x7f060001;
        public static final int action_discord = 0x7f060002;
        public static final int action_download_update = 0x7f060003;
        public static final int action_ip_copied = 0x7f060004;
        public static final int action_open_site = 0x7f060005;
        public static final int action_refresh = 0x7f060006;
        public static final int action_telegram = 0x7f060007;
        public static final int app_name = 0x7f060008;
        public static final int app_name_short = 0x7f060009;
        public static final int app_tagline = 0x7f06000a;
        public static final int channel_duels_desc = 0x7f06000b;
        public static final int channel_duels_name = 0x7f06000c;
        public static final int channel_news_desc = 0x7f06000d;
        public static final int channel_news_name = 0x7f06000e;
        public static final int channel_online_desc = 0x7f06000f;
        public static final int channel_online_name = 0x7f060010;
        public static final int channel_staff_desc = 0x7f060011;
        public static final int channel_staff_name = 0x7f060012;
        public static final int channel_updates_desc = 0x7f060013;
        public static final int channel_updates_name = 0x7f060014;
        public static final int server_ip = 0x7f060015;
        public static final int server_ip_port = 0x7f060016;
        public static final int server_port = 0x7f060017;
        public static final int tab_donate = 0x7f060018;
        public static final int tab_duels = 0x7f060019;
        public static final int tab_news = 0x7f06001a;
        public static final int tab_rules = 0x7f06001b;
        public static final int tab_server = 0x7f06001c;
        public static final int tab_settings = 0x7f06001d;
        public static final int tab_staff = 0x7f06001e;
        public static final int widget_loading = 0x7f06001f;
        public static final int widget_name = 0x7f060020;
        public static final int widget_status_offline = 0x7f060021;
        public static final int widget_status_online = 0x7f060022;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }
    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int widget_server_status = 0x7f040001;
    }
    public static final class id {
        public static final int btn_check_update = 0x7f030000;
        public static final int btn_lang_en = 0x7f030001;
        public static final int btn_lang_ru = 0x7f030002;
        public static final int btn_lang_uk = 0x7f030003;
        public static final int btn_profile_donate = 0x7f030004;
        public static final int btn_profile_elo = 0x7f030005;
        public static final int btn_profile_skin = 0x7f030006;
        public static final int btn_quick_donate = 0x7f030007;
        public static final int btn_quick_faq = 0x7f030008;
        public static final int btn_quick_rules = 0x7f030009;
        public static final int btn_quick_skins = 0x7f03000a;
        public static final int btn_save_nickname = 0x7f03000b;
        public static final int cb_notify_duels = 0x7f03000c;
        public static final int cb_notify_news = 0x7f03000d;
        public static final int cb_notify_online = 0x7f03000e;
        public static final int cb_notify_staff = 0x7f03000f;
        public static final int et_player_nickname = 0x7f030010;
        public static final int main_webview = 0x7f030011;
        public static final int nav_duels = 0x7f030012;
        public static final int nav_icon_duels = 0x7f030013;
        public static final int nav_icon_news = 0x7f030014;
        public static final int nav_icon_server = 0x7f030015;
        public static final int nav_icon_settings = 0x7f030016;
        public static final int nav_icon_staff = 0x7f030017;
        public static final int nav_label_duels = 0x7f030018;
        public static final int nav_label_news = 0x7f030019;
        public static final int nav_label_server = 0x7f03001a;
        public static final int nav_label_settings = 0x7f03001b;
        public static final int nav_label_staff = 0x7f03001c;
        public static final int nav_news = 0x7f03001d;
        public static final int nav_server = 0x7f03001e;
        public static final int nav_settings = 0x7f03001f;
        public static final int nav_staff = 0x7f030020;
        public static final int progress_bar = 0x7f030021;
        public static final int settings_view = 0x7f030022;
        public static final int tv_app_version = 0x7f030023;
        public static final int tv_settings_about_desc = 0x7f030024;
        public static final int tv_settings_about_title = 0x7f030025;
        public static final int tv_settings_lang_title = 0x7f030026;
        public static final int tv_settings_notify_title = 0x7f030027;
        public static final int tv_settings_profile_desc = 0x7f030028;
        public static final int tv_settings_profile_title = 0x7f030029;
        public static final int tv_settings_quick_title = 0x7f03002a;
        public static final int tv_settings_title = 0x7f03002b;
        public static final int tv_settings_update_title = 0x7f03002c;
        public static final int tv_update_status = 0x7f03002d;
        public static final int widget_btn_play = 0x7f03002e;
        public static final int widget_btn_refresh = 0x7f03002f;
        public static final int widget_ip_text = 0x7f030030;
        public static final int widget_max_count = 0x7f030031;
        public static final int widget_mode_text = 0x7f030032;
        public static final int widget_online_count = 0x7f030033;
        public static final int widget_player_chip = 0x7f030034;
        public static final int widget_root = 0x7f030035;
        public static final int widget_status_badge = 0x7f030036;
        public static final int widget_updated_time = 0x7f030037;
    }
    public static final class drawable {
        public static final int bg_badge_ip = 0x7f020000;
        public static final int bg_btn_icon = 0x7f020001;
        public static final int bg_mc_button = 0x7f020002;
        public static final int bg_mc_card = 0x7f020003;
        public static final int bg_mc_input = 0x7f020004;
        public static final int bg_nav_item = 0x7f020005;
        public static final int bg_widget = 0x7f020006;
        public static final int bg_widget_btn = 0x7f020007;
        public static final int bg_widget_btn_play = 0x7f020008;
        public static final int bg_widget_status_offline = 0x7f020009;
        public static final int bg_widget_status_online = 0x7f02000a;
        public static final int ic_logo = 0x7f02000b;
    }
    public static final class color {
        public static final int mc_bg = 0x7f010000;
        public static final int mc_border = 0x7f010001;
        public static final int mc_border_light = 0x7f010002;
        public static final int mc_cyan = 0x7f010003;
        public static final int mc_gold = 0x7f010004;
        public static final int mc_green = 0x7f010005;
        public static final int mc_green_dark = 0x7f010006;
        public static final int mc_green_glow = 0x7f010007;
        public static final int mc_purple = 0x7f010008;
        public static final int mc_red = 0x7f010009;
        public static final int mc_surface = 0x7f01000a;
        public static final int mc_surface_elevated = 0x7f01000b;
        public static final int mc_text_muted = 0x7f01000c;
        public static final int mc_text_primary = 0x7f01000d;
        public static final int mc_text_secondary = 0x7f01000e;
        public static final int widget_bg = 0x7f01000f;
        public static final int widget_border = 0x7f010010;
    }
}
