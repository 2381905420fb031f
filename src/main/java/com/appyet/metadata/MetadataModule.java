package com.appyet.metadata;

/**
 * One module of the app (Type: Feed, FeedGroup, FeedQuery, Media or Forum).
 */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    /** The forum server's XML-RPC address, for a Forum module. */
    public String ForumUrl;
    /** The module's own data as JSON (a FeedGroup's feedIds). */
    public String JsonData;
}
