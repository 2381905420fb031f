package com.appyet.context;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.BackgroundTask;
import app.core.util.ErrorLogger;
import app.feed.net.parser.AtomFetcher;
import app.feed.net.parser.FeedFetchResult;
import app.feed.net.parser.FeedFetcher;
import app.feed.net.parser.RdfFetcher;
import app.feed.net.parser.RssFetcher;

/**
 * Fetches the stored feeds in the background and stores their new items, counting the syncs that run
 * and broadcasting appContext.downloadAction when one is done.
 */
public class SyncManager {
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

    public final ApplicationContext appContext;
    public final AtomicInteger syncCount = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs every feed; with notify, broadcasts appContext.downloadAction when done. */
    public void syncAll(boolean notify) {
        new SyncTask(null, notify).execute();
    }

    /** Syncs the feeds of one module; with notify, broadcasts appContext.downloadAction when done. */
    public void syncModule(long moduleId, boolean notify) {
        new SyncTask(moduleId, notify).execute();
    }

    /** Ties the item to its feed and fills what the feed left out: link, guid, the feed's image. */
    public void prepareFeedItem(Feed feed, FeedItem feedItem) {
        feedItem.setFeed(feed);
        if (TextUtils.isEmpty(feedItem.getLink())) {
            feedItem.setLink(feed.getLink());
        }
        if (TextUtils.isEmpty(feedItem.getGuid())) {
            feedItem.setGuid(feedItem.getLink() + "#" + feedItem.getTitle());
        }
        if (feed.getImageLink() != null) {
            feedItem.Images = feed.getImageLink();
        }
    }

    /**
     * Fills each item's plain-text summary and images from its content; with save, stores the items
     * not stored yet. Returns how many were stored.
     */
    public int prepareFeedItems(List<FeedItem> feedItems, boolean save) {
        for (FeedItem item : feedItems) {
            if (item == null || item.getDescription() == null) {
                continue;
            }
            List<String> images = new ArrayList<>();
            Matcher m = IMAGE.matcher(item.getDescription());
            while (m.find() && images.size() < 3) {
                images.add(m.group(1));
            }
            if (images.isEmpty() && item.getEnclosureType() != null && item.getEnclosureType().startsWith("image/")) {
                images.add(item.getEnclosureLink());
            }
            if (!images.isEmpty()) {
                item.Images = TextUtils.join(" ", images);
            }
            String text = Html.fromHtml(item.getDescription()).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
            item.setSummary(text.length() > 300 ? text.substring(0, 300) : text);
        }
        return save ? appContext.database.addFeedItems(feedItems) : 0;
    }

    /** Fetches one feed with the fetcher of its type and stores its new items; returns how many. */
    private int syncFeed(Feed feed) {
        FeedFetcher fetcher = feed.getFeedType() == Feed.FeedTypeEnum.ATOM ? new AtomFetcher(appContext)
                : feed.getFeedType() == Feed.FeedTypeEnum.RDF ? new RdfFetcher(appContext) : new RssFetcher(appContext);
        FeedFetchResult result = fetcher.fetch(feed);
        if (result.getStatus() != FeedFetchResult.Status.Success) {
            return 0;
        }
        appContext.database.updateETag(feed);
        List<FeedItem> items = result.getFeed().getFeedItems();
        for (FeedItem item : items) {
            prepareFeedItem(feed, item);
        }
        return prepareFeedItems(items, true);
    }

    private class SyncTask extends BackgroundTask<Void, Void, Void> {
        private final Long moduleId;
        private final boolean notify;

        SyncTask(Long moduleId, boolean notify) {
            this.moduleId = moduleId;
            this.notify = notify;
        }

        @Override
        public void onPreExecute() {
            syncCount.incrementAndGet();
        }

        @Override
        public Void doInBackground(Void... params) {
            for (Feed feed : appContext.database.getFeeds()) {
                if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                    try {
                        syncFeed(feed);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            syncCount.decrementAndGet();
            if (notify) {
                appContext.sendBroadcast(new Intent(appContext.downloadAction).setPackage(appContext.getPackageName()));
            }
        }
    }
}
