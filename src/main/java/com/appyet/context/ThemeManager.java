package com.appyet.context;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.phone.shop.app.R;

/**
 * The app's theme: the action bar colour and whether it is dark or light, read from the app's
 * resources, and the snackbar look that goes with it.
 */
public class ThemeManager {
    /** One theme's values. */
    public static class Theme {
        public String ActionBarBgColor;
        public boolean IsDark;
    }

    public Context context;
    public Theme theme;

    public ThemeManager(Context context) {
        this.context = context;
        theme = new Theme();
        theme.ActionBarBgColor = context.getString(R.string.theme_action_bar_bg_color);
        theme.IsDark = context.getResources().getBoolean(R.bool.theme_dark);
    }

    public Theme getTheme() {
        return theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    /** Gives a snackbar the colours of the theme. */
    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context,
                isDarkTheme() ? R.color.main_background_light : R.color.main_background_dark));
        snackbar.setTextColor(ContextCompat.getColor(context, isDarkTheme() ? R.color.main_text_light : R.color.main_text_dark));
    }
}
