/*
 * Runs the item query that the metadata assigns to a module; this class does not set the public
 * feed fields.
 */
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

public class FeedCache {
    private final ApplicationContext context;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById;

    public FeedCache(ApplicationContext context) {
        this.context = context;
    }

    /**
     * Runs the query that the metadata gives the module with this Guid.
     */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        // The first query whose metadata module has this module's Guid wins, so matching goes by
        // Guid and not by the stored ModuleId. The query text becomes a where clause with no
        // arguments, so it must hold no placeholders, and the usual deleted, hide-read, sort and
        // paging rules still apply. No match gives an empty list.
        for (MetadataModuleFeedSql sql : context.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : context.metadata.MetadataModules) {
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return context.database.getFeedItemsWhere(sql.Query, null, limit, offset);
                }
            }
        }
        return new ArrayList<>();
    }
}
