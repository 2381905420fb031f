package com.appyet.activity.forum;

/**
 * A forum member's profile (a plain screen for now).
 */
public class ForumProfileActivity extends ForumScreenActivity {
}
