package com.appyet.activity.forum;

/**
 * The forum member's conversations (a plain screen for now).
 */
public class ForumConversationActivity extends ForumScreenActivity {
}
