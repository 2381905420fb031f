package com.appyet.context;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/**
 * Acts on a feed item's enclosure download (pause, resume, delete) and keeps whether the
 * screen's bottom bar is shown.
 */
public class MediaManager {
    /** The stop reason of a download paused by the user. */
    public static final int STOP_REASON_PAUSED = 1;

    public boolean isBottomBarShown = true;

    public void pauseDownload(FeedItem feedItem) {
        Download download = getDownload(feedItem);
        if (download != null) {
            getDownloadManager().setStopReason(download.request.id, STOP_REASON_PAUSED);
        }
    }

    /** Restarts a stopped or failed download; the cache keeps what was already fetched. */
    public void resumeDownload(FeedItem feedItem) {
        Download download = getDownload(feedItem);
        if (download != null) {
            getDownloadManager().addDownload(download.request);
        }
    }

    /** Removes the download and its cached file. */
    public void deleteDownload(FeedItem feedItem) {
        Download download = getDownload(feedItem);
        if (download != null) {
            getDownloadManager().removeDownload(download.request.id);
        }
    }

    public void onBottomBarHidden() {
        isBottomBarShown = false;
    }

    public void onBottomBarShown() {
        isBottomBarShown = true;
    }

    private Download getDownload(FeedItem feedItem) {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
    }

    private DownloadManager getDownloadManager() {
        return ExoDownLoadManger.getSingle().downloadManager;
    }
}
