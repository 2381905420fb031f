/*
 * Robolectric tests of how the database lists, filters and changes feed items. Each test first
 * calls syncedApp, then checks titles or counts. The cases cover paging by limit and offset, sort
 * order, hiding read items, search, feed groups, module queries, star/read/position state, delete
 * with undo and module removal. Settings changed inside a test, such as sort order or hide-read,
 * alter what its later queries return.
 */
package com.appyet.context;

import static com.appyet.context.FeedTestSupport.*;
import static org.junit.Assert.*;

import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.feed.model.FeedGroupData;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest {

    @Test
    public void listsGiveTheirPageInTheSortOrder() throws Exception {
        ApplicationContext app = syncedApp();
        // getAllFeedItems takes a limit and an offset: (5, 5) is the second page of five, and (5,
        // 10) returns only 3, so 13 items exist in all.
        assertEquals(Arrays.asList("Rail line extended north", "Market prices steady", "Reading feeds on Android", "Episode 1: Mountains",
                "Bees count flowers"), titles(app.database.getAllFeedItems(5, 5)));
        assertEquals(3, app.database.getAllFeedItems(5, 10).size());
        // Module 1 with limit 2 and offset 1 skips its first item and returns the next two.
        assertEquals(Arrays.asList("City council votes on new park", "Rail line extended north"), titles(app.database.getModuleFeedItems(1, 2, 1)));
        // Sort order 1 reorders both the full list and the per-module list, which now gives the
        // episodes in ascending order.
        app.settings.setArticleSortOrder(1);
        assertEquals("Ice cores tell old weather", app.database.getAllFeedItems(5, 0).get(0).getTitle());
        assertEquals(Arrays.asList("Episode 1: Mountains", "Episode 2: Rivers"), titles(app.database.getModuleFeedItems(6, 2, 1)));
    }

    @Test
    public void hideReadSearchGroupAndQueryLists() throws Exception {
        ApplicationContext app = syncedApp();
        app.database.updateRead(item(app, "Harbour reopens after storm"), true);
        app.settings.setHideRead(true);
        // reload makes the hide-read setting take effect, so the one item marked read drops out
        // and 12 of 13 remain.
        app.settings.reload();
        assertEquals(12, app.database.getAllFeedItems(100, 0).size());
        assertEquals(Arrays.asList("Comet seen from the north", "Market prices steady"), titles(app.database.searchFeedItems("week", 50, 0)));
        FeedGroupData group = new FeedGroupData();
        // The group is built by hand from feed ids 2 and 3 only.
        group.feedIds = Arrays.asList(2L, 3L);
        assertEquals(6, app.database.getFeedGroupItems(group, 50, 0).size());
        // Module 5 is listed through feedCache rather than the database, returning 6 items in the
        // order checked.
        List<FeedItem> query = app.feedCache.getFeedItems(app.database.getModule(5), 50, 0);
        assertEquals(Arrays.asList("Faster builds with caching", "City council votes on new park"), titles(query.subList(0, 2)));
        assertEquals(6, query.size());
        long episode = item(app, "Episode 1: Mountains").getFeedItemId();
        // The clause is combined with the two ids, and only one of them yields a row.
        assertEquals(1, app.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", Arrays.asList(episode, 1L), 50, 0).size());
    }

    @Test
    public void starReadAndPlayedAreStoredAndReloaded() throws Exception {
        ApplicationContext app = syncedApp();
        FeedItem shown = item(app, "Episode 1: Mountains");
        app.database.updateStar(shown.getFeedItemId(), true);
        app.database.updateRead(shown, true);
        app.database.updateEnclosurePosition(shown.getFeedItemId(), 90);
        // A null entry leads the list, and index 0 of the result is the stored episode, so
        // reloading skips nulls.
        FeedItem stored = app.database.reloadFeedItems(Arrays.asList(null, shown)).get(0);
        assertTrue(stored.getIsStar() && stored.getIsRead());
        // After the position update, the stored current position equals the enclosure duration,
        // which is the played state the test checks.
        assertEquals(stored.getEnclosureDuration(), stored.getEnclosureCurrentPosition());
        // The shown copy differs from the stored one until applyChange copies the stored state
        // into it.
        assertFalse(stored.compare(shown, app));
        shown.applyChange(stored);
        assertTrue(stored.compare(shown, app));
    }

    @Test
    public void deleteAndDeleteAllWithUndoOutlastASync() throws Exception {
        ApplicationContext app = syncedApp();
        FeedItem market = item(app, "Market prices steady");
        // true hides the item, leaving 12. The following sync must not bring it back, and false
        // restores it.
        app.database.deleteFeedItem(market, true);
        assertEquals(12, app.database.getAllFeedItems(100, 0).size());
        app.syncManager.syncAll(false);
        awaitSyncs(app);
        assertNull(item(app, "Market prices steady"));
        app.database.deleteFeedItem(market, false);
        assertNotNull(item(app, "Market prices steady"));

        List<FeedItem> news = app.database.getModuleFeedItems(1, 100, 0);
        // deleteFeedItems returns how many items it changed, 4 for module 1 both when deleting and
        // when undoing.
        assertEquals(4, app.database.deleteFeedItems(news, true));
        assertTrue(app.database.getModuleFeedItems(1, 100, 0).isEmpty());
        assertEquals(4, app.database.deleteFeedItems(news, false));
        assertEquals(4, app.database.getModuleFeedItems(1, 100, 0).size());
    }

    @Test
    public void markAllReadForEachModuleType() throws Exception {
        ApplicationContext app = syncedApp();
        app.settings.setHideRead(true);
        // With hide-read on, module 4 marked read leaves 7 items, and module 6 leaves 4.
        app.database.markModuleRead(4);
        assertEquals(7, app.database.getAllFeedItems(100, 0).size());
        app.database.markModuleRead(6);
        assertEquals(4, app.database.getAllFeedItems(100, 0).size());
        // The null entry is passed over, so exactly one item is marked read and 3 remain.
        app.database.markRead(Arrays.asList(null, item(app, "Rail line extended north")));
        assertEquals(3, app.database.getAllFeedItems(100, 0).size());
        // The first metadata feed query covers the remaining 3, leaving nothing unread.
        app.database.markReadByQuery(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertTrue(app.database.getAllFeedItems(100, 0).isEmpty());
        app.settings.setHideRead(false);
        // The item is made unread with hide-read off, then module 1 is marked read, so turning
        // hide-read back on shows an empty list again.
        app.database.updateRead(item(app, "Market prices steady"), false);
        app.database.markModuleRead(1);
        app.settings.setHideRead(true);
        assertTrue(app.database.getAllFeedItems(100, 0).isEmpty());
    }

    @Test
    public void unsubscribeRemovesTheModuleAndItsItems() throws Exception {
        ApplicationContext app = syncedApp();
        app.database.deleteModule(1, false);
        // cleanUp after deleteModule removes the module's feeds and items: 3 feeds and 9 of the 13
        // items remain, and none belong to feed 1.
        app.database.cleanUp();
        for (Module module : app.database.getModules()) {
            assertNotEquals(Long.valueOf(1), module.getModuleId());
        }
        assertEquals(3, app.database.getFeeds().size());
        assertEquals(9, app.database.getAllFeedItems(100, 0).size());
        assertEquals(0, app.database.getQueryFeedItems("SELECT * FROM FeedItem WHERE FeedId = 1", 50, 0).size());
    }
}
