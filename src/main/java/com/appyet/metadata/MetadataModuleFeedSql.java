package com.appyet.metadata;

/**
 * The SQL that selects the items of a FeedQuery module.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
