package com.appyet.context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds the lists last loaded, with their metadata by feed id, and the items of FeedQuery modules.
 */
public class FeedCache {
    public final ApplicationContext appContext;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds = new Hashtable<>();

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** A page of the items that the FeedQuery module's SQL in the metadata selects. */
    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return appContext.database.getQueryFeedItems(feedSql.Query, limit, offset);
                }
            }
        }
        return new ArrayList<>();
    }
}
