/*
 * Fills its map first from the manager's stored download index, then keeps it current through the
 * listener. It routes pause, resume and remove to the manager using the request id it finds for a
 * Uri. Commands for a Uri with no entry in the map do nothing.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.util.Logger;

/**
 * The downloads of the DownloadManager by media Uri, kept current by its listener.
 */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * One entry per request uri; a later change for the same uri replaces the entry. getDownloads
     * returns this map itself.
     */
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // Loads downloads kept from earlier runs. Try-with-resources closes the cursor, and on an
        // IOException the map keeps whatever was read before the failure.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (IOException ex) {
            Logger.error(ex);
        }
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public Download getDownload(Uri uri) {
        return downloads.get(uri);
    }

    /**
     * Adds a progressive download of uri whose request id is id. A progressive file needs no
     * track selection, so the fragment manager and renderers are not used.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, RenderersFactory renderersFactory) {
        // The title travels as UTF-8 bytes in the request's data. The map gains the entry only
        // when the listener reports the change.
        downloadManager.addDownload(new DownloadRequest.Builder(id, uri).setData(Util.getUtf8Bytes(title)).build());
    }

    public void pause(Uri uri) {
        Download download = downloads.get(uri);
        if (download != null) {
            // A nonzero stop reason holds the download stopped until resume sets STOP_REASON_NONE.
            // The map entry updates through the listener, not here.
            downloadManager.setStopReason(download.request.id, 1);
        }
    }

    public void resume(Uri uri) {
        Download download = downloads.get(uri);
        if (download != null) {
            downloadManager.setStopReason(download.request.id, Download.STOP_REASON_NONE);
        }
    }

    public void remove(Uri uri) {
        Download download = downloads.get(uri);
        if (download != null) {
            // The entry leaves the map only when onDownloadRemoved fires.
            downloadManager.removeDownload(download.request.id);
        }
    }
}
