/*
 * Holds int constants under fixed names, one per field, for code that refers to them by name.
 * Because each field is static final with a constant initializer, Java copies its value into every
 * class that reads it at compile time, so changing a value here means recompiling those classes.
 * The values are all distinct and rise in declaration order from 2131099726 to 2131099781, with
 * gaps.
 */
package compat.core;

/**
 * Final, so it can't be extended; every field is static, so no instance is needed.
 */
public final class dimen {
    public static final int browser_actions_context_menu_max_width = 2131099726;
    public static final int browser_actions_context_menu_min_padding = 2131099727;
    public static final int compat_button_inset_horizontal_material = 2131099733;
    public static final int compat_button_inset_vertical_material = 2131099734;
    public static final int compat_button_padding_horizontal_material = 2131099735;
    public static final int compat_button_padding_vertical_material = 2131099736;
    public static final int compat_control_corner_material = 2131099737;
    public static final int compat_notification_large_icon_max_height = 2131099738;
    public static final int compat_notification_large_icon_max_width = 2131099739;
    public static final int notification_action_icon_size = 2131099767;
    public static final int notification_action_text_size = 2131099768;
    public static final int notification_big_circle_margin = 2131099769;
    public static final int notification_content_margin_start = 2131099770;
    public static final int notification_large_icon_height = 2131099771;
    public static final int notification_large_icon_width = 2131099772;
    public static final int notification_main_column_padding_top = 2131099773;
    public static final int notification_media_narrow_margin = 2131099774;
    public static final int notification_right_icon_size = 2131099775;
    public static final int notification_right_side_padding_top = 2131099776;
    public static final int notification_small_icon_background_padding = 2131099777;
    public static final int notification_small_icon_size_as_large = 2131099778;
    public static final int notification_subtext_size = 2131099779;
    public static final int notification_top_pad = 2131099780;
    public static final int notification_top_pad_large_text = 2131099781;
}
