package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * A forum screen under its title (the manifest's label): the fragment it hosts, with the intent's
 * module id as ARG_MODULE_ID, or for a plain screen one line of text. Up closes the screen.
 */
public class ForumScreenActivity extends AppCompatActivity {
    public TextView text;

    /** The fragment the screen shows; none for a plain screen. */
    public Fragment newFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = newFragment();
        if (fragment == null) {
            text = new TextView(this);
            setContentView(text);
        } else if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
