package com.appyet.activity.forum;

/**
 * The forum account's settings (a plain screen for now).
 */
public class ForumSettingsActivity extends ForumScreenActivity {
}
