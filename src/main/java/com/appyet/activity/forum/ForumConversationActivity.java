/*
 * Hosts the conversation box fragment through ForumScreenActivity, which puts it in the content
 * view along with the intent's module id. When the fragment reports a selection, a dialog shows
 * the conversation held in the session, and every activity result is passed on to that same
 * fragment.
 */
package com.appyet.activity.forum;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.phone.shop.app.R;

import java.util.Map;
import java.util.TimeZone;

import app.core.net.ForumClient;
import app.forum.account.ForumConversationBoxFragment;
import app.model.forum.Conversation;
import app.util.DateUtils;

/**
 * The member's conversations (ForumConversationBoxFragment); the selected one is shown with its
 * title, author and time.
 */
public class ForumConversationActivity extends ForumScreenActivity
        implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    public Fragment newFragment() {
        return new ForumConversationBoxFragment();
    }

    /**
     * The arguments are not read. The conversation comes from the session, so the fragment has to
     * store its choice in session.selectedConversation before calling back.
     */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Conversation conversation = ((ApplicationContext) getApplication()).session.selectedConversation;
        // The author is looked up in the conversation's userData map by authorId, and only its
        // "username" entry is printed, above the date and time in the device's time zone.
        Map<?, ?> author = (Map<?, ?>) conversation.userData.get(conversation.authorId);
        new MaterialAlertDialogBuilder(this).setTitle(conversation.title)
                .setMessage(ForumClient.text(author.get("username")) + "\n"
                        + DateUtils.formatDate(this, conversation.date, TimeZone.getDefault()) + " "
                        + DateUtils.formatTime(this, conversation.date, TimeZone.getDefault()))
                .setPositiveButton(R.string.ok, null).show();
    }

    /** The new conversation's result (code 1) reaches the list, which reloads. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment sits in android.R.id.content, where ForumScreenActivity's transaction
        // placed it.
        getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(requestCode, resultCode, data);
    }
}
