/*
 * Reads recipient, subject and body from three text fields and hands them to a background task
 * that asks the forum manager to start the conversation for the intent's module id. The screen
 * stays open with a toast until a send succeeds.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.phone.shop.app.R;

import app.core.net.ForumClient.ResultWrapper;
import app.core.util.BackgroundTask;

/**
 * Starts a conversation in a forum module: recipient, subject and body, sent through the forum.
 * Returns RESULT_FIRST_USER once sent; a refusal shows the server's message.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        // The fields are read on the main thread at the moment of the tap and passed in this
        // order. doInBackground depends on that order as params[0], [1] and [2].
        findViewById(R.id.send).setOnClickListener(v -> new SendTask().execute(text(R.id.recipient),
                text(R.id.subject), text(R.id.body)));
    }

    public String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    /** Sends the recipient, subject and body given. */
    public class SendTask extends BackgroundTask<String, Void, ResultWrapper<String>> {
        @Override
        public ResultWrapper<String> doInBackground(String... params) {
            // The module id is read from the intent at send time and is 0 when the extra is
            // absent.
            return ((ApplicationContext) getApplication()).forumManager.newConversation(
                    getIntent().getLongExtra("ARG_MODULE_ID", 0), params[0], params[1], params[2]);
        }

        @Override
        public void onPostExecute(ResultWrapper<String> result) {
            if (result.success) {
                // RESULT_FIRST_USER is 1, the code that ForumConversationActivity passes on to its
                // list fragment so the list reloads.
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                Toast.makeText(ForumNewConversationActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
