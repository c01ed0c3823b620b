package com.brisanex.audiorecorder.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.PopupMenu;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;

/**
 * Colours and themed widgets for dark mode. init() must run after DataHandler has read the dark
 * mode preference.
 */
public class DarkModeHelper {

    private static ColorStateList sRadioButtonDarkColorStateList;

    public static void init() {
        sRadioButtonDarkColorStateList = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Color.parseColor("#b388ff"), Color.parseColor("#9b9b9b")});
    }

    public static ColorStateList getRadioButtonDarkColorStateList() {
        return sRadioButtonDarkColorStateList;
    }

    /**
     * A popup menu on the anchor, with a dark background while dark mode is on.
     */
    public static PopupMenu getPopupMenu(Context context, View anchor) {
        if (DataHandler.IS_DARK_MODE) {
            return new PopupMenu(new ContextThemeWrapper(context, R.style.AppTheme_PopupDark), anchor);
        }
        return new PopupMenu(context, anchor);
    }
}
