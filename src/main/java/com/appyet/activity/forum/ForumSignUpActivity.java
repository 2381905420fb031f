package com.appyet.activity.forum;

/**
 * Signing up to a forum (a plain screen for now).
 */
public class ForumSignUpActivity extends ForumScreenActivity {
}
