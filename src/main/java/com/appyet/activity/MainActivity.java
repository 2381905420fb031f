/*
 * Runs the app's single screen: a content frame that shows one fragment at a time, a bottom bar
 * with home, downloads and forum buttons plus an ad banner, a bottom sheet that shows a chosen
 * item, and a tab strip that tab hosts fill. Modules, intents and bar buttons all end in
 * showContent, which replaces the content fragment and may put it on the back stack. Back first
 * closes an open sheet, then lets the forum callback act. Unread counts come from a database query
 * run off the main thread after download broadcasts and reads. A forum module is shown as a
 * two-tab TabbedFragment built from arguments.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.view.BottomSheetBehaviorEx;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.phone.shop.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.callback.ForumFragmentCallback;
import app.core.util.BackgroundTask;
import app.feed.base.ContentCallbacks;
import app.feed.common.FeedViewTypes.ListType;
import app.feed.data.ThemeUtils;
import app.feed.ui.ArticleListFragment;
import app.feed.ui.HomeFragment;
import app.feed.ui.TabbedFragment;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseRootFragment;

/**
 * The launcher activity: a toolbar over the content frame the fragments are shown in, with the
 * home tabs and the bottom sheet that shows an opened item.
 */
public class MainActivity extends AppCompatActivity implements ArticleListFragment.ArticleListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before startNewsReader, which looks up its coordinator, sheet and
        // bar views.
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        startNewsReader(savedInstanceState);
    }

    /** Shows a module: the module types of the news reader and the forum. */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // The news reader's module types.
        if (type.equals("Feed") || type.equals("FeedQuery") || type.equals("FeedGroup") || type.equals("Media")) {
            showContent(newArticleList(type, moduleId, null), addToBackStack, animate);
            return;
        }

        // The forum's module type.
        if ("Forum".equals(type)) showForum(moduleId, addToBackStack);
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
        if (sheetBehavior != null && sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN && currentFragment instanceof ContentCallbacks) {
            ((ContentCallbacks) currentFragment).onContentClosed();
            return;
        }
        if (callback != null && callback.onBackPressed()) return;
        super.onBackPressed();
    }

    // The news reader's block.
    public Fragment currentFragment;
    public BottomSheetBehaviorEx sheetBehavior;
    public View bottomBar;
    public boolean bottomBarVisible = true;
    public AdBannerView adView;

    /** The news reader's start: theme, bottom bar with the ad banner, item sheet, first screen. */
    public void startNewsReader(Bundle savedInstanceState) {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        ThemeUtils.apply(this);
        ViewGroup coordinator = findViewById(R.id.main_coordinator_layout);
        bottomBar = getLayoutInflater().inflate(R.layout.main_bottom_bar, coordinator, false);
        coordinator.addView(bottomBar);
        adView = new AdBannerView(this);
        adView.setVisibility(app.isAdFree ? View.GONE : View.VISIBLE);
        ((ViewGroup) bottomBar).addView(adView, 0);
        bottomBar.findViewById(R.id.bottom_bar_home).setOnClickListener(v -> openHome());
        bottomBar.findViewById(R.id.bottom_bar_downloads).setOnClickListener(v -> showContent(newArticleList("Download", 0, null), true, true));
        bottomBar.findViewById(R.id.bottom_bar_forum).setOnClickListener(v -> {
            // Opens the first Forum module in the metadata; with none, the button does nothing.
            for (MetadataModule module : app.metadata.MetadataModules) {
                if ("Forum".equals(module.Type)) {
                    openModule(module.Type, module.Id, module.Guid, true, true);
                    return;
                }
            }
        });
        ViewGroup sheet = findViewById(R.id.bottom_sheet_frame);
        getLayoutInflater().inflate(R.layout.main_content_sheet, sheet);
        sheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from((View) sheet);
        // The sheet starts hidden; onArticleSelected expands it and closeContent hides it again.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // The unread count follows the syncs and downloads while the activity is in front.
        final BroadcastReceiver countReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshUnreadCounts();
            }
        };
        // Registering on resume and unregistering on pause matches each registration with one
        // removal, so the count only updates while the activity is in front.
        getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                registerReceiver(countReceiver, new IntentFilter(app.downloadAction));
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                unregisterReceiver(countReceiver);
            }
        });
        // Only on first creation: after recreation, the fragment manager restores the content, so
        // neither a sync nor a new screen is started.
        if (savedInstanceState == null) {
            app.syncManager.syncAll(true);
            if (!handleIntent(getIntent())) {
                openHome();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The result is ignored here: an intent that matches nothing leaves the current screen as
        // it is.
        handleIntent(intent);
    }

    /** A feed link to preview (ACTION_VIEW on http or https) or a search query: opens its list. */
    public boolean handleIntent(Intent intent) {
        String link = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && link != null && link.matches("(?i)https?://.+")) {
            showContent(newArticleList("Preview", 0, link), false, false);
            return true;
        }
        String query = intent.getStringExtra(SearchManager.QUERY);
        // A blank or whitespace-only query is neither handled nor saved.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && query != null && !query.trim().isEmpty()) {
            new SearchRecentSuggestions(this, getPackageName() + ".suggestion.provider", 1).saveRecentQuery(query, null);
            showContent(newArticleList("Search", 0, query), true, true);
            return true;
        }
        return false;
    }

    public void openHome() {
        // Popping the whole stack first leaves Home as the only screen, so Back from it leaves the
        // activity.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showContent(new HomeFragment(), false, false);
    }

    /** An item list; extra is the search term of a Search list or the link of a Preview list. */
    public ArticleListFragment newArticleList(String type, long moduleId, String extra) {
        Bundle args = new Bundle();
        args.putString("DisplayType", type);
        args.putLong("ModuleId", moduleId);
        // The one extra is stored under all three keys; for types that need none, it is null.
        args.putString("SearchTerm", extra);
        args.putString("PreviewLink", extra);
        args.putString("PreviewTitle", extra);
        ArticleListFragment fragment = new ArticleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void showContent(Fragment fragment, boolean addToBackStack, boolean animate) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animate) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        // The fixed tag lets the shown content be found by tag whatever its class; replace removes
        // the fragment shown before.
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /** Shows the chosen item in the bottom sheet and marks it read. */
    @Override
    public void onArticleSelected(List<FeedItem> feedItems, Module module, ListType displayType, String searchTerm, int pageIndex, boolean reachedEnd, int position, Long moduleId) {
        // An out-of-range position, or a null entry such as a header or ad slot, opens nothing.
        final FeedItem item = position >= 0 && position < feedItems.size() ? feedItems.get(position) : null;
        if (item == null) {
            return;
        }
        ((TextView) findViewById(R.id.content_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.content_link)).setText(item.getLink());
        ((TextView) findViewById(R.id.content_body)).setText(item.getDescription() == null ? "" : Html.fromHtml(item.getDescription()));
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Marking read runs only for unread items with a database id outside Preview lists. The
        // flag is set in memory at once, then written in the background, and the count is
        // refreshed after the write.
        if (!item.getIsRead() && item.getFeedItemId() != null && displayType != ListType.Preview) {
            item.setIsRead(true);
            new BackgroundTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    ((ApplicationContext) getApplicationContext()).database.updateRead(item, true);
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    refreshUnreadCounts();
                }
            }.execute();
        }
    }

    public void closeContent() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void resetToolbar() {
        getSupportActionBar().setTitle(R.string.app_name);
        ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(true);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /** Shows the number of unread items under the title. */
    public void refreshUnreadCounts() {
        final ApplicationContext app = (ApplicationContext) getApplicationContext();
        new BackgroundTask<Void, Void, Long>() {
            @Override
            public Long doInBackground(Void... params) {
                // Counts rows with IsRead and IsDeleted both 0, passed as bound arguments.
                return DatabaseUtils.longForQuery(app.database.getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem WHERE IsRead = ? AND IsDeleted = ?", new String[]{"0", "0"});
            }

            @Override
            public void onPostExecute(Long count) {
                // Skipped when the activity is finishing by the time the count arrives.
                if (count != null && !isFinishing()) {
                    getSupportActionBar().setSubtitle(getString(R.string.unread_count, count));
                }
            }
        }.execute();
    }

    /** Loads the next banner of the ad stand-in. */
    public void refreshAdView() {
        // Ad-free installs keep the banner hidden from startNewsReader and load nothing.
        if (!((ApplicationContext) getApplicationContext()).isAdFree) {
            adView.loadAd();
        }
    }

    public ImagePipeline getImageLoader() {
        return Fresco.getImagePipeline();
    }

    public boolean isBottomBarVisible() {
        return bottomBarVisible;
    }

    public boolean isBottomNavigationHidden() {
        return !bottomBarVisible;
    }

    public void hideBottomBar(Runnable onDone) {
        moveBottomBar(false, onDone, true);
    }

    public void showBottomBar(Runnable onDone) {
        moveBottomBar(true, onDone, true);
    }

    public void showBottomNavigation(Runnable onDone, boolean animate) {
        moveBottomBar(true, onDone, animate);
    }

    private void moveBottomBar(boolean show, Runnable onDone, boolean animate) {
        // The flag changes at once, before any animation ends, so isBottomBarVisible reports the
        // target state.
        bottomBarVisible = show;
        // Hiding shifts the bar down by its own height; before layout, the height is 0 and the bar
        // does not move.
        float y = show ? 0 : bottomBar.getHeight();
        if (animate) {
            // An empty end action is used when no callback is given.
            bottomBar.animate().translationY(y).withEndAction(onDone != null ? onDone : () -> { });
        } else {
            bottomBar.setTranslationY(y);
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    // The forum's members.
    public ForumFragmentCallback callback;

    public void setCallback(ForumFragmentCallback callback) {
        this.callback = callback;
    }

    /** Opens a module of the metadata again, e.g. after signing in to or out of a forum. */
    public void reloadModule(boolean addToBackStack, boolean animate, long moduleId) {
        for (MetadataModule module : ((ApplicationContext) getApplication()).metadata.MetadataModules) {
            // Each metadata module with this id is opened; an unknown id opens nothing.
            if (module.Id == moduleId) openModule(module.Type, module.Id, module.Guid, addToBackStack, animate);
        }
    }

    /**
     * A forum module as two tabs, browse and account. A reload keeps the chosen tab and takes the
     * shown forum's place on the back stack instead of stacking a second copy.
     */
    public void showForum(long moduleId, boolean addToBackStack) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Any TabbedFragment other than HomeFragment counts as a forum already shown.
        boolean reload = current instanceof TabbedFragment && !(current instanceof HomeFragment);
        // The pop is queued before the new replace and runs first, so the new forum takes the old
        // one's place on the back stack; with an empty stack, nothing is popped.
        if (reload && getSupportFragmentManager().getBackStackEntryCount() > 0) getSupportFragmentManager().popBackStack();
        Bundle browse = new Bundle();
        browse.putLong("ModuleId", moduleId);
        Bundle account = new Bundle();
        // The two tabs read the module id under different keys: ModuleId for browse, ARG_MODULE_ID
        // for account.
        account.putLong("ARG_MODULE_ID", moduleId);
        Bundle args = new Bundle();
        args.putStringArrayList("TabTitles", new ArrayList<>(Arrays.asList(getString(R.string.browse), getString(R.string.account))));
        args.putStringArrayList("TabClasses", new ArrayList<>(Arrays.asList(ForumBrowseRootFragment.class.getName(), ForumAccountFragment.class.getName())));
        args.putParcelableArrayList("TabArgs", new ArrayList<>(Arrays.asList(browse, account)));
        // Fresh frame ids are made each time; all keys match those TabbedFragment.onCreate reads
        // from its arguments.
        args.putIntegerArrayList("FrameIds", new ArrayList<>(Arrays.asList(View.generateViewId(), View.generateViewId())));
        // A reload keeps the tab the old forum had chosen, e.g. index 1, the account tab, stays
        // chosen.
        args.putInt("SelectedTab", reload ? ((TabbedFragment) current).selectedTab : 0);
        TabbedFragment forum = new TabbedFragment();
        forum.setArguments(args);
        // Shown without a transition in every case; openModule's animate flag does not reach here.
        showContent(forum, addToBackStack, false);
    }
}
