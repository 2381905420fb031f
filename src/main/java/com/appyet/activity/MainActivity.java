package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.android.material.tabs.TabLayout;
import com.phone.shop.app.R;

import app.callback.ForumFragmentCallback;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseRootFragment;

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
        if ("Forum".equals(type)) showForum(moduleId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The forum's results.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            reloadModule(true, false, data.getLongExtra("ARG_MODULE_ID", 0));
        }
    }

    @Override
    public void onBackPressed() {
        // The news reader's and the forum's back handling.
        if (callback != null && callback.onBackPressed()) return;
        super.onBackPressed();
    }

    // The forum's members.
    public ForumFragmentCallback callback;
    public int forumTab;

    public void setCallback(ForumFragmentCallback callback) {
        this.callback = callback;
    }

    /** Opens a module of the metadata again, e.g. after signing in to or out of a forum. */
    public void reloadModule(boolean addToBackStack, boolean animate, long moduleId) {
        for (MetadataModule module : ((ApplicationContext) getApplication()).metadata.MetadataModules) {
            if (module.Id == moduleId) openModule(module.Type, module.Id, module.Guid, addToBackStack, animate);
        }
    }

    /** A forum module as two tabs, browse and account; a reload keeps the tab. */
    public void showForum(final long moduleId) {
        findViewById(R.id.home_tab_frame).setVisibility(View.VISIBLE);
        TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        tabs.clearOnTabSelectedListeners();
        tabs.removeAllTabs();
        tabs.addTab(tabs.newTab().setText(R.string.browse), false);
        tabs.addTab(tabs.newTab().setText(R.string.account), false);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                forumTab = tab.getPosition();
                Fragment fragment = forumTab == 0 ? new ForumBrowseRootFragment() : new ForumAccountFragment();
                Bundle args = new Bundle();
                args.putLong(forumTab == 0 ? "ModuleId" : "ARG_MODULE_ID", moduleId);
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabs.getTabAt(forumTab).select();
    }
}
