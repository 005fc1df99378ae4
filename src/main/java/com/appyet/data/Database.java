/*
 * On first open, onCreate builds the Module, Feed and FeedItem tables and copies in the metadata's
 * modules and feeds. Item lists all go through queryItems, which wraps a caller's where clause
 * with the common filters, order and paging. Helpers such as moduleFilter, groupFilter and
 * placeholders build where text and append matching arguments to one list, in the order their "?"
 * marks appear. readItems turns rows into FeedItem objects with their Feed attached, and update
 * runs single writes with each value bound as text.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.FeedGroupData;

/**
 * Modules, feeds and feed items. Every list query leaves out deleted items, leaves out read ones
 * while the preferences hide them, and sorts by the preferred order.
 */
public class Database extends SQLiteOpenHelper {
    private final ApplicationContext context;

    public Database(ApplicationContext context) {
        super(context, "news7.db", null, 1);
        this.context = context;
    }

    /**
     * Creates the tables and fills them with the metadata's modules and feeds.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so later metadata changes don't reach
        // an existing file. Module keeps the metadata ids, while Feed ids are assigned from 1 in
        // metadata order.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Title TEXT, Link TEXT, Description TEXT, Summary TEXT, PubDate INTEGER, EnclosureLink TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // context.metadata must already be loaded.
        for (MetadataModule module : context.metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", module.Id);
            values.put("Guid", module.Guid);
            values.put("Name", module.Name);
            values.put("Type", module.Type);
            values.put("Layout", module.Layout);
            values.put("JsonData", module.JsonData);
            db.insert("Module", null, values);
        }
        for (MetadataModuleFeed feed : context.metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", feed.ModuleId);
            values.put("Guid", feed.Guid);
            values.put("Title", feed.Title);
            values.put("Link", feed.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //region Items
    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        // A module's items here are those of feeds whose ModuleId matches; group membership from
        // JsonData is not considered, unlike in moduleFilter.
        return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // An always-true clause, so only the shared deleted, hide-read, order and paging rules
        // filter.
        return queryItems("1 = 1", args(), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in %, so "brace" matches "Embraced"; queryItems puts the OR in
        // parentheses, which keeps the IsDeleted test applying to both sides. SQLite LIKE ignores
        // ASCII case.
        return queryItems("Title LIKE ? OR Description LIKE ?", args("%" + term + "%", "%" + term + "%"), limit, offset);
    }

    /**
     * Items matching where and, when ids is not null, having one of those ids.
     */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        // The ids' placeholders must come before the limit and offset that queryItems appends: ids
        // [4, 9] give "(where) AND FeedItemId IN (?,?)" with arguments "4", "9", limit, offset.
        // With null ids there are no arguments, so where itself must hold no "?".
        List<String> args = args();
        if (ids != null) {
            where = "(" + where + ") AND FeedItemId IN (" + placeholders(ids, args) + ")";
        }
        return queryItems(where, args, limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData feedGroup, long limit, long offset) {
        List<String> args = args();
        // groupFilter fills args with the group's feed Guids.
        return queryItems(groupFilter(feedGroup, args), args, limit, offset);
    }

    /**
     * Fresh copies of the given items, by id, whatever their state.
     */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(item.getFeedItemId());
            }
        }
        List<String> args = args();
        // Bypasses queryItems, so no filter, order or paging applies; rows come back in SQLite's
        // order, and ids with no row are simply missing from the result.
        return readItems(getReadableDatabase().rawQuery("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids, args) + ")", args.toArray(new String[0])));
    }

    /**
     * True when the feed already holds an item with this link, deleted or not.
     */
    public boolean hasFeedItem(Long feedId, String link) {
        // Because deleted rows still count, a deleted item that reappears in a feed is dropped by
        // SyncManager.prepareFeedItems instead of coming back.
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND Link = ?", new String[]{String.valueOf(feedId), link}) > 0;
    }

    public void insertFeedItems(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the batch: it commits only if every insert ran, and an exception
        // rolls all of them back in endTransaction.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                values.put("FeedId", item.getFeed().getFeedId());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("Summary", item.getSummary());
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value
                // becomes the item's id; the read, star and deleted flags take their column
                // defaults of 0.
                item.setFeedItemId(db.insert("FeedItem", null, values));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setRead(FeedItem item, boolean isRead) {
        update("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", isRead ? 1 : 0, item.getFeedItemId());
    }

    public void setStar(Long feedItemId, boolean isStar) {
        update("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", isStar ? 1 : 0, feedItemId);
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        // A null position is bound as NULL, which clears the saved position.
        update("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", position, feedItemId);
    }

    public void markModuleRead(Long moduleId) {
        List<String> args = args();
        // Uses the stored module's type and JsonData, so feed groups mark their group's feeds;
        // deleted items are marked too, since no IsDeleted test is added.
        String where = moduleFilter(getModule(moduleId), args);
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + where, args.toArray());
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        // One statement per item, each committed on its own.
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) {
                setRead(item, true);
            }
        }
    }

    public void markReadByQuery(String where) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + where);
    }

    /**
     * Marks the item deleted, or with false restores it.
     */
    public int deleteFeedItem(FeedItem item, boolean isDeleted) {
        // The in-memory flag changes before the write, and the return value is the number of rows
        // changed, 0 or 1. The row stays, so hasFeedItem still sees it.
        item.setIsDeleted(isDeleted);
        return update("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", isDeleted ? 1 : 0, item.getFeedItemId());
    }

    public int deleteFeedItems(List<FeedItem> items, boolean isDeleted) {
        // Sums the per-item results: three items of which one has no stored row give 2.
        int count = 0;
        for (FeedItem item : items) {
            count += deleteFeedItem(item, isDeleted);
        }
        return count;
    }

    public int getUnreadCount(Module module) {
        List<String> args = args();
        String where = moduleFilter(module, args);
        // Counts unread, undeleted items regardless of the hide-read preference; moduleFilter
        // returns a single IN test, so appending it after AND needs no parentheses.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 AND " + where, args.toArray(new String[0]));
    }
    //endregion

    //region Modules and feeds
    /**
     * The subscribed modules.
     */
    public List<Module> getModules() {
        return readModules(getReadableDatabase().rawQuery("SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY ModuleId", null));
    }

    public Module getModule(Long moduleId) {
        // Finds the module whatever its subscription; an unknown id gives null.
        List<Module> modules = readModules(getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)}));
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        update("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", subscribed ? 1 : 0, moduleId);
    }

    public void setModuleLayout(Long moduleId, String layout) {
        update("UPDATE Module SET Layout = ? WHERE ModuleId = ?", layout, moduleId);
    }

    /**
     * Deletes the items of unsubscribed modules.
     */
    public void cleanUp() {
        // Unlike deleteFeedItem, this removes rows for good; the Module and Feed rows stay, so a
        // module subscribed again keeps its feeds.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        // Includes the feeds of unsubscribed modules; try-with-resources closes the cursor.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                feeds.add(feed);
            }
        }
        return feeds;
    }
    //endregion

    private List<FeedItem> queryItems(String where, List<String> args, long limit, long offset) {
        // Sort order 1 sorts oldest first; every other value, 0 included, gives DESC. FeedItemId
        // breaks ties between equal dates, so paging stays stable across pages.
        String order = context.preferences.getSortOrder() == 1 ? "ASC" : "DESC";
        String sql = "SELECT * FROM FeedItem WHERE IsDeleted = 0 AND (" + where + ")"
                + (context.preferences.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY PubDate " + order + ", FeedItemId " + order + " LIMIT ? OFFSET ?";
        // limit and offset are bound last to match the trailing "LIMIT ? OFFSET ?", which adds two
        // entries to the caller's list; a limit of 20 with an offset of 40 returns rows 41 to 60.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return readItems(getReadableDatabase().rawQuery(sql, args.toArray(new String[0])));
    }

    private List<FeedItem> readItems(Cursor c) {
        Map<Long, Feed> feeds = new HashMap<>();
        // Every call loads all feeds into a map so that each row gets its Feed object; a FeedId
        // with no feed leaves the item's feed null.
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                item.setSummary(c.getString(c.getColumnIndexOrThrow("Summary")));
                int pubDate = c.getColumnIndexOrThrow("PubDate");
                item.setPubDate(c.isNull(pubDate) ? null : new Date(c.getLong(pubDate)));
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                item.setEnclosureDuration(getInteger(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(getInteger(c, "EnclosureCurrentPosition"));
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
                items.add(item);
            }
        } finally {
            // The cursor is closed even when a column lookup throws.
            c.close();
        }
        return items;
    }

    private static Integer getInteger(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Cursor.getInt alone cannot tell NULL from 0, so the null check keeps an unset duration
        // or position distinct from zero.
        return c.isNull(index) ? null : c.getInt(index);
    }

    private List<Module> readModules(Cursor c) {
        List<Module> modules = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
                module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
                module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
                module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
                modules.add(module);
            }
        } finally {
            c.close();
        }
        return modules;
    }

    /**
     * The items of a module: of its own feeds, or for a FeedGroup of the group's feeds.
     */
    private String moduleFilter(Module module, List<String> args) {
        // A FeedGroup whose JsonData parses to a group with a feed list filters by those feed
        // Guids; any other module, or a group without feeds, falls back to the module's own feeds.
        if ("FeedGroup".equals(module.getType())) {
            FeedGroupData group = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            if (group != null && group.feeds != null) {
                return groupFilter(group, args);
            }
        }
        args.add(String.valueOf(module.getModuleId()));
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    }

    private static String groupFilter(FeedGroupData group, List<String> args) {
        // Matches feeds by Guid, so a group may span feeds of other modules.
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(group.feeds, args) + "))";
    }

    private static String placeholders(List<?> values, List<String> args) {
        for (Object value : values) {
            // Each value is appended as text in list order, and the returned marks match them in
            // number: [4, 9] adds "4" and "9" and returns "?,?". An empty list adds nothing and
            // returns an empty string.
            args.add(String.valueOf(value));
        }
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    private static List<String> args(Object... values) {
        List<String> args = new ArrayList<>();
        for (Object value : values) {
            args.add(String.valueOf(value));
        }
        return args;
    }

    private int update(String sql, Object... values) {
        try (android.database.sqlite.SQLiteStatement statement = getWritableDatabase().compileStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Positions are 1-based. Non-null values are bound as text, and INTEGER columns
                // turn numeric text such as "1" back into numbers by affinity.
                if (values[i] == null) {
                    statement.bindNull(i + 1);
                } else {
                    statement.bindString(i + 1, String.valueOf(values[i]));
                }
            }
            // Returns the number of rows changed; try-with-resources closes the statement.
            return statement.executeUpdateDelete();
        }
    }
}
