/*
 * Int constants, one per named field; being static final, they are copied into the classes that
 * read them at compile time, so edits here need those classes rebuilt. The values run
 * consecutively from 2131165311 to 2131165329, then 2131165334 and 2131165335, all distinct. None
 * equals a value in compat.widget.res.drawable, so no value names two fields across the two
 * classes.
 */
package services.base.common.res.signin;

/**
 * Final, so it can't be extended; every field is static, so no instance is needed.
 */
public final class drawable {
    public static final int common_full_open_on_phone = 2131165311;
    public static final int common_google_signin_btn_icon_dark = 2131165312;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165313;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165314;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165315;
    public static final int common_google_signin_btn_icon_disabled = 2131165316;
    public static final int common_google_signin_btn_icon_light = 2131165317;
    public static final int common_google_signin_btn_icon_light_focused = 2131165318;
    public static final int common_google_signin_btn_icon_light_normal = 2131165319;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165320;
    public static final int common_google_signin_btn_text_dark = 2131165321;
    public static final int common_google_signin_btn_text_dark_focused = 2131165322;
    public static final int common_google_signin_btn_text_dark_normal = 2131165323;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165324;
    public static final int common_google_signin_btn_text_disabled = 2131165325;
    public static final int common_google_signin_btn_text_light = 2131165326;
    public static final int common_google_signin_btn_text_light_focused = 2131165327;
    public static final int common_google_signin_btn_text_light_normal = 2131165328;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165329;
    public static final int googleg_disabled_color_18 = 2131165334;
    public static final int googleg_standard_color_18 = 2131165335;
}
