/*
 * Stores each forum account's user name and password in the app-private "forum" SharedPreferences
 * file, under keys that end in the account's moduleId (module 7 uses "user_7" and "password_7").
 * Getters return null when nothing has been saved, and setters write with apply, which commits in
 * the background.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.model.forum.ForumAccount;

/**
 * The stored sign-in of each forum account.
 */
public class ForumPreferences {
    public SharedPreferences prefs;

    public ForumPreferences(Context context) {
        prefs = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
    }

    public String getForumUserName(ForumAccount account) {
        return prefs.getString("user_" + account.moduleId, null);
    }

    public void setForumUserName(ForumAccount account, String userName) {
        prefs.edit().putString("user_" + account.moduleId, userName).apply();
    }

    public String getForumPassword(ForumAccount account) {
        return prefs.getString("password_" + account.moduleId, null);
    }

    public void setForumPassword(ForumAccount account, String password) {
        prefs.edit().putString("password_" + account.moduleId, password).apply();
    }
}
