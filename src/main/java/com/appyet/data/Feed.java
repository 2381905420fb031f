package com.appyet.data;

import java.util.List;

/**
 * A feed of a module (a row of the Feed table), or a previewed one; after a fetch it holds the items read.
 */
public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    public Long FeedId;
    public Long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String ImageLink;
    public FeedTypeEnum FeedType;
    /** The HTTP entity tag of the last fetch: the next fetch asks for changes only. */
    public String ETag;
    public List<FeedItem> FeedItems;

    public Long getFeedId() { return FeedId; }
    public void setFeedId(Long feedId) { FeedId = feedId; }
    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getImageLink() { return ImageLink; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return FeedType; }
    public void setFeedType(FeedTypeEnum feedType) { FeedType = feedType; }
    public String getETag() { return ETag; }
    public void setETag(String eTag) { ETag = eTag; }
    public List<FeedItem> getFeedItems() { return FeedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { FeedItems = feedItems; }
}
