/*
 * A query clause from the metadata, attached by ModuleId to a module.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    /**
     * A WHERE clause over FeedItem.
     */
    public String Query;
}
