/*
 * Builds the process-wide services once, before any activity, and exposes them as public fields
 * that activities and managers read through getApplicationContext. The metadata asset is parsed
 * first, because the database's first-time setup, the theme and the search settings all read it. A
 * failed parse is only logged and leaves metadata null.
 */
package com.appyet.context;

import android.app.ActivityManager;
import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.Metadata;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.util.Logger;

public class ApplicationContext extends Application {
    public Metadata metadata;
    public Database database;
    public Preferences preferences;
    public ThemeManager themeManager;
    public SearchSettings searchSettings;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public Analytics analytics;
    public ScreenTracker screenTracker;
    /**
     * Shared by every list, so their view holders are reused across screens.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * Action of the refresh broadcast that SyncManager sends after a sync, prefixed with the
     * package name.
     */
    public String broadcastAction;
    /**
     * True on devices the system reports as low-RAM.
     */
    public boolean liteMode;
    /**
     * The item the player is on and its state; no player is part of this screen, so they are
     * only read.
     */
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();

        // try-with-resources closes the asset reader whether parsing succeeds or fails.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            Logger.error(ex);
        }
        preferences = new Preferences(this);
        database = new Database(this);
        themeManager = new ThemeManager(this);
        searchSettings = new SearchSettings(this);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        analytics = new Analytics();
        screenTracker = new ScreenTracker();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        broadcastAction = getPackageName() + ".REFRESH";
        liteMode = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
        ExoDownLoadManger.init(this);
    }

    /**
     * The number of syncs running now.
     */
    public int getSyncingCount() {
        return syncManager.getSyncingCount();
    }

    public void releaseMemory() {
        // Dropping the pooled view holders frees memory; lists create new ones as they need them.
        recycledViewPool.clear();
    }
}
