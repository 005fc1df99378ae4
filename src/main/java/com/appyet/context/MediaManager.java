/*
 * Download actions pass the item's media URL to the ExoDownLoadManger singleton's tracker, so its
 * init in ApplicationContext must have run first. Scroll callbacks move the now-playing sheet that
 * MainActivity stores here.
 */
package com.appyet.context;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Download actions on an item's enclosure, and the now-playing sheet while the list scrolls.
 */
public class MediaManager {
    private final ApplicationContext context;
    /**
     * The now-playing sheet of the current activity.
     */
    public View bottomSheet;

    public MediaManager(ApplicationContext context) {
        this.context = context;
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().pause(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().resume(item.getMediaUrl());
    }

    public void removeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().remove(item.getMediaUrl());
        // -1 is set on the in-memory item only; nothing here stores it.
        item.DownloadState = -1;
    }

    public void onScrollUp() {
        setSheetState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void onScrollDown() {
        setSheetState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void setSheetState(int state) {
        // With no sheet registered yet, or nothing playing, the sheet is left as it is, so
        // scrolling alone never shows it while nothing plays.
        if (bottomSheet != null && context.playingFeedItemId != null) {
            BottomSheetBehavior.from(bottomSheet).setState(state);
        }
    }
}
