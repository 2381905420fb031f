package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.phone.shop.app.R;

/**
 * The launcher activity: a toolbar over the content frame the fragments are shown in, with the
 * home tabs and the bottom sheet that shows an opened item.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /** Shows a module: the module types of the news reader and the forum. */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // The news reader's module types.

        // The forum's module type.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The forum's results.
    }

    @Override
    public void onBackPressed() {
        // The news reader's and the forum's back handling.
        super.onBackPressed();
    }
}
