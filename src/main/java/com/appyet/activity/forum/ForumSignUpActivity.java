package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.phone.shop.app.R;

import app.core.net.ForumClient;
import app.core.net.ForumClient.ResultWrapper;

/**
 * Signs up to a forum module: user name, password and email. Once the server has registered the
 * member, the screen signs in as the sign-in screen does and returns RESULT_OK; an empty field or a
 * refusal shows the standard or the server's message.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.email).setVisibility(View.VISIBLE);
        Button signUp = findViewById(R.id.sign_in);
        signUp.setText(R.string.sign_up);
        signUp.setOnClickListener(v -> new SignUpTask().execute(text(R.id.user_name), text(R.id.password), text(R.id.email)));
    }

    /** Registers the user name, password and email given, then signs in. */
    public class SignUpTask extends SignInTask {
        @Override
        public ResultWrapper<Boolean> doInBackground(String... params) {
            for (String param : params) {
                if (TextUtils.isEmpty(param)) return new ResultWrapper<>();
            }
            try {
                context.forumManager.call(account.moduleId, "register", ForumClient.bytes(params[0]),
                        ForumClient.bytes(params[1]), ForumClient.bytes(params[2]));
            } catch (Exception ex) {
                return ResultWrapper.fail(ex);
            }
            return super.doInBackground(params);
        }
    }
}
