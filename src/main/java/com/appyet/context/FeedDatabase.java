/*
 * Stores modules, feeds and feed items in one SQLite file. The tables are created, and Module and
 * Feed rows seeded from the app's metadata, when the file is first made. Every item list passes
 * through list(), which adds the deleted and read filters, the Settings sort order and paging. It
 * then passes through read(), which turns rows into FeedItem objects and attaches each one's Feed.
 * Writes cover single-column updates by item id, transactional batch inserts and flag changes,
 * read marking by condition, and module removal with a later orphan cleanup.
 */
package com.appyet.context;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import app.feed.model.FeedGroupData;

/**
 * The news reader's SQLite store of modules, feeds and feed items, filled from the metadata on first
 * start. Lists leave out deleted items, and read ones while the settings hide them.
 */
public class FeedDatabase extends SQLiteOpenHelper {
    /**
     * The database file's name, opened at schema version 1 by the constructor.
     */
    public static final String NAME = "feeds.db";

    public final ApplicationContext appContext;
    /** Modules are kept once read, so a layout chosen on a module stays while the app runs. */
    public List<Module> modules;

    public FeedDatabase(ApplicationContext appContext) {
        super(appContext, NAME, null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first created, and it reads appContext.metadata, which must
        // be loaded by then.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, ETag TEXT)");
        // UNIQUE (FeedId, Guid) is what lets addFeedItems skip an item already stored for the same
        // feed. IsRead, IsStar and IsDeleted start at 0.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " Description TEXT, Summary TEXT, Images TEXT, Author TEXT, PubDate INTEGER, IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0,"
                + " IsDeleted INTEGER DEFAULT 0, EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER,"
                + " EnclosureCurrentPosition INTEGER, UNIQUE (FeedId, Guid))");
        // Module ids are copied from the metadata, so the seeded Feed.ModuleId values below point
        // at them. Layout is left null here.
        for (MetadataModule m : appContext.metadata.MetadataModules) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", m.Id);
            v.put("Guid", m.Guid);
            v.put("Name", m.Name);
            v.put("Type", m.Type);
            v.put("JsonData", m.JsonData);
            db.insert("Module", null, v);
        }
        // Feed rows keep their metadata ids. ImageLink and ETag start null.
        for (MetadataModuleFeed f : appContext.metadata.MetadataModuleFeeds) {
            ContentValues v = new ContentValues();
            v.put("FeedId", f.Id);
            v.put("ModuleId", f.ModuleId);
            v.put("Guid", f.Guid);
            v.put("Title", f.Title);
            v.put("Link", f.Link);
            v.put("FeedType", f.FeedType);
            db.insert("Feed", null, v);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized, so the cache is filled once and is never read while deleteModule resets it.
     * Each caller gets a new list, but the Module objects in it are shared, so a change to one is
     * seen by later callers.
     */
    public synchronized List<Module> getModules() {
        if (modules == null) {
            List<Module> list = new ArrayList<>();
            try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
                while (c.moveToNext()) {
                    Module m = new Module();
                    m.ModuleId = lng(c, "ModuleId");
                    m.Guid = str(c, "Guid");
                    m.Name = str(c, "Name");
                    m.Type = str(c, "Type");
                    m.Layout = str(c, "Layout");
                    m.JsonData = str(c, "JsonData");
                    list.add(m);
                }
            }
            modules = list;
        }
        return new ArrayList<>(modules);
    }

    /**
     * Linear search over the cached modules. Returns null when no module has the id.
     */
    public Module getModule(long moduleId) {
        for (Module m : getModules()) {
            if (m.ModuleId == moduleId) {
                return m;
            }
        }
        return null;
    }

    /**
     * Reads every feed anew on each call; nothing here is cached.
     */
    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.FeedId = lng(c, "FeedId");
                f.ModuleId = lng(c, "ModuleId");
                f.Guid = str(c, "Guid");
                f.Title = str(c, "Title");
                f.Link = str(c, "Link");
                f.ImageLink = str(c, "ImageLink");
                String type = str(c, "FeedType");
                // A stored FeedType must be the name of a FeedTypeEnum constant, since valueOf
                // throws IllegalArgumentException for any other text. Null reads as RSS.
                f.FeedType = type == null ? Feed.FeedTypeEnum.RSS : Feed.FeedTypeEnum.valueOf(type);
                f.ETag = str(c, "ETag");
                feeds.add(f);
            }
        }
        return feeds;
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // The argument array is empty because there is no extra condition; only limit and offset
        // get bound.
        return list("FeedItem", null, new String[0], limit, offset);
    }

    public List<FeedItem> getModuleFeedItems(long moduleId, long limit, long offset) {
        // Items are tied to a module only through their Feed row, hence the subquery on
        // Feed.ModuleId.
        return list("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId), limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData feedGroupData, long limit, long offset) {
        // One placeholder per feed id. For example, feed ids [3, 7] give "FeedId IN (?,?)" with
        // the arguments "3" and "7", followed by limit and offset.
        return list("FeedItem", "FeedId IN (" + marks(feedGroupData.feedIds) + ")", args(feedGroupData.feedIds.toArray()), limit, offset);
    }

    /** Title or content containing the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is bound, not spliced into the SQL. A % or _ inside it still acts as a LIKE
        // wildcard.
        String like = "%" + term + "%";
        return list("FeedItem", "(Title LIKE ? OR Description LIKE ?)", args(like, like), limit, offset);
    }

    /** The items of the given ids that the given condition selects. */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> feedItemIds, long limit, long offset) {
        // The where text is spliced in as given and must not contain ? marks of its own. Only the
        // ids are bound ahead of limit and offset, so any extra mark would shift every argument.
        return list("FeedItem", where + " AND FeedItemId IN (" + marks(feedItemIds) + ")", args(feedItemIds.toArray()), limit, offset);
    }

    /** The items a FeedQuery module's SQL selects. */
    public List<FeedItem> getQueryFeedItems(String query, long limit, long offset) {
        // The query becomes the FROM source, so its result must expose every FeedItem column by
        // name. list() filters and sorts on them, and read() fetches each one with
        // getColumnIndexOrThrow.
        return list("(" + query + ")", null, new String[0], limit, offset);
    }

    /** The stored state of the given items (placeholders and unsaved items left out), deleted ones too. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> feedItems) {
        List<Object> ids = ids(feedItems);
        // Goes straight to read() and skips list(). Deleted and read items therefore come back,
        // with no paging and no ORDER BY, so the order need not match the input list.
        return read("SELECT * FROM FeedItem WHERE FeedItemId IN (" + marks(ids) + ")", args(ids.toArray()));
    }

    /**
     * These setters write one column of the row with the given id and leave the in-memory item
     * untouched, unlike deleteFeedItems.
     */
    public void updateStar(long feedItemId, boolean isStar) {
        update("IsStar", isStar ? 1 : 0, feedItemId);
    }

    public void updateRead(FeedItem feedItem, boolean isRead) {
        update("IsRead", isRead ? 1 : 0, feedItem.FeedItemId);
    }

    public void updateEnclosurePosition(long feedItemId, int position) {
        update("EnclosureCurrentPosition", position, feedItemId);
    }

    /** Sets the item's IsDeleted to the flag: true deletes, false undoes it. */
    public void deleteFeedItem(FeedItem feedItem, boolean isDeleted) {
        update("IsDeleted", isDeleted ? 1 : 0, feedItem.FeedItemId);
    }

    /** Sets IsDeleted of the items to the flag; returns how many changed. */
    public int deleteFeedItems(List<FeedItem> feedItems, boolean isDeleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // One transaction covers all the updates, so if one throws, none of the flag changes are
        // kept.
        db.beginTransaction();
        try {
            for (FeedItem item : feedItems) {
                if (item != null) {
                    ContentValues v = new ContentValues();
                    v.put("IsDeleted", isDeleted ? 1 : 0);
                    // The IsDeleted <> ? guard leaves rows that already hold the flag uncounted.
                    // For example, deleting three items of which one is already deleted returns 2.
                    // The in-memory flag is set in both cases.
                    count += db.update("FeedItem", v, "FeedItemId = ? AND IsDeleted <> ?", args(item.FeedItemId, isDeleted ? 1 : 0));
                    item.IsDeleted = isDeleted;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Marks read the items of the module's feeds, or of a FeedGroup's feeds. */
    public void markModuleRead(long moduleId) {
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.Type)) {
            // A FeedGroup's feed ids live in its JsonData, parsed by Gson into FeedGroupData. Any
            // other type, or an unknown module id, marks items by the module's own feeds.
            List<Long> feedIds = new Gson().fromJson(module.JsonData, FeedGroupData.class).feedIds;
            markRead("FeedId IN (" + marks(feedIds) + ")", args(feedIds.toArray()));
        } else {
            markRead("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId));
        }
    }

    /** Marks read the items a FeedQuery module's SQL selects. */
    public void markReadByQuery(String query) {
        // The query must return a FeedItemId column. No arguments are bound, so it must be
        // complete SQL.
        markRead("FeedItemId IN (SELECT FeedItemId FROM (" + query + "))", null);
    }

    public void markRead(List<FeedItem> feedItems) {
        List<Object> ids = ids(feedItems);
        markRead("FeedItemId IN (" + marks(ids) + ")", args(ids.toArray()));
    }

    /** Removes the module and its feeds, and with deleteItems their items at once (else cleanUp does). */
    public synchronized void deleteModule(long moduleId, boolean deleteItems) {
        SQLiteDatabase db = getWritableDatabase();
        if (deleteItems) {
            // Items are deleted first, because their condition finds feeds through the Feed rows
            // that the next delete removes.
            db.delete("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId));
        }
        db.delete("Feed", "ModuleId = ?", args(moduleId));
        db.delete("Module", "ModuleId = ?", args(moduleId));
        // Dropping the cache makes the next getModules() read the table again, now without the
        // removed module.
        modules = null;
    }

    /** Removes feeds whose module is gone and items whose feed is gone. */
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        // Feeds are deleted first, so the second delete also catches the items of feeds just
        // removed.
        db.delete("Feed", "ModuleId NOT IN (SELECT ModuleId FROM Module)", null);
        db.delete("FeedItem", "FeedId NOT IN (SELECT FeedId FROM Feed)", null);
    }

    /** Stores the items a feed does not have yet (same Guid in the same feed); returns how many. */
    public int addFeedItems(List<FeedItem> feedItems) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // All inserts share one transaction, so an item that throws rolls back the whole batch.
        db.beginTransaction();
        try {
            for (FeedItem item : feedItems) {
                ContentValues v = new ContentValues();
                // item.Feed must be set, since its FeedId is read here.
                v.put("FeedId", item.Feed.FeedId);
                v.put("Guid", item.Guid);
                v.put("Title", item.Title);
                v.put("Link", item.Link);
                v.put("Description", item.Description);
                v.put("Summary", item.Summary);
                v.put("Images", item.Images);
                v.put("Author", item.Author);
                v.put("PubDate", item.PubDate);
                v.put("EnclosureLink", item.EnclosureLink);
                v.put("EnclosureType", item.EnclosureType);
                v.put("EnclosureLength", item.EnclosureLength);
                v.put("EnclosureDuration", item.EnclosureDuration);
                // With CONFLICT_IGNORE, an item whose (FeedId, Guid) pair already exists returns
                // -1. The stored row, read and star flags included, stays as it is.
                long id = db.insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                if (id != -1) {
                    item.FeedItemId = id;
                    // Only newly inserted items get their id and the New flag. For example, a
                    // batch of five with two already stored returns 3, and the two skipped items
                    // keep their previous values.
                    item.Flag = FeedItem.FlagEnum.New;
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void updateETag(Feed feed) {
        ContentValues v = new ContentValues();
        v.put("ETag", feed.ETag);
        getWritableDatabase().update("Feed", v, "FeedId = ?", args(feed.FeedId));
    }

    /**
     * Arguments are bound in the order of the ? marks: the caller's, then limit, then offset. For
     * example, searchFeedItems("cat", 20, 40) binds "%cat%", "%cat%", "20", "40". FeedItemId
     * breaks ties between equal PubDates, so items with the same date keep one order from page to
     * page.
     */
    private List<FeedItem> list(String from, String where, String[] whereArgs, long limit, long offset) {
        List<String> all = new ArrayList<>();
        Collections.addAll(all, whereArgs);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        String order = appContext.settings.getArticleSortOrder() == Settings.SORT_NEWEST
                ? "PubDate DESC, FeedItemId DESC" : "PubDate ASC, FeedItemId ASC";
        // Settings are read on every call, so a changed sort order or hide-read choice applies
        // from the next query.
        return read("SELECT * FROM " + from + " WHERE IsDeleted = 0" + (appContext.settings.isHideRead() ? " AND IsRead = 0" : "")
                + (where == null ? "" : " AND " + where) + " ORDER BY " + order + " LIMIT ? OFFSET ?", all.toArray(new String[0]));
    }

    private List<FeedItem> read(String sql, String[] sqlArgs) {
        // A fresh id-to-feed map is built on each call. An item whose feed no longer exists gets a
        // null Feed.
        Hashtable<Long, Feed> feeds = new Hashtable<>();
        for (Feed f : getFeeds()) {
            feeds.put(f.FeedId, f);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, sqlArgs)) {
            while (c.moveToNext()) {
                FeedItem i = new FeedItem();
                i.FeedItemId = lng(c, "FeedItemId");
                i.Feed = feeds.get(lng(c, "FeedId"));
                i.Guid = str(c, "Guid");
                i.Title = str(c, "Title");
                i.Link = str(c, "Link");
                i.Description = str(c, "Description");
                i.Summary = str(c, "Summary");
                i.Images = str(c, "Images");
                i.Author = str(c, "Author");
                i.PubDate = lng(c, "PubDate");
                // Flags are stored as 0 or 1. Nullable integer columns come back as null from
                // lng(), and duration and position are then narrowed to Integer.
                i.IsRead = lng(c, "IsRead") == 1;
                i.IsStar = lng(c, "IsStar") == 1;
                i.IsDeleted = lng(c, "IsDeleted") == 1;
                i.EnclosureLink = str(c, "EnclosureLink");
                i.EnclosureType = str(c, "EnclosureType");
                i.EnclosureLength = lng(c, "EnclosureLength");
                Long duration = lng(c, "EnclosureDuration");
                i.EnclosureDuration = duration == null ? null : duration.intValue();
                Long position = lng(c, "EnclosureCurrentPosition");
                i.EnclosureCurrentPosition = position == null ? null : position.intValue();
                items.add(i);
            }
        }
        return items;
    }

    /**
     * Shared by the single-flag setters. No row changes when the id is unknown.
     */
    private void update(String column, int value, long feedItemId) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", args(feedItemId));
    }

    /**
     * whereArgs may be null when the condition binds nothing, as in markReadByQuery.
     */
    private void markRead(String where, String[] whereArgs) {
        ContentValues v = new ContentValues();
        v.put("IsRead", 1);
        getWritableDatabase().update("FeedItem", v, where, whereArgs);
    }

    /** The ids of the stored items of a list (placeholders and unsaved items left out). */
    private static List<Object> ids(List<FeedItem> feedItems) {
        List<Object> ids = new ArrayList<>();
        for (FeedItem item : feedItems) {
            // Null items, null ids and negative ids are skipped. For example, items with ids 4,
            // null, -1 and 9 give [4, 9].
            if (item != null && item.FeedItemId != null && item.FeedItemId >= 0) {
                ids.add(item.FeedItemId);
            }
        }
        return ids;
    }

    private static String marks(List<?> values) {
        // One ? per value, joined by commas: three values give "?,?,?", and none gives an empty
        // string.
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    private static String[] args(Object... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Every value is bound as its String.valueOf text, the only form that rawQuery, update
            // and delete accept.
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }

    private static String str(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the query result lacks the
        // column.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Long lng(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // SQL NULL becomes a Java null rather than 0, so callers can tell an unset value from
        // zero.
        return c.isNull(i) ? null : c.getLong(i);
    }
}
