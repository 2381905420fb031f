/*
 * Loads five reader settings from the package's "_preferences" SharedPreferences file into fields,
 * both in the constructor and on reload. Getters return these fields rather than reading the file,
 * so a value written elsewhere shows only after reload. Only hideRead and articleSortOrder have
 * setters, and each updates the field and writes the file.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The news reader's list settings, kept in the app's SharedPreferences and read again by reload().
 */
public class Settings {
    /** Article sort orders: 0 newest first, 1 oldest first (the order of R.array.sortarticleby_entries). */
    public static final int SORT_NEWEST = 0;

    public final SharedPreferences prefs;
    public String defaultLayout;
    public boolean hideRead;
    public boolean markUnreadOnStar;
    public boolean confirmMarkAllRead;
    public int articleSortOrder;

    public Settings(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Called here so that every field holds a stored value or its default before any getter
        // runs.
        reload();
    }

    public void reload() {
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
        hideRead = prefs.getBoolean("HideRead", false);
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
        // Unlike the other flags, this one defaults to true when nothing is stored.
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        articleSortOrder = prefs.getInt("ArticleSortOrder", SORT_NEWEST);
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public int getArticleSortOrder() {
        return articleSortOrder;
    }

    public void setArticleSortOrder(int articleSortOrder) {
        this.articleSortOrder = articleSortOrder;
        prefs.edit().putInt("ArticleSortOrder", articleSortOrder).apply();
    }
}
