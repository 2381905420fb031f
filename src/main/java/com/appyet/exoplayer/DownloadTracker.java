package com.appyet.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * The downloads of the app's DownloadManager by media URI, loaded from its index at start and
 * kept current by its listener (on the main looper), which broadcasts the app's downloadAction
 * when a download completes.
 */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(Context context, DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
                if (download.state == Download.STATE_COMPLETED) {
                    context.sendBroadcast(new Intent(((ApplicationContext) context).downloadAction).setPackage(context.getPackageName()));
                }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Queues the download of a media URL under the request id {@code id} (the feed item id).
     * Enclosures are single progressive files: no track choice is needed, so the title, fragment
     * manager, extension and renderers factory go unused.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url)).build();
        downloadManager.addDownload(request);
    }

    public Download getDownload(String url) {
        return downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }
}
