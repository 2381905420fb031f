/*
 * Downloads the Media module's episode enclosures from the local feed host and from a stalling
 * test server. Some tests drive the tracker directly; others long-press rows of the Media list and
 * tap actions in the sheet that opens. Each test starts from a synced app and the tracker of the
 * single ExoDownLoadManger. await advances the main looper's clock in 20 ms steps between polls,
 * and row lookups scroll the list so the row's view exists.
 */
package com.appyet.exoplayer;

import static com.google.android.exoplayer2.offline.Download.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.*;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.phone.shop.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import app.feed.common.FeedViewTypes.ListType;
import app.feed.stub.FeedHost;
import app.feed.ui.ArticleListFragment;

/** Downloads of the Media module's enclosures: tracker, media manager, and the article list's sheet. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String EP1 = "Episode 1: Mountains", EP2 = "Episode 2: Rivers";
    /**
     * The sheet actions that offered() looks for; its result keeps this order, so the expected
     * lists are written in it.
     */
    static final int[] ACTIONS = {R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete};
    ApplicationContext app;
    ExoDownLoadManger exo;
    DownloadTracker tracker;
    MainActivity activity;

    @Before
    public void synced() throws Exception {
        FeedHost.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.syncManager.syncAll(false);
        await(() -> app.getSyncCount() == 0);
        // The tracker belongs to the single shared manager, which is why a delete through the
        // app's media manager shows up in it.
        tracker = (exo = ExoDownLoadManger.getSingle()).getExoDownloadTracker();
    }

    @Test
    public void downloadCompletesIntoTheCacheAndDeleteEmptiesIt() throws Exception {
        connect();
        FeedItem episode = item(EP2);
        // The download is keyed by the enclosure URL, which is how getDownloads and getDownload
        // find it below.
        tracker.download(null, episode.getFeedItemId().toString(), EP2, episode.getMediaUrl(), "mp4", null);
        await(() -> state(EP2) == STATE_COMPLETED);
        Set<Uri> uris = Set.of(Uri.parse(episode.getMediaUrl()));
        assertEquals(uris, tracker.getDownloads().keySet());
        // A second tracker built over the same manager reports the same download, so a tracker
        // also learns of downloads it did not start.
        assertEquals(uris, new DownloadTracker(app, exo.downloadManager).getDownloads().keySet());
        // Sixteen bytes cached, the size of the episode file the host serves; FeedSyncTest reads
        // the same 16 as its enclosure length.
        assertEquals(16, exo.cache.getCacheSpace());
        assertEquals(app.downloadAction, shadowOf(app).getBroadcastIntents().get(0).getAction());
        app.mediaManager.deleteDownload(episode);
        // Deleting through the media manager removes the download from the tracker and frees its
        // cache space.
        await(() -> tracker.getDownloads().isEmpty() && exo.cache.getCacheSpace() == 0);
    }

    @Test
    public void sheetOffersActionsByStateAndTheRowFollows() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Promises 16 bytes but writes 8 and never closes the exchange, so a download from here
        // stalls at 8 of 16 bytes, which is 50%.
        slow.createContext("/", ex -> { ex.sendResponseHeaders(200, 16); ex.getResponseBody().write(new byte[8]); ex.getResponseBody().flush(); });
        slow.start();
        FeedItem added = item(EP1);
        // A null id makes addFeedItems insert this copy of Episode 1 as a new row, with its own
        // guid and title and an enclosure on the stalling server.
        added.FeedItemId = null;
        added.Guid = added.Title = "Slow";
        // Port 0 above lets the system pick a free port, which is read back here.
        added.EnclosureLink = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        app.database.addFeedItems(List.of(added));
        openMedia();
        // An item without an enclosure is offered none of the four actions.
        assertEquals(List.of(), offered("Show notes"));
        assertEquals(List.of(R.id.menu_media_download), offered("Slow"));
        // Download is tapped before connect(); the download is only expected to reach the
        // downloading state after the network is validated.
        sheet("Slow", R.id.menu_media_download);
        connect();
        await(() -> state("Slow") == STATE_DOWNLOADING && tracker.getDownload(added.EnclosureLink).getPercentDownloaded() == 50f);
        idle(1100);
        assertEquals("Downloading 50%", status("Slow"));
        // While a download is running, the sheet offers pause and delete, not download or resume.
        assertEquals(List.of(R.id.menu_pause, R.id.menu_delete), offered("Slow"));
        sheet("Slow", R.id.menu_pause);
        await(() -> state("Slow") == STATE_STOPPED);
        assertEquals(List.of(R.id.menu_resume, R.id.menu_delete), offered("Slow"));
        sheet("Slow", R.id.menu_resume);
        await(() -> state("Slow") == STATE_DOWNLOADING);
        sheet("Slow", R.id.menu_delete);
        // -1 is what state() gives when there is no download, so delete removed the download
        // instead of only stopping it.
        await(() -> state("Slow") == -1);
        // With podcast downloads turned off in the metadata, no action is offered, even for an
        // item with an enclosure.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(List.of(), offered("Slow"));
        slow.stop(0);
    }

    @Test
    public void sheetDownloadCompletesAndTheDownloadsListShowsOnlyIt() throws Exception {
        connect();
        openMedia();
        sheet(EP2, R.id.menu_media_download);
        // Tapping download shows a snackbar that names the episode.
        assertEquals("Downloading: " + EP2, ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        await(() -> state(EP2) == STATE_COMPLETED);
        // Waits for the list's reload to finish before the row is read.
        await(() -> list().feedLoadTask == null);
        idle(1100);
        assertEquals("Downloaded", status(EP2));
        // A completed download offers only delete.
        assertEquals(List.of(R.id.menu_delete), offered(EP2));
        activity.findViewById(R.id.bottom_bar_downloads).performClick();
        // Waits for the Downloads list to load; the nonNull filter below skips null entries in the
        // adapter's list, and the only item left must be Episode 2.
        await(() -> list().displayType == ListType.Download && list().feedLoadTask == null && list().feedAdapter.getItemCount() > 1);
        assertEquals(List.of(item(EP2).getFeedItemId()), list().feedAdapter.getItems().stream().filter(Objects::nonNull).map(FeedItem::getFeedItemId).toList());
    }

    /**
     * Marks the active network as validated in the shadow, then calls each registered network
     * callback by hand so code that listens for connectivity sees the change.
     */
    void connect() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(net, caps);
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onCapabilitiesChanged(net, caps);
    }

    void openMedia() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Media", 6, "podcast", true, false);
        // The list must be in Media mode, done loading and showing more than one row.
        await(() -> app.getSyncCount() == 0 && list().displayType == ListType.Media && list().feedLoadTask == null && list().feedAdapter.getItemCount() > 1);
    }

    ArticleListFragment list() { return (ArticleListFragment) activity.currentFragment; }

    FeedItem item(String title) {
        for (FeedItem item : app.database.getAllFeedItems(100, 0)) if (item.getTitle().equals(title)) return item;
        return null;
    }

    int state(String title) {
        Download download = tracker.getDownload(item(title).getMediaUrl());
        return download == null ? -1 : download.state;
    }

    /**
     * Finds the first adapter position whose item has this title, skipping null entries, and
     * scrolls there so a view holder is bound; a title that is not in the list runs past the end
     * and throws.
     */
    View row(String title) {
        List<FeedItem> items = list().feedAdapter.getItems();
        int i = 0;
        while (items.get(i) == null || !items.get(i).getTitle().equals(title)) i++;
        list().recyclerView.scrollToPosition(i);
        // Gives the main looper 50 ms so the scroll is laid out before the holder is looked up.
        idle(50);
        return list().recyclerView.findViewHolderForAdapterPosition(i).itemView;
    }

    String status(String title) {
        return ((TextView) row(title).findViewById(R.id.feeditem_status)).getText().toString();
    }

    /**
     * Opens the sheet with a long press, records which of ACTIONS it holds, and dismisses it so
     * the next long press opens a fresh one.
     */
    List<Integer> offered(String title) {
        row(title).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<Integer> ids = new ArrayList<>();
        for (int id : ACTIONS) if (sheet.findViewById(id) != null) ids.add(id);
        sheet.dismiss();
        return ids;
    }

    void sheet(String title, int action) {
        row(title).performLongClick();
        // The latest dialog is the sheet that this long press just opened.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        idle(50);
    }

    /**
     * Moves the paused main looper's clock forward and runs whatever falls due in that time.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Works like FeedTestSupport.await, but advances the looper's clock by 20 ms on each poll
     * instead of only running the tasks that are already due.
     */
    static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
            Thread.sleep(20);
        }
    }
}
