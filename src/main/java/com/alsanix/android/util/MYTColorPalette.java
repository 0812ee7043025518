/*
 * Resolves colours by name from the map given at construction and builds drawables from them. A
 * name whose value is missing or does not parse falls back to a fixed default for that name. Icons
 * are loaded from resources, mutated and tinted. Button and row backgrounds are StateListDrawables
 * that show one drawable when pressed, checked or activated and another in every other state. Each
 * getter recomputes its colour on every call, except mTextColor, which is fixed in the
 * constructor.
 */
package com.alsanix.android.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app data's colours by name, with a default for each, and the drawables recoloured with
 * them: icons take a colour, buttons and rows get a pressed state.
 */
public class MYTColorPalette {

    /**
     * Colour strings by name, in any format Color.parseColor accepts; the constructor keeps the
     * caller's map itself, so later changes to it show in later getter calls.
     */
    private final Map<String, String> mColors;

    /**
     * The text colour as "#RRGGBB", for HTML bodies.
     */
    public final String mTextColor;

    /**
     * A palette of the default colours.
     */
    public MYTColorPalette() {
        // With an empty map every getter returns its default colour.
        this(new HashMap<String, String>());
    }

    public MYTColorPalette(Map<String, String> colors) {
        mColors = colors;
        // Computed once here, so a later change to the map's "text" entry changes getTextColor but
        // not this string.
        mTextColor = toHex(getTextColor());
    }

    /**
     * A missing name uses the default; a value that does not parse, e.g. "#12", makes parseColor
     * throw and also falls back to the default, which always parses.
     */
    private int color(String name, String defaultColor) {
        String value = mColors.get(name);
        try {
            return Color.parseColor(value != null ? value : defaultColor);
        } catch (IllegalArgumentException e) {
            return Color.parseColor(defaultColor);
        }
    }

    private static String toHex(int color) {
        // The mask drops the alpha byte and the format pads to six digits, e.g. 0xFF212121 gives
        // "#212121" and 0x800000FF gives "#0000FF".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public int getTitleBarColor() {
        return color("title_bar", "#37474F");
    }

    public int getActionBarTextColor() {
        return color("action_bar_text", "#FFFFFF");
    }

    public int getBackgroundColor() {
        return color("background", "#FFFFFF");
    }

    public int getTextColor() {
        return color("text", "#212121");
    }

    public int getSecondaryColor() {
        return color("secondary", "#00897B");
    }

    public int getForegroundColor() {
        return color("foreground", "#00695C");
    }

    public int getDividerColor() {
        return color("divider", "#BDBDBD");
    }

    public int getLinkColor() {
        return color("link", "#1565C0");
    }

    public String getLinkHexColor() {
        return toHex(getLinkColor());
    }

    public int getImageScrollerBackground() {
        return color("image_scroller_background", "#EEEEEE");
    }

    public int getMapMarkerTextColor() {
        return color("map_marker_text", "#FFFFFF");
    }

    public int getPotentialActionTextColor() {
        return color("potential_action_text", "#FFFFFF");
    }

    public int getStartButtonColor() {
        return color("start_button", "#2E7D32");
    }

    public int getDeleteButtonColor() {
        return color("delete_button", "#C62828");
    }

    /**
     * The colour with its alpha multiplied by the factor.
     */
    public int adjustAlpha(int color, float factor) {
        // Alpha is multiplied and rounded, e.g. alpha 255 with factor 0.25 gives 63.75, rounded to
        // 64; the colour channels are kept.
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour moved towards white by the factor.
     */
    public int lighter(int color, float factor) {
        // Each channel moves the given fraction of its distance to 255 and is truncated, e.g. 0x89
        // (137) with 0.8 gives 137 + 118 * 0.8 = 231.4, so 231; alpha is kept.
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * factor),
                (int) (Color.green(color) + (255 - Color.green(color)) * factor),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * factor));
    }

    // Drawables

    private static Drawable icon(int drawableRes, int color) {
        // mutate() keeps the colour filter off other drawables loaded from the same resource;
        // SRC_IN keeps the icon's shape and paints it entirely in the colour.
        Drawable drawable = ContextCompat.getDrawable(MYTApplication.getContext(), drawableRes).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * A StateListDrawable picks the first state set that matches, and the empty set matches every
     * state, so it must be added last or it would hide the pressed drawable.
     */
    private static StateListDrawable pressable(Drawable pressed, Drawable normal) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{android.R.attr.state_checked}, pressed);
        drawable.addState(new int[]{android.R.attr.state_activated}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * GradientDrawable takes the corner radius and stroke width in pixels, so these are 8 px and 2
     * px whatever the screen density.
     */
    private static Drawable rounded(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(8);
        drawable.setStroke(2, strokeColor);
        return drawable;
    }

    public Drawable getSettingsMenuIcon() {
        // Menu icons take the action bar text colour so they match the title bar's text; the
        // camera button icon below uses the body text colour instead.
        return icon(R.drawable.ic_menu_settings, getActionBarTextColor());
    }

    public Drawable getCameraMenuIcon() {
        return icon(R.drawable.ic_menu_camera, getActionBarTextColor());
    }

    public Drawable getCameraButtonIcon() {
        return icon(R.drawable.ic_menu_camera, getTextColor());
    }

    public Drawable getCloseMenuIcon() {
        return icon(R.drawable.ic_menu_close, getActionBarTextColor());
    }

    public Drawable getDeleteMenuIcon() {
        return icon(R.drawable.ic_menu_delete, getActionBarTextColor());
    }

    public Drawable getOpenInBrowserMenuIcon() {
        return icon(R.drawable.ic_menu_browser, getActionBarTextColor());
    }

    public Drawable getPreviousStopIcon() {
        // Content icons are tinted with the secondary colour.
        return icon(R.drawable.ic_previous_stop, getSecondaryColor());
    }

    public Drawable getRightArrowIcon() {
        return icon(R.drawable.ic_right_arrow, getSecondaryColor());
    }

    public Drawable getMapClusterItemMarkerIcon() {
        return icon(R.drawable.ic_map_cluster_item, getSecondaryColor());
    }

    public Drawable getViewEmailIcon() {
        return icon(R.drawable.ic_view_email, getSecondaryColor());
    }

    public Drawable getViewFacebookIcon() {
        return icon(R.drawable.ic_view_facebook, getSecondaryColor());
    }

    public Drawable getViewTwitterIcon() {
        return icon(R.drawable.ic_view_twitter, getSecondaryColor());
    }

    public Drawable getViewPhoneIcon() {
        return icon(R.drawable.ic_view_phone, getSecondaryColor());
    }

    public Drawable getViewWebIcon() {
        return icon(R.drawable.ic_view_web, getSecondaryColor());
    }

    public Drawable getViewOnMapIcon() {
        return icon(R.drawable.ic_view_on_map, getSecondaryColor());
    }

    public Drawable getDividerStyle() {
        return new ColorDrawable(getDividerColor());
    }

    public Drawable getFullDividerStyle() {
        return new ColorDrawable(getDividerColor());
    }

    public Drawable getAudioViewBackground() {
        // With the default foreground #00695C at 0.85 the channels become 216, 232 and 230, so the
        // fill is #D8E8E6.
        return new ColorDrawable(lighter(getForegroundColor(), 0.85f));
    }

    public Drawable getButtonStyle() {
        // The pressed fill is 50% of the way to white and the normal fill 80%, so pressing darkens
        // the button; both keep a secondary-colour outline.
        return pressable(rounded(lighter(getSecondaryColor(), 0.5f), getSecondaryColor()),
                rounded(lighter(getSecondaryColor(), 0.8f), getSecondaryColor()));
    }

    public Drawable getPotentialActionButton() {
        // Unlike getButtonStyle, the normal state is solid secondary and the pressed state is
        // lightened by 30%.
        return pressable(rounded(lighter(getSecondaryColor(), 0.3f), getSecondaryColor()),
                rounded(getSecondaryColor(), getSecondaryColor()));
    }

    public Drawable getEditTextBackground() {
        return rounded(getBackgroundColor(), getDividerColor());
    }

    public Drawable getDefaultBackgroundColorSelector() {
        // The pressed colour is the secondary colour at a quarter of its alpha, 64 for an opaque
        // colour, over nothing, replacing the background.
        return pressable(new ColorDrawable(adjustAlpha(getSecondaryColor(), 0.25f)), new ColorDrawable(getBackgroundColor()));
    }

    public Drawable getImageViewForegroundSelector() {
        // Transparent normally, so the image shows through; when pressed the secondary colour lies
        // over it at alpha 102 (255 × 0.4) for an opaque colour.
        return pressable(new ColorDrawable(adjustAlpha(getSecondaryColor(), 0.4f)), new ColorDrawable(Color.TRANSPARENT));
    }
}
