package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How search is offered, kept in the app's SharedPreferences: style 1 is the toolbar's search action,
 * style 2 the search field in the app bar.
 */
public class SearchSettings {
    public final SharedPreferences prefs;

    public SearchSettings(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public int getSearchStyle() {
        return prefs.getInt("SearchStyle", 1);
    }
}
