package com.appyet.activity.forum;

/**
 * A forum module's statistics (a plain screen for now).
 */
public class ForumStatisticsActivity extends ForumScreenActivity {
}
