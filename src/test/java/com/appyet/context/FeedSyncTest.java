/*
 * Checks, against the local feed host, that a full sync parses and stores every sample feed's
 * items with their fields, and that later syncs add no duplicates. It also checks that a feed read
 * by the wrong fetcher or at a missing address fails and stores nothing, while the other feeds
 * keep their items.
 */
package com.appyet.context;

import static com.appyet.context.FeedTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.net.parser.AtomFetcher;
import app.feed.net.parser.FeedFetchResult;
import app.feed.net.parser.RssFetcher;

@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {

    @Test
    public void syncStoresEachFeedsItemsOnceAndBroadcasts() throws Exception {
        ApplicationContext app = syncedApp();
        // Thirteen items in all after one full sync; the page size of 100 is big enough to hold
        // every one of them.
        assertEquals(13, app.database.getAllFeedItems(100, 0).size());
        assertEquals(app.downloadAction, shadowOf(app).getBroadcastIntents().get(0).getAction());

        FeedItem harbour = item(app, "Harbour reopens after storm");
        // The author text is kept as the feed gives it, with address and name in one string and no
        // splitting.
        assertEquals("desk@example.org (News Desk)", harbour.getAuthor());
        // The publication date is stored as milliseconds since the epoch.
        assertEquals(Long.valueOf(1717401600000L), harbour.getPubDate());
        assertEquals("http://127.0.0.1:18080/img/harbour.png", harbour.getThumbnail());
        assertEquals("The harbour reopened on Monday.", harbour.getSummary());
        FeedItem park = item(app, "City council votes on new park");
        assertEquals(3, park.getImages().size());
        assertEquals("Ann Reporter", park.getAuthor());
        FeedItem blog = item(app, "Reading feeds on Android");
        assertEquals("http://127.0.0.1:18080/blog/feeds", blog.getLink());
        assertEquals("Cal Writer", blog.getAuthor());
        assertEquals("http://127.0.0.1:18080/science/bees", item(app, "Bees count flowers").getGuid());
        FeedItem episode = item(app, "Episode 2: Rivers");
        assertEquals("http://127.0.0.1:18080/media/episode2.mp3", episode.getMediaUrl());
        assertEquals("audio/mpeg", episode.getEnclosureType());
        assertEquals(Long.valueOf(16), episode.getEnclosureLength());
        assertEquals(Integer.valueOf(120), episode.getEnclosureDuration());
        // An item without an enclosure gets null, not an empty string, as its enclosure link.
        assertNull(item(app, "Show notes").getEnclosureLink());

        // syncModule returns before its work is done: right after the call, one sync is still
        // counted as running.
        app.syncManager.syncModule(1, false);
        assertEquals(1, app.getSyncCount());
        awaitSyncs(app);
        app.syncManager.syncAll(true);
        awaitSyncs(app);
        // Still 13 after syncing module 1 and then all feeds again, so items already stored are
        // not added a second time.
        assertEquals(13, app.database.getAllFeedItems(100, 0).size());
        // Only two broadcasts after three sync calls, so not every sync call sends one.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void aMissingOrWrongKindOfFeedFailsAndStoresNothing() throws Exception {
        ApplicationContext app = syncedApp();
        Feed rss = app.database.getFeeds().get(0);
        // Reading the RSS feed with the Atom fetcher fails instead of yielding items.
        assertEquals(FeedFetchResult.Status.Failed, new AtomFetcher(app).fetch(rss).getStatus());

        // Points feed 1 at a path the host has no file for, so fetching it fails.
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE FeedId = 1", new Object[] {"http://127.0.0.1:18080/missing.xml"});
        // Its stored items are removed first, so an empty module afterwards can only mean that the
        // failed sync added nothing.
        app.database.getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId = 1");
        Feed missing = app.database.getFeeds().get(0);
        assertEquals(FeedFetchResult.Status.Failed, new RssFetcher(app).fetch(missing).getStatus());
        app.syncManager.syncModule(1, true);
        awaitSyncs(app);
        assertTrue(app.database.getModuleFeedItems(1, 100, 0).isEmpty());
        // The other feeds are untouched: 13 items less the 4 deleted from feed 1 leaves 9.
        assertEquals(9, app.database.getAllFeedItems(100, 0).size());
    }
}
