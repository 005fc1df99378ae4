/*
 * Each sync call bumps a shared counter, then walks the stored feeds on a new thread and fetches
 * each one by trying the RSS, Atom and RDF parsers in turn. Parsed items get their feed, a summary
 * and a date. Repeated links and already stored links are then dropped, and the rest are inserted
 * in one batch per feed. After the walk, the counter drops and the optional refresh broadcast goes
 * out, both on the main thread.
 */
package com.appyet.context;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;
import app.util.Logger;

/**
 * Fetches feeds on a background thread and stores their new items.
 */
public class SyncManager {
    private final ApplicationContext context;
    /**
     * Counts runs that have started but not yet finished; several syncs can overlap, each on its
     * own thread.
     */
    private final AtomicInteger syncing = new AtomicInteger();

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    public int getSyncingCount() {
        return syncing.get();
    }

    public void syncAll(boolean broadcast) {
        sync(null, broadcast);
    }

    public void syncModule(Long moduleId, boolean broadcast) {
        sync(moduleId, broadcast);
    }

    private void sync(Long moduleId, boolean broadcast) {
        // Incremented before the thread starts, so getSyncingCount is above zero from the moment
        // sync returns.
        syncing.incrementAndGet();
        new Thread(() -> {
            try {
                for (Feed feed : context.database.getFeeds()) {
                    // A null moduleId matches every feed, which is how syncAll works.
                    if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                        syncFeed(feed);
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            } finally {
                // The sync counts as running until its broadcast is sent, both on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    syncing.decrementAndGet();
                    if (broadcast) {
                        context.sendBroadcast(new Intent(context.broadcastAction).setPackage(context.getPackageName()));
                    }
                });
            }
        }).start();
    }

    private void syncFeed(Feed feed) {
        ParseResult result = new RssParser(context).parse(feed);
        // Only a Failed status moves on to the next parser; after the last one, anything but
        // Success stores nothing.
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new AtomParser(context).parse(feed);
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new RdfParser(context).parse(feed);
        }
        if (result.getStatus() != ParseResult.Status.Success) {
            return;
        }
        List<FeedItem> items = result.getFeed().getFeedItems();
        for (FeedItem item : items) {
            // The feed is set before prepareFeedItems, whose stored-link check reads each item's
            // feed id.
            item.setFeed(feed);
            prepareFeedItem(feed, item);
        }
        prepareFeedItems(items, true);
        context.database.insertFeedItems(items);
    }

    /**
     * Fills what a row shows from the parsed item: a plain-text summary and a date.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        if (item.getDescription() != null) {
            // Html.fromHtml drops the markup and whitespace runs collapse to one space, so
            // "<p>Big\n  news</p>" becomes "Big news"; text over 300 characters keeps only its
            // first 300.
            String text = Html.fromHtml(item.getDescription()).toString().replaceAll("\\s+", " ").trim();
            item.setSummary(text.length() > 300 ? text.substring(0, 300) : text);
        }
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
    }

    /**
     * Drops items whose link came earlier in the list and, with checkStored, items already stored.
     */
    public void prepareFeedItems(List<FeedItem> items, boolean checkStored) {
        Set<String> links = new HashSet<>();
        for (Iterator<FeedItem> iterator = items.iterator(); iterator.hasNext(); ) {
            FeedItem item = iterator.next();
            // Set.add returns false for a repeated link, and the short-circuit then skips the
            // database check; items with no link share the key "null", so only the first of them
            // is kept.
            if (!links.add(String.valueOf(item.getLink()))
                    || (checkStored && context.database.hasFeedItem(item.getFeed().getFeedId(), item.getLink()))) {
                iterator.remove();
            }
        }
    }
}
