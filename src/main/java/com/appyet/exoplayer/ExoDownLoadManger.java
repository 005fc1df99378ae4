/*
 * On init, builds one ExoPlayer DownloadManager over a database provider and a SimpleCache in the
 * downloads folder under the cache directory, wraps it in a DownloadTracker and starts it.
 * getSingle returns null until init has run, so init must come first.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Holds the app's one ExoPlayer DownloadManager, which keeps enclosures in the app's cache.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never removes anything, so stored media stays until its download is
        // removed.
        SimpleCache cache = new SimpleCache(new File(context.getCacheDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        DownloadManager downloadManager = new DownloadManager(context, databaseProvider, cache,
                new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        downloadTracker = new DownloadTracker(downloadManager);
        // A new manager starts paused, and there is no download service to resume it.
        downloadManager.resumeDownloads();
    }

    public static void init(Context context) {
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
