package com.appyet.context;

import app.model.forum.Conversation;

/**
 * What the forum screens hand each other while the app runs.
 */
public class ForumSession {
    public Conversation selectedConversation;
}
