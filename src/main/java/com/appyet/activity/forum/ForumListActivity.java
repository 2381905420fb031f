package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.appyet.context.ForumManager;
import com.phone.shop.app.R;

import java.util.List;

import app.core.net.ForumClient.ResultWrapper;
import app.core.util.BackgroundTask;

/**
 * A forum screen listing what the module's server answers (for ARG_MODULE_ID), loaded off the main
 * thread under a progress bar. No rows show the empty line; a refusal shows it too, with the
 * server's message as a toast.
 */
public abstract class ForumListActivity extends AppCompatActivity {
    public long moduleId;
    public ListView list;
    public TextView empty;

    /** The rows, fetched from the server; throws the server's refusal. */
    public abstract List<String> load(ForumManager forum) throws Exception;

    /** The line shown when there are no rows. */
    public abstract int emptyText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_list);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        list = findViewById(R.id.list);
        empty = findViewById(R.id.empty);
        empty.setText(emptyText());
        new LoadTask().execute();
    }

    public class LoadTask extends BackgroundTask<Void, Void, ResultWrapper<List<String>>> {
        @Override
        public ResultWrapper<List<String>> doInBackground(Void... params) {
            try {
                return ResultWrapper.ok(load(((ApplicationContext) getApplication()).forumManager));
            } catch (Exception ex) {
                return ResultWrapper.fail(ex);
            }
        }

        @Override
        public void onPostExecute(ResultWrapper<List<String>> result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (result.success) {
                list.setAdapter(new ArrayAdapter<>(ForumListActivity.this, android.R.layout.simple_list_item_1, result.data));
            } else if (!TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumListActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
            empty.setVisibility(result.success && !result.data.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
