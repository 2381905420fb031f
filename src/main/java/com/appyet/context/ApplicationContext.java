package com.appyet.context;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.util.ErrorLogger;

/**
 * The application: creates what the app holds for its screens and initialises the image loader.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public ThemeManager themeManager;

    // The news reader's parts.
    public FeedDatabase database;
    public Settings settings;
    public SearchSettings searchSettings;
    public FeedCache feedCache;
    public SyncManager syncManager;
    /** Broadcast when a sync or a download is done, so that lists reload. */
    public String downloadAction;
    public MediaManager mediaManager;
    /** Analytics (a stand-in, see stubs/): the list views and the screens shown. */
    public AnalyticsTracker tracker = new AnalyticsTracker();
    public AnalyticsTracker screenTracker = tracker;
    /** One pool of row views for all item lists (view types are unique per row layout). */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** No purchase exists in the app, so ads are always shown. */
    public boolean isAdFree;
    public Long playingFeedItemId;
    public int playState;

    /** How many syncs are running. */
    public int getSyncCount() {
        return syncManager.syncCount.get();
    }

    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    // The forum's parts.
    public ForumManager forumManager;
    public ForumPreferences preferences;
    public ForumSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Fresco's pure-Java paths: the app needs no native image libraries.
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                    .experiment().setNativeCodeDisabled(true)
                    .build();
            Fresco.initialize(this, config, null, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        try {
            metadata = Metadata.load(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        themeManager = new ThemeManager(this);

        // The news reader's start.
        downloadAction = getPackageName() + ".DOWNLOAD_DONE";
        settings = new Settings(this);
        searchSettings = new SearchSettings(this);
        database = new FeedDatabase(this);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager();
        try {
            ExoDownLoadManger.init(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // The forum's start.
        forumManager = new ForumManager(this);
        preferences = new ForumPreferences(this);
        session = new ForumSession();
    }
}
