package com.appyet.metadata;

/**
 * One feed of a module.
 */
public class MetadataModuleFeed {
    public long Id;
    public String Guid;
    public long ModuleId;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
    /** RSS, ATOM or RDF. */
    public String FeedType;
}
