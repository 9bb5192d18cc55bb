package androidx.viewpager;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int alpha = 2130903083;
        public static int font = 2130903255;
        public static int fontProviderAuthority = 2130903257;
        public static int fontProviderCerts = 2130903258;
        public static int fontProviderFetchStrategy = 2130903260;
        public static int fontProviderFetchTimeout = 2130903261;
        public static int fontProviderPackage = 2130903262;
        public static int fontProviderQuery = 2130903263;
        public static int fontStyle = 2130903265;
        public static int fontVariationSettings = 2130903266;
        public static int fontWeight = 2130903267;
        public static int ttcIndex = 2130903576;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131034179;
        public static int notification_icon_bg_color = 2131034180;
        public static int ripple_material_light = 2131034191;
        public static int secondary_text_default_material_light = 2131034193;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131099729;
        public static int compat_button_inset_vertical_material = 2131099730;
        public static int compat_button_padding_horizontal_material = 2131099731;
        public static int compat_button_padding_vertical_material = 2131099732;
        public static int compat_control_corner_material = 2131099733;
        public static int compat_notification_large_icon_max_height = 2131099734;
        public static int compat_notification_large_icon_max_width = 2131099735;
        public static int notification_action_icon_size = 2131099745;
        public static int notification_action_text_size = 2131099746;
        public static int notification_big_circle_margin = 2131099747;
        public static int notification_content_margin_start = 2131099748;
        public static int notification_large_icon_height = 2131099749;
        public static int notification_large_icon_width = 2131099750;
        public static int notification_main_column_padding_top = 2131099751;
        public static int notification_media_narrow_margin = 2131099752;
        public static int notification_right_icon_size = 2131099753;
        public static int notification_right_side_padding_top = 2131099754;
        public static int notification_small_icon_background_padding = 2131099755;
        public static int notification_small_icon_size_as_large = 2131099756;
        public static int notification_subtext_size = 2131099757;
        public static int notification_top_pad = 2131099758;
        public static int notification_top_pad_large_text = 2131099759;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131165278;
        public static int notification_bg = 2131165279;
        public static int notification_bg_low = 2131165280;
        public static int notification_bg_low_normal = 2131165281;
        public static int notification_bg_low_pressed = 2131165282;
        public static int notification_bg_normal = 2131165283;
        public static int notification_bg_normal_pressed = 2131165284;
        public static int notification_icon_background = 2131165285;
        public static int notification_template_icon_bg = 2131165287;
        public static int notification_template_icon_low_bg = 2131165288;
        public static int notification_tile_bg = 2131165289;
        public static int notify_panel_notification_icon_bg = 2131165290;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131230774;
        public static int action_divider = 2131230776;
        public static int action_image = 2131230777;
        public static int action_text = 2131230783;
        public static int actions = 2131230784;
        public static int async = 2131230796;
        public static int blocking = 2131230806;
        public static int chronometer = 2131230838;
        public static int forever = 2131230884;
        public static int icon = 2131230898;
        public static int icon_group = 2131230899;
        public static int info = 2131230906;
        public static int italic = 2131230908;
        public static int line1 = 2131230914;
        public static int line3 = 2131230915;
        public static int normal = 2131230931;
        public static int notification_background = 2131230933;
        public static int notification_main_column = 2131230934;
        public static int notification_main_column_container = 2131230935;
        public static int right_icon = 2131230958;
        public static int right_side = 2131230959;
        public static int tag_transition_group = 2131231017;
        public static int tag_unhandled_key_event_manager = 2131231018;
        public static int tag_unhandled_key_listeners = 2131231019;
        public static int text = 2131231021;
        public static int text2 = 2131231022;
        public static int time = 2131231025;
        public static int title = 2131231026;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131296260;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131427360;
        public static int notification_action_tombstone = 2131427361;
        public static int notification_template_custom_big = 2131427362;
        public static int notification_template_icon_group = 2131427363;
        public static int notification_template_part_chronometer = 2131427364;
        public static int notification_template_part_time = 2131427365;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131558437;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131624172;
        public static int TextAppearance_Compat_Notification_Info = 2131624173;
        public static int TextAppearance_Compat_Notification_Line2 = 2131624174;
        public static int TextAppearance_Compat_Notification_Time = 2131624175;
        public static int TextAppearance_Compat_Notification_Title = 2131624176;
        public static int Widget_Compat_NotificationActionContainer = 2131624285;
        public static int Widget_Compat_NotificationActionText = 2131624286;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem;
        public static int ColorStateListItem_alpha;
        public static int ColorStateListItem_android_alpha;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar;
        public static int ColorStateListItem_lStar;
        public static int[] FontFamily;
        public static int[] FontFamilyFont;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle;
        public static int FontFamilyFont_android_fontVariationSettings;
        public static int FontFamilyFont_android_fontWeight;
        public static int FontFamilyFont_android_ttcIndex;
        public static int FontFamilyFont_font;
        public static int FontFamilyFont_fontStyle;
        public static int FontFamilyFont_fontVariationSettings;
        public static int FontFamilyFont_fontWeight;
        public static int FontFamilyFont_ttcIndex;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts;
        public static int FontFamily_fontProviderFallbackQuery;
        public static int FontFamily_fontProviderFetchStrategy;
        public static int FontFamily_fontProviderFetchTimeout;
        public static int FontFamily_fontProviderPackage;
        public static int FontFamily_fontProviderQuery;
        public static int FontFamily_fontProviderSystemFontFamily;
        public static int[] GradientColor;
        public static int[] GradientColorItem;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset;
        public static int GradientColor_android_centerColor;
        public static int GradientColor_android_centerX;
        public static int GradientColor_android_centerY;
        public static int GradientColor_android_endColor;
        public static int GradientColor_android_endX;
        public static int GradientColor_android_endY;
        public static int GradientColor_android_gradientRadius;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX;
        public static int GradientColor_android_startY;
        public static int GradientColor_android_tileMode;
        public static int GradientColor_android_type;

        static {
            ColorStateListItem = new int[] {
                    16843173,
                    16843551,
                    16844359,
                    2130903083,
                    2130903292
            };
            ColorStateListItem_android_color = 0;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_lStar = 2;
            ColorStateListItem_alpha = 3;
            ColorStateListItem_lStar = 4;
            FontFamily = new int[] {
                    2130903257,
                    2130903258,
                    2130903259,
                    2130903260,
                    2130903261,
                    2130903262,
                    2130903263,
                    2130903264
            };
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFallbackQuery = 2;
            FontFamily_fontProviderFetchStrategy = 3;
            FontFamily_fontProviderFetchTimeout = 4;
            FontFamily_fontProviderPackage = 5;
            FontFamily_fontProviderQuery = 6;
            FontFamily_fontProviderSystemFontFamily = 7;
            FontFamilyFont = new int[] {
                    16844082,
                    16844083,
                    16844095,
                    16844143,
                    16844144,
                    2130903255,
                    2130903265,
                    2130903266,
                    2130903267,
                    2130903576
            };
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            GradientColor = new int[] {
                    16843165,
                    16843166,
                    16843169,
                    16843170,
                    16843171,
                    16843172,
                    16843265,
                    16843275,
                    16844048,
                    16844049,
                    16844050,
                    16844051
            };
            GradientColor_android_startColor = 0;
            GradientColor_android_endColor = 1;
            GradientColor_android_type = 2;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_tileMode = 6;
            GradientColor_android_centerColor = 7;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColorItem = new int[] {
                    16843173,
                    16844052
            };
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
        }

        private styleable() {
        }
    }
}
