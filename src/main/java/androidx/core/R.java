package androidx.core;

public final class R {

    private R() {
    }

    public final static class attr {

        public static final int alpha = 2130903040;

        public static final int font = 2130903059;

        public static final int fontProviderAuthority = 2130903060;

        public static final int fontProviderCerts = 2130903061;

        public static final int fontProviderFetchStrategy = 2130903062;

        public static final int fontProviderFetchTimeout = 2130903063;

        public static final int fontProviderPackage = 2130903064;

        public static final int fontProviderQuery = 2130903065;

        public static final int fontStyle = 2130903066;

        public static final int fontVariationSettings = 2130903067;

        public static final int fontWeight = 2130903068;

        public static final int ttcIndex = 2130903102;

        private attr() {
        }
    }

    public final static class color {

        public static final int notification_action_color_filter = 2130968617;

        public static final int notification_icon_bg_color = 2130968618;

        public static final int ripple_material_light = 2130968619;

        public static final int secondary_text_default_material_light = 2130968624;

        private color() {
        }
    }

    public final static class dimen {

        public static final int compat_button_inset_horizontal_material = 2131034117;

        public static final int compat_button_inset_vertical_material = 2131034118;

        public static final int compat_button_padding_horizontal_material = 2131034119;

        public static final int compat_button_padding_vertical_material = 2131034120;

        public static final int compat_control_corner_material = 2131034121;

        public static final int compat_notification_large_icon_max_height = 2131034122;

        public static final int compat_notification_large_icon_max_width = 2131034123;

        public static final int notification_action_icon_size = 2131034125;

        public static final int notification_action_text_size = 2131034126;

        public static final int notification_big_circle_margin = 2131034127;

        public static final int notification_content_margin_start = 2131034128;

        public static final int notification_large_icon_height = 2131034129;

        public static final int notification_large_icon_width = 2131034130;

        public static final int notification_main_column_padding_top = 2131034131;

        public static final int notification_media_narrow_margin = 2131034132;

        public static final int notification_right_icon_size = 2131034133;

        public static final int notification_right_side_padding_top = 2131034134;

        public static final int notification_small_icon_background_padding = 2131034135;

        public static final int notification_small_icon_size_as_large = 2131034136;

        public static final int notification_subtext_size = 2131034137;

        public static final int notification_top_pad = 2131034138;

        public static final int notification_top_pad_large_text = 2131034139;

        private dimen() {
        }
    }

    public final static class drawable {

        public static final int notification_action_background = 2131099929;

        public static final int notification_bg = 2131099930;

        public static final int notification_bg_low = 2131099931;

        public static final int notification_bg_low_normal = 2131099932;

        public static final int notification_bg_low_pressed = 2131099933;

        public static final int notification_bg_normal = 2131099934;

        public static final int notification_bg_normal_pressed = 2131099935;

        public static final int notification_icon_background = 2131099936;

        public static final int notification_template_icon_bg = 2131099937;

        public static final int notification_template_icon_low_bg = 2131099938;

        public static final int notification_tile_bg = 2131099939;

        public static final int notify_panel_notification_icon_bg = 2131099940;

        private drawable() {
        }
    }

    public final static class id {

        public static final int action_container = 2131165184;

        public static final int action_divider = 2131165185;

        public static final int action_image = 2131165186;

        public static final int action_text = 2131165187;

        public static final int actions = 2131165188;

        public static final int async = 2131165193;

        public static final int blocking = 2131165198;

        public static final int chronometer = 2131165424;

        public static final int forever = 2131165463;

        public static final int icon = 2131165483;

        public static final int icon_group = 2131165484;

        public static final int info = 2131165488;

        public static final int italic = 2131165489;

        public static final int line1 = 2131165693;

        public static final int line3 = 2131165694;

        public static final int normal = 2131165728;

        public static final int notification_background = 2131165729;

        public static final int notification_main_column = 2131165730;

        public static final int notification_main_column_container = 2131165731;

        public static final int right_icon = 2131165739;

        public static final int right_side = 2131165740;

        public static final int tag_transition_group = 2131165781;

        public static final int tag_unhandled_key_event_manager = 2131165782;

        public static final int tag_unhandled_key_listeners = 2131165783;

        public static final int text = 2131165785;

        public static final int text2 = 2131165786;

        public static final int time = 2131165788;

        public static final int title = 2131165789;

        private id() {
        }
    }

    public final static class integer {

        public static final int status_bar_notification_info_maxnum = 2131230738;

        private integer() {
        }
    }

    public final static class layout {

        public static final int notification_action = 2131296350;

        public static final int notification_action_tombstone = 2131296351;

        public static final int notification_template_custom_big = 2131296352;

        public static final int notification_template_icon_group = 2131296353;

        public static final int notification_template_part_chronometer = 2131296354;

        public static final int notification_template_part_time = 2131296355;

        private layout() {
        }
    }

    public final static class string {

        public static final int status_bar_notification_info_overflow = 2131427978;

        private string() {
        }
    }

    public final static class style {

        public static final int TextAppearance_Compat_Notification = 2131492876;

        public static final int TextAppearance_Compat_Notification_Info = 2131492877;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131492878;

        public static final int TextAppearance_Compat_Notification_Time = 2131492879;

        public static final int TextAppearance_Compat_Notification_Title = 2131492880;

        public static final int Widget_Compat_NotificationActionContainer = 2131492882;

        public static final int Widget_Compat_NotificationActionText = 2131492883;

        private style() {
        }
    }

    public final static class styleable {

        public static final int ColorStateListItem_alpha = 2;

        public static final int ColorStateListItem_android_alpha = 1;

        public static final int ColorStateListItem_android_color = 0;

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

        public static final int GradientColorItem_android_color = 0;

        public static final int GradientColorItem_android_offset = 1;

        public static final int GradientColor_android_centerColor = 7;

        public static final int GradientColor_android_centerX = 3;

        public static final int GradientColor_android_centerY = 4;

        public static final int GradientColor_android_endColor = 1;

        public static final int GradientColor_android_endX = 10;

        public static final int GradientColor_android_endY = 11;

        public static final int GradientColor_android_gradientRadius = 5;

        public static final int GradientColor_android_startColor = 0;

        public static final int GradientColor_android_startX = 8;

        public static final int GradientColor_android_startY = 9;

        public static final int GradientColor_android_tileMode = 6;

        public static final int GradientColor_android_type = 2;

        public static final int[] ColorStateListItem = {
                16843173, 16843551, 2130903040
        };

        public static final int[] FontFamily = {
                2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065
        };

        public static final int[] FontFamilyFont = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130903059, 2130903066, 2130903067, 2130903068, 2130903102
        };

        public static final int[] GradientColor = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049,
                16844050, 16844051
        };

        public static final int[] GradientColorItem = {
                16843173, 16844052
        };

        private styleable() {
        }
    }
}
