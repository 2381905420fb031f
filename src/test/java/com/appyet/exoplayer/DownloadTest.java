package com.appyet.exoplayer;

import static com.appyet.exoplayer.DownloadTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static DownloadTracker download(ApplicationContext app, FeedItem item) {
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        tracker.download(null, item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(app));
        return tracker;
    }

    static int state(DownloadTracker tracker, FeedItem item) {
        Download download = tracker.getDownload(item.getMediaUrl());
        return download == null ? -1 : download.state;
    }

    @Test
    public void downloadCompletesIntoTheCacheAndBroadcasts() throws Exception {
        ApplicationContext app = syncedApp();
        connect(app);
        FeedItem episode = item(app, "Episode 2: Rivers");
        DownloadTracker tracker = download(app, episode);
        await(() -> state(tracker, episode) == Download.STATE_COMPLETED);

        Download download = tracker.getDownload(episode.getMediaUrl());
        assertEquals(episode.getFeedItemId().toString(), download.request.id);
        assertEquals(100f, download.getPercentDownloaded(), 0f);
        assertEquals(16, download.getBytesDownloaded());
        assertEquals(Collections.singleton(Uri.parse(episode.getMediaUrl())), tracker.getDownloads().keySet());
        assertEquals(16, ExoDownLoadManger.getSingle().cache.getCacheSpace());
        assertEquals(app.downloadAction, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void pauseResumeAndDeleteActOnTheItemsDownload() throws Exception {
        ApplicationContext app = syncedApp();
        FeedItem episode = item(app, "Episode 1: Mountains");
        DownloadTracker tracker = download(app, episode);
        await(() -> state(tracker, episode) == Download.STATE_QUEUED);

        app.mediaManager.pauseDownload(episode);
        await(() -> state(tracker, episode) == Download.STATE_STOPPED);
        connect(app);
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(Download.STATE_STOPPED, state(tracker, episode));
        assertEquals(0, ExoDownLoadManger.getSingle().cache.getCacheSpace());

        app.mediaManager.resumeDownload(episode);
        await(() -> state(tracker, episode) == Download.STATE_COMPLETED);
        assertEquals(16, ExoDownLoadManger.getSingle().cache.getCacheSpace());

        app.mediaManager.deleteDownload(episode);
        await(() -> tracker.getDownload(episode.getMediaUrl()) == null);
        assertTrue(tracker.getDownloads().isEmpty());
        assertEquals(0, ExoDownLoadManger.getSingle().cache.getCacheSpace());
    }

    @Test
    public void downloadsListHoldsExactlyTheDownloadedItemsAlsoAfterARestart() throws Exception {
        ApplicationContext app = syncedApp();
        connect(app);
        FeedItem episode = item(app, "Episode 2: Rivers");
        DownloadTracker tracker = download(app, episode);
        await(() -> state(tracker, episode) == Download.STATE_COMPLETED);

        List<String> titles = new ArrayList<>();
        DownloadTracker restarted = new DownloadTracker(app, ExoDownLoadManger.getSingle().downloadManager);
        for (FeedItem item : app.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", requestIds(restarted), 50000, 0)) {
            titles.add(item.getTitle());
        }
        assertEquals(Collections.singletonList("Episode 2: Rivers"), titles);

        app.mediaManager.deleteDownload(episode);
        await(() -> tracker.getDownloads().isEmpty());
        assertTrue(app.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", requestIds(tracker), 50000, 0).isEmpty());
    }

    /** As the article list's getDownloadedRequestIds reads them. */
    static List<Long> requestIds(DownloadTracker tracker) {
        List<Long> ids = new ArrayList<>();
        for (Download download : tracker.getDownloads().values()) {
            ids.add(Long.valueOf(download.request.id));
        }
        return ids;
    }
}
