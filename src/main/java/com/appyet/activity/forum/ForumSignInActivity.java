/*
 * Looks up the forum account of the intent's module when the screen opens. The button runs the
 * sign-in off the main thread with the typed user name and password. Back on the main thread, a
 * success stores both against that account and returns the intent. A failure shows the server's
 * message, or the standard error text when there is none.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.phone.shop.app.R;

import app.core.model.forum.ForumAccount;
import app.core.net.ForumClient.ResultWrapper;
import app.core.util.BackgroundTask;

/**
 * Signs in to a forum module. On success the user name and password are stored and the screen
 * returns RESULT_OK with its module id; a refused sign-in shows the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext context;
    public ForumAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        context = (ApplicationContext) getApplication();
        // The account is fetched once, for the intent's module id (0 when the extra is absent).
        // Its moduleId drives the task, and the account itself keys the stored credentials.
        account = context.forumManager.getForumAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        findViewById(R.id.sign_in).setOnClickListener(v -> new SignInTask().execute(text(R.id.user_name), text(R.id.password)));
    }

    /**
     * Returns the field's current text. The id must name an EditText in the layout.
     */
    public String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    /** Signs in with the user name and password given. */
    public class SignInTask extends BackgroundTask<String, Void, ResultWrapper<Boolean>> {
        /**
         * Kept on the task because onPostExecute receives only the result but must store the same
         * name and password. ForumSignUpActivity's task fills these too, since it ends by calling
         * this doInBackground.
         */
        public String userName;
        public String password;

        @Override
        public ResultWrapper<Boolean> doInBackground(String... params) {
            userName = params[0];
            password = params[1];
            context.forumManager.getForumAccount(account.moduleId);
            return context.forumManager.signIn(userName, password);
        }

        @Override
        public void onPostExecute(ResultWrapper<Boolean> result) {
            if (result.success) {
                context.preferences.setForumUserName(account, userName);
                context.preferences.setForumPassword(account, password);
                // The original intent is returned, so the caller gets its ARG_MODULE_ID back with
                // RESULT_OK.
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, result.message != null ? result.message
                        : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
