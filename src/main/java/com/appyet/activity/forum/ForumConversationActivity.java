package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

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
public class ForumConversationActivity extends AppCompatActivity
        implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        ForumConversationBoxFragment fragment = new ForumConversationBoxFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Conversation conversation = ((ApplicationContext) getApplication()).session.selectedConversation;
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
        getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(requestCode, resultCode, data);
    }
}
