package com.appyet.exoplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.feed.stub.FeedHost;

/** The app synced from the stub feed host, its network made usable for downloads, and waits. */
public final class DownloadTestSupport {
    public static ApplicationContext syncedApp() throws Exception {
        FeedHost.start();
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.syncManager.syncAll(false);
        await(() -> app.getSyncCount() == 0);
        return app;
    }

    /** Android reports the network validated (the download manager's default requirement). */
    public static void connect(ApplicationContext app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    public static FeedItem item(ApplicationContext app, String title) {
        for (FeedItem item : app.database.getAllFeedItems(100, 0)) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
