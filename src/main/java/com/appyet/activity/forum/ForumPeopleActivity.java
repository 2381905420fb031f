package com.appyet.activity.forum;

/**
 * The forum's members (a plain screen for now).
 */
public class ForumPeopleActivity extends ForumScreenActivity {
}
