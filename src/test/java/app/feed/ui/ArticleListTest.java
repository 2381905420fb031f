/*
 * Drives MainActivity under Robolectric against the FeedHost stub server and checks each job of
 * the article list from the user's side. The job is done through tabs, menus, long-press sheets,
 * dialogs, touches and rotation, and the outcome is read from the adapter, the views or the
 * database. Every test starts the activity through start(), which waits for syncing to end. Steps
 * then go through settle() or waitFor(), because loading runs off the main thread and the main
 * looper is idled only inside those loops.
 */
package app.feed.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.phone.shop.app.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.feed.common.FeedViewTypes.ListType;
import app.feed.stub.FeedHost;

/** The article list's jobs, each from the app's start on the stub feeds (tabs: All, then the news modules). */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {
    /**
     * Tab indexes on the home TabLayout; the tests use only these.
     */
    static final int ALL = 0, WORLD = 1, TECH = 2, GROUP = 4, QUERY = 5, PODCAST = 6;
    ApplicationContext app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void host() throws Exception {
        FeedHost.start();
    }

    @Before
    public void app() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The app's first sync runs off the main thread, and the item counts in the tests hold
        // only once it has ended.
        waitFor(() -> app.getSyncCount() == 0);
        settle();
    }

    void start() {
        start(new Intent(app, MainActivity.class));
    }

    /**
     * Polls for up to 20 seconds. Each round runs 50 ms of main-looper time and then sleeps 20 ms
     * of real time so background threads can move on. The test fails with "timed out" when the
     * deadline passes.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
        }
    }

    ArticleListFragment list() {
        return (ArticleListFragment) activity.currentFragment;
    }

    /**
     * Waits until the list fragment and its adapter exist, no load task or refresh is pending, and
     * a visible non-empty list has laid out rows. The last part lets row() find a view holder,
     * since it would get null before layout.
     */
    void settle() {
        waitFor(() -> list() != null && list().feedAdapter != null && list().feedLoadTask == null && list().refreshCounter == 0
                && (list().recyclerView.getVisibility() != View.VISIBLE || list().feedAdapter.getItemCount() == 0 || list().recyclerView.getChildCount() > 0));
    }

    List<FeedItem> items() {
        List<FeedItem> items = new ArrayList<>(list().feedAdapter.getItems());
        // Null entries are dropped from the adapter's list so that sizes and indexes count only
        // FeedItems.
        items.removeAll(Collections.singleton(null));
        return items;
    }

    List<Long> feedIds() {
        List<Long> ids = new ArrayList<>();
        // Each feed id appears once, sorted, so one list can be compared with List.of.
        for (FeedItem item : items()) if (!ids.contains(item.getFeed().getFeedId())) ids.add(item.getFeed().getFeedId());
        Collections.sort(ids);
        return ids;
    }

    void tab(int index) {
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(index).select();
        // Waits until the activity's current fragment is the one the home fragment selected, so
        // list() no longer returns the previous tab's fragment.
        waitFor(() -> list() != null && list() == home.getSelectedFragment());
        settle();
    }

    View row(FeedItem item) {
        RecyclerView.ViewHolder holder = list().recyclerView.findViewHolderForAdapterPosition(list().feedAdapter.getItems().indexOf(item));
        return holder.itemView;
    }

    FeedItem stored(FeedItem item) {
        // Reloads the item from the database so that assertions check the stored flags, not the
        // in-memory object the UI changed.
        return app.database.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Idling lets the work that the menu click posted run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void sheet(FeedItem item, int action) {
        row(item).performLongClick();
        // A long click opens a dialog, and the action is a view inside that latest dialog.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        settle();
    }

    void confirm() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
    }

    void undo() {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    static void drag(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Builds a DOWN, two MOVEs and an UP at x 100, 10 ms apart. For from 300 and to 100, the
        // Ys are 300, 200, 100 and 100, so the finger ends 200 px higher.
        float[] ys = {from, (from + to) / 2, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 100, ys[i], 0));
    }

    @Test
    public void eachTabListsItsModulesItems() {
        start();
        // The All tab lists the 13 stub items of every feed.
        assertEquals(13, items().size());
        tab(WORLD);
        assertEquals(List.of(1L), feedIds());
        tab(GROUP);
        assertEquals(List.of(2L, 3L), feedIds());
        tab(QUERY);
        assertEquals(List.of(1L, 2L), feedIds());
        tab(PODCAST);
        assertEquals(List.of(4L), feedIds());
        // The podcast module switches the list to the Media display type.
        assertEquals(ListType.Media, list().displayType);
    }

    @Test
    public void searchListsMatchesAndKeepsTheQuery() {
        start();
        list().searchMenuItem.expandActionView();
        list().searchView.setQuery("north", true);
        waitFor(() -> list().displayType == ListType.Search);
        settle();
        assertEquals(2, items().size());
        for (FeedItem item : items()) assertTrue(item.getTitle().contains("north"));
        Uri suggestions = Uri.parse("content://com.phone.shop.app.suggestion.provider/suggestions");
        // The suggestion provider is written to asynchronously, so the test polls until it holds
        // exactly the one query.
        waitFor(() -> {
            try (Cursor cursor = app.getContentResolver().query(suggestions, null, null, null, null)) {
                return cursor.getCount() == 1;
            }
        });
    }

    @Test
    public void aRecreatedSearchListKeepsItsTitleAndBackClosesTheItem() {
        start();
        list().searchView.setQuery("north", true);
        waitFor(() -> list().displayType == ListType.Search);
        settle();
        // Recreation must bring back the search title, and the list must stay in Search after Back
        // closes the opened item's sheet.
        activity = controller.recreate().get();
        settle();
        assertEquals("north", String.valueOf(activity.getSupportActionBar().getTitle()));
        row(items().get(0)).performClick();
        waitFor(() -> activity.sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        activity.onBackPressed();
        waitFor(() -> activity.sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN);
        assertEquals(ListType.Search, list().displayType);
    }

    @Test
    public void previewOfAnRdfLinkFallsThroughRssAndAtom() {
        // A VIEW intent with a feed link on the local stub host starts the activity in Preview.
        // The RDF document is expected to give three items.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/rdf.xml")));
        assertEquals(ListType.Preview, list().displayType);
        assertEquals(3, items().size());
        assertEquals("Comet seen from the north", items().get(0).getTitle());
    }

    @Test
    public void harmlessMistakes() {
        start();
        // A query of only spaces leaves the list in All.
        list().searchView.setQuery("   ", true);
        settle();
        assertEquals(ListType.All, list().displayType);
        activity.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/nofeed.xml")));
        waitFor(() -> list().displayType == ListType.Preview);
        settle();
        // A link with no feed still opens Preview, with one adapter entry and the empty view
        // shown.
        assertEquals(1, list().feedAdapter.getItemCount());
        assertTrue(list().emptyView.isShown());
    }

    @Test
    public void aPausedListRunsNoDownloadStateUpdates() {
        start();
        // Runs 1.5 s of looper time before pausing, so the download-state updater has had time to
        // be posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        controller.pause();
        // After pause, neither the fragment's handler nor the view's handler may still hold the
        // updater.
        assertFalse(list().uiHandler.hasCallbacks(list().downloadStateUpdater));
        assertFalse(list().getView().getHandler().hasCallbacks(list().downloadStateUpdater));
    }

    @Test
    public void aWhiteActionBarGetsAGreySearchIcon() {
        // The theme is changed before start() so that the toolbar is built with a white
        // background.
        app.themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The tint is read by reflection from the icon's constant state, through its mTint field.
        ColorStateList tint = ReflectionHelpers.getField(toolbar.getMenu().findItem(R.id.menu_search).getIcon().getConstantState(), "mTint");
        assertEquals(app.getColor(R.color.grey600), tint.getDefaultColor());
    }

    void addOldItems(int count) {
        List<FeedItem> old = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FeedItem item = new FeedItem();
            item.Feed = app.database.getFeeds().get(0);
            // Each Guid is unique, old0 to old59, and PubDate starts at 1000.
            item.Guid = "old" + i;
            item.Title = "Old " + i;
            item.PubDate = 1000L + i;
            old.add(item);
        }
        app.database.addFeedItems(old);
    }

    void rotate() {
        // Switches the qualifiers to landscape and then delivers the new configuration to the
        // running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        settle();
    }

    @Test
    public void scrollingPastFiftyLoadsTheNextPage() {
        addOldItems(60);
        start();
        // 60 old items plus the 13 stub items make 73. Fewer than that are loaded at first, and
        // scrolling far past the end must bring in the rest.
        assertTrue(items().size() < 73);
        list().recyclerView.scrollBy(0, 1000000);
        waitFor(() -> items().size() == 73);
    }

    @Test
    public void afterARotationPagingSkipsNoItem() {
        addOldItems(56);
        start();
        tab(WORLD);
        rotate();
        list().recyclerView.scrollBy(0, 1000000);
        waitFor(() -> list().reachedEnd);
        // The expected 60 is the 56 items added here plus the 4 that the WORLD tab lists (see
        // hideAndShowRead). Any skipped or repeated item after rotation would change the count.
        assertEquals(60, items().size());
    }

    @Test
    public void pullToRefreshSyncsThisFeedOrAll() {
        start();
        tab(WORLD);
        // Items of feeds 1 and 2 are deleted directly in the database. A refresh on WORLD must
        // bring back only its 4 items, and the refresh on All must bring back all 13.
        app.database.getWritableDatabase().delete("FeedItem", "FeedId IN (1, 2)", null);
        list().onRefresh();
        waitFor(() -> app.getSyncCount() == 0 && items().size() == 4);
        assertTrue(app.database.getModuleFeedItems(2, 50, 0).isEmpty());
        tab(ALL);
        list().onRefresh();
        waitFor(() -> app.getSyncCount() == 0 && items().size() == 13);
    }

    @Test
    public void longPressSheetStarsReadsAndPlays() {
        start();
        tab(WORLD);
        FeedItem item = items().get(0);
        sheet(item, R.id.feeditem_context_menu_toggle_star);
        assertTrue(stored(item).IsStar);
        sheet(item, R.id.feeditem_context_menu_toggle_read);
        assertTrue(stored(item).IsRead);
        tab(PODCAST);
        FeedItem episode = items().get(0);
        sheet(episode, R.id.feeditem_context_menu_toggle_played);
        // Marking an episode played sets its stored position to its full duration.
        assertEquals(episode.getEnclosureDuration(), stored(episode).EnclosureCurrentPosition);
    }

    @Test
    public void rowShowsTheStarAndAPausedDownload() {
        start();
        tab(PODCAST);
        FeedItem episode = items().get(0);
        sheet(episode, R.id.feeditem_context_menu_toggle_star);
        sheet(episode, R.id.menu_media_download);
        TextView status = row(episode).findViewById(R.id.feeditem_status);
        // The status line joins the star and the download state. Pausing through the media manager
        // must change it to Paused at the same percent.
        waitFor(() -> status.getText().toString().equals("Starred · Downloading 0%"));
        app.mediaManager.pauseDownload(episode);
        waitFor(() -> status.getText().toString().equals("Starred · Paused 0%"));
    }

    @Test
    public void longPressSheetDeletesWithUndoAndGoesToChannel() {
        start();
        tab(WORLD);
        FeedItem item = items().get(0);
        sheet(item, R.id.feeditem_context_menu_delete);
        assertTrue(stored(item).IsDeleted);
        assertFalse(items().contains(item));
        undo();
        // Undo restores the deleted item, so WORLD is back to its 4 items and the stored flag is
        // cleared.
        waitFor(() -> items().size() == 4);
        assertFalse(stored(item).IsDeleted);
        tab(GROUP);
        FeedItem grouped = items().get(0);
        sheet(grouped, R.id.feeditem_context_menu_goto_channel);
        // Going to the channel opens the grouped item's own feed module, which adds one back-stack
        // entry.
        waitFor(() -> list().moduleId != null && list().moduleId.equals(grouped.getFeed().getModuleId()));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void contextMenuOfARowActsOnIt() {
        start();
        FeedItem item = items().get(0);
        // showContextMenu goes through showContextMenuForChild, so the menu acts on this row. The
        // first menu entry is expected to star it.
        row(item).showContextMenu();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        assertTrue(stored(item).IsStar);
    }

    @Test
    public void deleteAllAndDeleteAllReadConfirmAndUndo() {
        start();
        menu(R.id.menu_delete_all);
        confirm();
        // After Delete all, only the items of feed 3 remain. Undo brings all 13 back, and then
        // Delete all read removes just the one item marked read.
        assertEquals(List.of(3L), feedIds());
        undo();
        waitFor(() -> items().size() == 13);
        app.database.updateRead(items().get(0), true);
        menu(R.id.menu_deleteallread);
        confirm();
        assertEquals(12, items().size());
    }

    @Test
    public void markAllReadWithAndWithoutConfirmation() {
        start();
        tab(WORLD);
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        for (FeedItem item : items()) assertTrue(stored(item).IsRead);
        // The preference is committed and the settings reloaded, so the next mark-all-read skips
        // the dialog.
        app.settings.prefs.edit().putBoolean("ConfirmMarkAllRead", false).commit();
        app.settings.reload();
        tab(TECH);
        Dialog shown = ShadowDialog.getLatestDialog();
        menu(R.id.menu_mark_all_read);
        settle();
        // An unchanged latest dialog shows that no confirmation was opened.
        assertSame(shown, ShadowDialog.getLatestDialog());
        for (FeedItem item : items()) assertTrue(stored(item).IsRead);
    }

    @Test
    public void markAllReadOnTheAllListMarksTheLoadedItems() {
        addOldItems(60);
        start();
        List<FeedItem> loaded = items();
        // The subtitle counts every unread item, 73, not just the loaded ones.
        assertEquals("73 unread", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        for (FeedItem item : loaded) assertTrue(stored(item).IsRead);
        // Only the loaded items are marked read. If 50 were loaded, the subtitle would then read
        // "23 unread".
        waitFor(() -> String.valueOf(activity.getSupportActionBar().getSubtitle()).equals(73 - loaded.size() + " unread"));
    }

    @Test
    public void hideAndShowRead() {
        start();
        tab(WORLD);
        app.database.updateRead(items().get(0), true);
        menu(R.id.menu_hide_read);
        settle();
        assertEquals(3, items().size());
        menu(R.id.menu_show_read);
        settle();
        assertEquals(4, items().size());
    }

    @Test
    public void sortOldestFirst() {
        start();
        menu(R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        List<FeedItem> items = items();
        for (int i = 1; i < items.size(); i++) assertTrue(items.get(i - 1).PubDate <= items.get(i).PubDate);
    }

    @Test
    public void everyLayoutNameShowsTheRows() {
        start();
        tab(WORLD);
        for (int i = 0; i < SpeedDialogFragment.LAYOUTS.length; i++) {
            menu(R.id.menu_layout);
            // The layout chooser is found under the tag "exoVideoPlayerSpeedFragment". Each choice
            // must set the adapter's layout name and still bind the title of the first row.
            DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
            ((AlertDialog) chooser.getDialog()).getListView().performItemClick(null, i, i);
            settle();
            assertEquals(SpeedDialogFragment.LAYOUTS[i], list().feedAdapter.layoutName);
            TextView title = row(items().get(0)).findViewById(R.id.feeditem_title);
            assertEquals(items().get(0).getTitle(), title.getText().toString());
        }
    }

    @Test
    public void unsubscribeRemovesTheModuleAndItsTab() {
        start();
        activity.openModule("Feed", 1, "world-news", true, true);
        waitFor(() -> list().moduleId != null && list().moduleId == 1);
        settle();
        menu(R.id.menu_unsubscribe);
        confirm();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // After unsubscribing, module 1 is gone from the database and its tab is removed, so tab 1
        // becomes "Tech Blog". No stored item of feed 1 is left.
        waitFor(() -> app.database.getModule(1) == null && "Tech Blog".equals(String.valueOf(tabs.getTabAt(1).getText())));
        assertTrue(app.database.getAllFeedItems(50, 0).stream().noneMatch(i -> i.getFeed().getFeedId() == 1));
    }

    @Test
    public void openingAnItemShowsItAndMarksItRead() {
        start();
        FeedItem item = items().get(0);
        row(item).performClick();
        waitFor(() -> activity.sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(item.getTitle(), ((TextView) activity.findViewById(R.id.content_title)).getText().toString());
        // The item is marked read some time after opening, so the test polls the database.
        waitFor(() -> stored(item).IsRead);
        activity.onBackPressed();
        waitFor(() -> activity.sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN);
        settle();
        TextView title = row(items().get(0)).findViewById(R.id.feeditem_title);
        // After Back, the read row's title is drawn in the theme_light_footer colour.
        assertEquals(activity.getColor(R.color.theme_light_footer), title.getCurrentTextColor());
    }

    @Test
    public void scrollingHidesAndShowsTheBottomBar() {
        start();
        // An upward drag hides the bottom bar in the activity and in the media manager's flag. A
        // downward drag shows it again.
        drag(list().recyclerView, 300, 100);
        assertFalse(activity.isBottomBarVisible());
        assertFalse(app.mediaManager.isBottomBarShown);
        drag(list().recyclerView, 100, 300);
        assertTrue(activity.isBottomBarVisible());
    }

    @Test
    public void rotationKeepsTheList() {
        start();
        ArticleListFragment before = list();
        List<FeedItem> items = items();
        rotate();
        // Rotation must keep the same fragment instance and items, update its orientation field
        // and keep a layout manager on the list.
        assertSame(before, list());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, list().orientation);
        assertEquals(items, items());
        assertNotNull(list().recyclerView.getLayoutManager());
    }
}
