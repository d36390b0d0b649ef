package com.melratia.fullsongwalkeraladin;

import android.app.PendingIntent;

/**
 * A download cache of tracks, by their uri.
 */
public interface AudioCacheManager {

    /**
     * Hears each status change of a track.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getPath(String fromUri);
}
