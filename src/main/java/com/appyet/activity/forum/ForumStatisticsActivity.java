/*
 * Hosts StatisticsFragment through ForumScreenActivity, which hands it the intent's module id.
 */
package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.account.StatisticsFragment;

/**
 * A forum module's statistics (StatisticsFragment).
 */
public class ForumStatisticsActivity extends ForumScreenActivity {
    @Override
    public Fragment newFragment() {
        return new StatisticsFragment();
    }
}
