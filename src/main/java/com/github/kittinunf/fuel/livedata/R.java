package com.github.kittinunf.fuel.livedata;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int[] FontFamily = {com.github.kittinunf.fuel.livedata.R.attr.fontProviderAuthority, com.github.kittinunf.fuel.livedata.R.attr.fontProviderCerts, com.github.kittinunf.fuel.livedata.R.attr.fontProviderFetchStrategy, com.github.kittinunf.fuel.livedata.R.attr.fontProviderFetchTimeout, com.github.kittinunf.fuel.livedata.R.attr.fontProviderPackage, com.github.kittinunf.fuel.livedata.R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, com.github.kittinunf.fuel.livedata.R.attr.font, com.github.kittinunf.fuel.livedata.R.attr.fontStyle, 2130968837, com.github.kittinunf.fuel.livedata.R.attr.fontWeight, 2130969182};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820824;
        public static final int TextAppearance_Compat_Notification_Info = 2131820825;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820827;
        public static final int TextAppearance_Compat_Notification_Time = 2131820830;
        public static final int TextAppearance_Compat_Notification_Title = 2131820832;
        public static final int Widget_Compat_NotificationActionContainer = 2131820999;
        public static final int Widget_Compat_NotificationActionText = 2131821000;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755052;
        public static final int status_bar_notification_info_overflow = 2131755143;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131492914;
        public static final int notification_action_tombstone = 2131492915;
        public static final int notification_template_custom_big = 2131492922;
        public static final int notification_template_icon_group = 2131492923;
        public static final int notification_template_part_chronometer = 2131492927;
        public static final int notification_template_part_time = 2131492928;

        private layout() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361806;

        private integer() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296274;
        public static final int action_text = 2131296281;
        public static final int actions = 2131296282;
        public static final int async = 2131296291;
        public static final int blocking = 2131296295;
        public static final int chronometer = 2131296307;
        public static final int forever = 2131296355;
        public static final int icon = 2131296365;
        public static final int icon_group = 2131296366;
        public static final int info = 2131296370;
        public static final int italic = 2131296374;
        public static final int line1 = 2131296381;
        public static final int line3 = 2131296382;
        public static final int normal = 2131296400;
        public static final int notification_background = 2131296401;
        public static final int notification_main_column = 2131296402;
        public static final int notification_main_column_container = 2131296403;
        public static final int right_icon = 2131296423;
        public static final int right_side = 2131296424;
        public static final int text = 2131296481;
        public static final int text2 = 2131296482;
        public static final int time = 2131296490;
        public static final int title = 2131296491;

        private id() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230847;
        public static final int notification_bg = 2131230848;
        public static final int notification_bg_low = 2131230849;
        public static final int notification_bg_low_normal = 2131230850;
        public static final int notification_bg_low_pressed = 2131230851;
        public static final int notification_bg_normal = 2131230852;
        public static final int notification_bg_normal_pressed = 2131230853;
        public static final int notification_icon_background = 2131230854;
        public static final int notification_template_icon_bg = 2131230855;
        public static final int notification_template_icon_low_bg = 2131230856;
        public static final int notification_tile_bg = 2131230857;
        public static final int notify_panel_notification_icon_bg = 2131230858;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165264;
        public static final int compat_button_inset_vertical_material = 2131165265;
        public static final int compat_button_padding_horizontal_material = 2131165266;
        public static final int compat_button_padding_vertical_material = 2131165267;
        public static final int compat_control_corner_material = 2131165268;
        public static final int notification_action_icon_size = 2131165379;
        public static final int notification_action_text_size = 2131165380;
        public static final int notification_big_circle_margin = 2131165381;
        public static final int notification_content_margin_start = 2131165382;
        public static final int notification_large_icon_height = 2131165383;
        public static final int notification_large_icon_width = 2131165384;
        public static final int notification_main_column_padding_top = 2131165385;
        public static final int notification_media_narrow_margin = 2131165386;
        public static final int notification_right_icon_size = 2131165387;
        public static final int notification_right_side_padding_top = 2131165388;
        public static final int notification_small_icon_background_padding = 2131165389;
        public static final int notification_small_icon_size_as_large = 2131165390;
        public static final int notification_subtext_size = 2131165391;
        public static final int notification_top_pad = 2131165392;
        public static final int notification_top_pad_large_text = 2131165393;

        private dimen() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099761;
        public static final int notification_icon_bg_color = 2131099762;
        public static final int ripple_material_light = 2131099773;
        public static final int secondary_text_default_material_light = 2131099775;

        private color() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class attr {
        public static final int font = 2130968828;
        public static final int fontProviderAuthority = 2130968830;
        public static final int fontProviderCerts = 2130968831;
        public static final int fontProviderFetchStrategy = 2130968832;
        public static final int fontProviderFetchTimeout = 2130968833;
        public static final int fontProviderPackage = 2130968834;
        public static final int fontProviderQuery = 2130968835;
        public static final int fontStyle = 2130968836;
        public static final int fontWeight = 2130968838;

        private attr() {
        }
    }
}
