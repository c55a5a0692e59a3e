/*
 * Holds the app's chosen color theme as a single index and maps it to drawable resources and ARGB
 * colors. One shared instance keeps selectedColorIndex. load reads it from default shared
 * preferences under "selected_color_index" and save writes it back there. setColorIndex only
 * changes memory, so save must follow for the choice to persist. Each switch maps index 1 to 8 to
 * variant 2 to 9. Index 0, the unset value -1 and any other number fall back to variant 1.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quametro.R;

public class ColorManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null. The field is public
     * and not final, so other code can reassign it.
     */
    public static ColorManager sInstance = new ColorManager();
    /**
     * -1 means no theme has been loaded or chosen yet; every switch below treats it the same as 0.
     */
    public int selectedColorIndex = -1;

    public static ColorManager getInstance() {
        return sInstance;
    }

    /**
     * The resource suffix is one more than the index, so index 3 gives bubble_left_4. Only the
     * left bubble follows the theme; the right, dark and whisper bubbles below are fixed.
     */
    public int bubbleLeftBackground() {
        switch (selectedColorIndex) {
            case 1: return R.drawable.bubble_left_2;
            case 2: return R.drawable.bubble_left_3;
            case 3: return R.drawable.bubble_left_4;
            case 4: return R.drawable.bubble_left_5;
            case 5: return R.drawable.bubble_left_6;
            case 6: return R.drawable.bubble_left_7;
            case 7: return R.drawable.bubble_left_8;
            case 8: return R.drawable.bubble_left_9;
            case 0:
            default: return R.drawable.bubble_left_1;
        }
    }

    public int bubbleLeftDarkBackground() {
        return R.drawable.bubble_left_dark;
    }

    public int bubbleRightBackground() {
        return R.drawable.bubble_right;
    }

    public int bubbleRightDarkBackground() {
        return R.drawable.bubble_right_dark;
    }

    public int bubbleWhisperBackground() {
        return R.drawable.bubble_whisper;
    }

    public int circleBackground() {
        switch (selectedColorIndex) {
            case 1: return R.drawable.btn_circle_2;
            case 2: return R.drawable.btn_circle_3;
            case 3: return R.drawable.btn_circle_4;
            case 4: return R.drawable.btn_circle_5;
            case 5: return R.drawable.btn_circle_6;
            case 6: return R.drawable.btn_circle_7;
            case 7: return R.drawable.btn_circle_8;
            case 8: return R.drawable.btn_circle_9;
            case 0:
            default: return R.drawable.btn_circle_1;
        }
    }

    /**
     * Returns opaque white for every index, so the argument has no effect on the result.
     */
    public int getBackgroundColor(int index) {
        return 0xFFFFFFFF;
    }

    /**
     * Nine themes, indexes 0 through 8, which matches the nine cases handled by each switch.
     */
    public int getColorCount() {
        return 9;
    }

    public int getColorIndex() {
        return selectedColorIndex;
    }

    public int getSelectedBackgroundColor() {
        return getBackgroundColor(selectedColorIndex);
    }

    public int getSelectedToolbarColor() {
        return getToolbarColor(selectedColorIndex);
    }

    /**
     * Uses the same RGB values as getToolbarColor for the same index, but with alpha byte 0x4C
     * instead of 0xFF, so the color is partly transparent. For example, index 4 gives 0x4CEA196D,
     * where the toolbar gets 0xFFEA196D.
     */
    public int getToolBackColor() {
        switch (selectedColorIndex) {
            case 1: return 0x4C555555;
            case 2: return 0x4C333367;
            case 3: return 0x4C013334;
            case 4: return 0x4CEA196D;
            case 5: return 0x4C6E3C93;
            case 6: return 0x4CA40000;
            case 7: return 0x4C016411;
            case 8: return 0x4CFDC300;
            case 0:
            default: return 0x4C02B0B6;
        }
    }

    /**
     * Unlike the other lookups, this takes the index as a parameter, so callers can get colors for
     * themes other than the selected one. Out-of-range input such as 9 or -1 returns the index 0
     * color.
     */
    public int getToolbarColor(int index) {
        switch (index) {
            case 1: return 0xFF555555;
            case 2: return 0xFF333367;
            case 3: return 0xFF013334;
            case 4: return 0xFFEA196D;
            case 5: return 0xFF6E3C93;
            case 6: return 0xFFA40000;
            case 7: return 0xFF016411;
            case 8: return 0xFFFDC300;
            case 0:
            default: return 0xFF02B0B6;
        }
    }

    public void load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses -1 when nothing has been saved yet, which leaves the default theme in effect.
        selectedColorIndex = preferences.getInt("selected_color_index", -1);
    }

    public int roundBackground() {
        switch (selectedColorIndex) {
            case 1: return R.drawable.btn_round_style_2;
            case 2: return R.drawable.btn_round_style_3;
            case 3: return R.drawable.btn_round_style_4;
            case 4: return R.drawable.btn_round_style_5;
            case 5: return R.drawable.btn_round_style_6;
            case 6: return R.drawable.btn_round_style_7;
            case 7: return R.drawable.btn_round_style_8;
            case 8: return R.drawable.btn_round_style_9;
            case 0:
            default: return R.drawable.btn_round_style_1;
        }
    }

    public void save(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("selected_color_index", selectedColorIndex);
        editor.apply();
    }

    /**
     * There is no range check. An out-of-range value is kept and later resolved to the default
     * theme by the lookups, and it is not stored until save is called.
     */
    public void setColorIndex(int index) {
        this.selectedColorIndex = index;
    }
}
