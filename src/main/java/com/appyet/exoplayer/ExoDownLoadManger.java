package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's one download manager: ExoPlayer's DownloadManager over its own database and a cache
 * in the app's files, driven directly (no DownloadService), and its tracker.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    public final SimpleCache cache;
    public final DownloadManager downloadManager;
    public final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        downloadTracker = new DownloadTracker(context, downloadManager);
        downloadManager.resumeDownloads();
    }

    /** Called once at the app's start. */
    public static void init(Context context) {
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
