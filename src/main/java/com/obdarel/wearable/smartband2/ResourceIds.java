/*
 * Maps custom view and SDK XML attributes to integer IDs for reading styled attributes. Each int
 * array lists attribute IDs in a fixed order, and each companion int constant is an index into the
 * array named by its prefix. A view obtains styled attributes with the array and then reads each
 * value by its index constant. The constants are not declared in array order, so an attribute's
 * position comes only from its constant.
 */
package com.obdarel.wearable.smartband2;

public final class ResourceIds {
  /**
   * Arrays and index constants are used in pairs: the constants are only valid for the array named
   * by their prefix.
   */
  public static final class Attrs{
    /**
     * A one-element array; its only index constant is 0.
     */
    public static final int[] CustomTheme = new int[]{2130771969};
    public static final int CustomTheme_gifViewStyle = 0;
    public static final int[] DashedLine = new int[]{2130771970};
    public static final int DashedLine_line_color = 0;
    /**
     * Six IDs. The FontFamily_* constants below give positions 0 to 5, e.g.
     * FontFamily_fontProviderCerts = 3 selects 2130771974.
     */
    public static final int[] FontFamily = new int[]{2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976};
    /**
     * Positions come from the constants, not from name order. For example,
     * FontFamilyFont_android_fontWeight = 1 selects 16844083, and FontFamilyFont_font = 4 selects
     * 2130771978.
     */
    public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130771977, 2130771978, 2130771979};
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font = 4;
    public static final int FontFamilyFont_fontStyle = 3;
    public static final int FontFamilyFont_fontWeight = 5;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 3;
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    public static final int FontFamily_fontProviderPackage = 1;
    public static final int FontFamily_fontProviderQuery = 2;
    public static final int[] GifView = new int[]{2130771980, 2130771981};
    public static final int GifView_gif = 0;
    public static final int GifView_paused = 1;
    public static final int[] HeightPicker = new int[]{2130771982};
    public static final int HeightPicker_layout = 0;
    public static final int[] HeightView = new int[]{2130771983};
    public static final int HeightView_heightPickerStyle = 0;
    /**
     * Four IDs. HorizontalListView_android_fadingEdgeLength = 0 selects 16842976, and dividerWidth
     * = 3 selects the last entry, 2130771984.
     */
    public static final int[] HorizontalListView = new int[]{16842976, 16843049, 16843685, 2130771984};
    public static final int HorizontalListView_android_divider = 1;
    public static final int HorizontalListView_android_fadingEdgeLength = 0;
    public static final int HorizontalListView_android_requiresFadingEdge = 2;
    public static final int HorizontalListView_dividerWidth = 3;
    public static final int[] LoadingImageView = new int[]{2130771985, 2130771986, 2130771987};
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    /**
     * Ten IDs indexed 0 to 9. NumberPicker_virtualButtonPressedDrawable = 9 is the last entry,
     * 2130771997.
     */
    public static final int[] NumberPicker = new int[]{2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997};
    public static final int NumberPicker_internalLayout = 8;
    public static final int NumberPicker_internalMaxHeight = 5;
    public static final int NumberPicker_internalMaxWidth = 7;
    public static final int NumberPicker_internalMinHeight = 4;
    public static final int NumberPicker_internalMinWidth = 6;
    public static final int NumberPicker_selectionDivider = 1;
    public static final int NumberPicker_selectionDividerHeight = 2;
    public static final int NumberPicker_selectionDividersDistance = 3;
    public static final int NumberPicker_solidColor = 0;
    public static final int NumberPicker_virtualButtonPressedDrawable = 9;
    /**
     * Eight IDs. RoundProgressBar_max = 5 selects 2130772003, and style = 7 selects 2130772005.
     */
    public static final int[] RoundProgressBar = new int[]{2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005};
    public static final int RoundProgressBar_max = 5;
    public static final int RoundProgressBar_roundColor = 0;
    public static final int RoundProgressBar_roundProgressColor = 1;
    public static final int RoundProgressBar_roundWidth = 2;
    public static final int RoundProgressBar_style = 7;
    public static final int RoundProgressBar_textColor = 3;
    public static final int RoundProgressBar_textIsDisplayable = 6;
    public static final int RoundProgressBar_textSize = 4;
    public static final int[] SignInButton = new int[]{2130772006, 2130772007, 2130772008};
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
    public static final int[] SleepView = new int[]{2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014};
    public static final int SleepView_arc_color1 = 3;
    public static final int SleepView_arc_color2 = 4;
    public static final int SleepView_arc_color3 = 5;
    public static final int SleepView_inner_ring_color = 1;
    public static final int SleepView_outer_ring_color = 2;
    public static final int SleepView_ring_width = 0;
    /**
     * Index constant declared before its array, at position 4 of com_facebook_like_view, which is
     * 2130772019.
     */
    public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;
    public static final int[] com_facebook_like_view = new int[]{2130772015, 2130772016, 2130772017, 2130772018, 2130772019, 2130772020};
    public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
    public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
    public static final int com_facebook_like_view_com_facebook_object_id = 1;
    public static final int com_facebook_like_view_com_facebook_object_type = 2;
    public static final int com_facebook_like_view_com_facebook_style = 3;
    /**
     * Four IDs with index constants 0 to 3 in declaration order.
     */
    public static final int[] com_facebook_login_view = new int[]{2130772021, 2130772022, 2130772023, 2130772024};
    public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
    public static final int com_facebook_login_view_com_facebook_login_text = 1;
    public static final int com_facebook_login_view_com_facebook_logout_text = 2;
    public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
    /**
     * Two IDs. The is_cropped constant (1) is declared before preset_size (0).
     */
    public static final int[] com_facebook_profile_picture_view = new int[]{2130772025, 2130772026};
    public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
    public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
  }


}
