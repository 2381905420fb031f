package com.appyet.activity.forum;

/**
 * A forum member's private messages (a plain screen for now).
 */
public class ForumMessageActivity extends ForumScreenActivity {
}
