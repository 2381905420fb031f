/*
 * Shared setup for the feed tests: start the local feed host, run one full sync on the Robolectric
 * application, and poll until its sync count drops to zero, running the main looper between polls.
 */
package com.appyet.context;

import static org.junit.Assert.assertTrue;

import com.appyet.data.FeedItem;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.feed.stub.FeedHost;

/** The app with the feed host running, synced once, and waiting on its background work. */
final class FeedTestSupport {
    static ApplicationContext syncedApp() throws Exception {
        FeedHost.start();
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.syncManager.syncAll(true);
        awaitSyncs(app);
        return app;
    }

    static void awaitSyncs(ApplicationContext app) throws InterruptedException {
        // A sync count of zero means no sync started by the app is still running.
        await(() -> app.getSyncCount() == 0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 20 seconds, then fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, so that any work the syncs post there can
            // finish; the sleep gives background threads time between polls.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    static FeedItem item(ApplicationContext app, String title) {
        // Searches only the first 100 stored items and gives null when no title matches exactly.
        for (FeedItem item : app.database.getAllFeedItems(100, 0)) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }
}
