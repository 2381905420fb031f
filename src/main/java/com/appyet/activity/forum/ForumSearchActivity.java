package com.appyet.activity.forum;

import android.os.Bundle;

/**
 * Search in a forum (a plain screen for now): shows the query it was given.
 */
public class ForumSearchActivity extends ForumScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text.setText(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }
}
