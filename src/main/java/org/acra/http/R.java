package org.acra.http;

public final class R {
    private R() {}

    public static final class attr {
        public static final int font = 2130968944;
        public static final int fontProviderAuthority = 2130968946;
        public static final int fontProviderCerts = 2130968947;
        public static final int fontProviderFetchStrategy = 2130968948;
        public static final int fontProviderFetchTimeout = 2130968949;
        public static final int fontProviderPackage = 2130968950;
        public static final int fontProviderQuery = 2130968951;
        public static final int fontStyle = 2130968953;
        public static final int fontWeight = 2130968955;

        private attr() {}
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {}
    }
    public static final class color {
        public static final int notification_action_color_filter = 2131099975;
        public static final int notification_icon_bg_color = 2131099976;
        public static final int ripple_material_light = 2131099989;
        public static final int secondary_text_default_material_light = 2131099991;

        private color() {}
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165271;
        public static final int compat_button_inset_vertical_material = 2131165272;
        public static final int compat_button_padding_horizontal_material = 2131165273;
        public static final int compat_button_padding_vertical_material = 2131165274;
        public static final int compat_control_corner_material = 2131165275;
        public static final int notification_action_icon_size = 2131165562;
        public static final int notification_action_text_size = 2131165563;
        public static final int notification_big_circle_margin = 2131165564;
        public static final int notification_content_margin_start = 2131165565;
        public static final int notification_large_icon_height = 2131165566;
        public static final int notification_large_icon_width = 2131165567;
        public static final int notification_main_column_padding_top = 2131165568;
        public static final int notification_media_narrow_margin = 2131165569;
        public static final int notification_right_icon_size = 2131165570;
        public static final int notification_right_side_padding_top = 2131165571;
        public static final int notification_small_icon_background_padding = 2131165572;
        public static final int notification_small_icon_size_as_large = 2131165573;
        public static final int notification_subtext_size = 2131165574;
        public static final int notification_top_pad = 2131165575;
        public static final int notification_top_pad_large_text = 2131165576;

        private dimen() {}
    }
    public static final class drawable {
        public static final int notification_action_background = 2131230893;
        public static final int notification_bg = 2131230894;
        public static final int notification_bg_low = 2131230895;
        public static final int notification_bg_low_normal = 2131230896;
        public static final int notification_bg_low_pressed = 2131230897;
        public static final int notification_bg_normal = 2131230898;
        public static final int notification_bg_normal_pressed = 2131230899;
        public static final int notification_icon_background = 2131230900;
        public static final int notification_template_icon_bg = 2131230901;
        public static final int notification_template_icon_low_bg = 2131230902;
        public static final int notification_tile_bg = 2131230903;
        public static final int notify_panel_notification_icon_bg = 2131230904;

        private drawable() {}
    }
    public static final class id {
        public static final int action_container = 2131296312;
        public static final int action_divider = 2131296314;
        public static final int action_image = 2131296315;
        public static final int action_text = 2131296321;
        public static final int actions = 2131296322;
        public static final int async = 2131296332;
        public static final int blocking = 2131296341;
        public static final int chronometer = 2131296383;
        public static final int forever = 2131296469;
        public static final int icon = 2131296489;
        public static final int icon_group = 2131296490;
        public static final int info = 2131296518;
        public static final int italic = 2131296521;
        public static final int line1 = 2131296535;
        public static final int line3 = 2131296536;
        public static final int normal = 2131296637;
        public static final int notification_background = 2131296638;
        public static final int notification_main_column = 2131296639;
        public static final int notification_main_column_container = 2131296640;
        public static final int right_icon = 2131296672;
        public static final int right_side = 2131296673;
        public static final int tag_transition_group = 2131296749;
        public static final int text = 2131296757;
        public static final int text2 = 2131296758;
        public static final int time = 2131296776;
        public static final int title = 2131296777;

        private id() {}
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361813;

        private integer() {}
    }
    public static final class layout {
        public static final int notification_action = 2131492973;
        public static final int notification_action_tombstone = 2131492974;
        public static final int notification_template_custom_big = 2131492981;
        public static final int notification_template_icon_group = 2131492982;
        public static final int notification_template_part_chronometer = 2131492986;
        public static final int notification_template_part_time = 2131492987;

        private layout() {}
    }
    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131689754;

        private string() {}
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755369;
        public static final int TextAppearance_Compat_Notification_Info = 2131755370;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755372;
        public static final int TextAppearance_Compat_Notification_Time = 2131755375;
        public static final int TextAppearance_Compat_Notification_Title = 2131755377;
        public static final int Widget_Compat_NotificationActionContainer = 2131755610;
        public static final int Widget_Compat_NotificationActionText = 2131755611;

        private style() {}
    }
    public static final class styleable {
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
        public static final int FontFamily_fontProviderSystemFontFamily = 6;
        public static final int[] FontFamily = {
            2130968946, 2130968947, 2130968948, 2130968949,
            2130968950, 2130968951, 2130968952
        };
        public static final int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130968944, 2130968953, 2130968954,
            2130968955, 2130969447
        };

        private styleable() {}
    }
}
