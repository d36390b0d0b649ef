package com.melratia.fullsongwalkeraladin;

/**
 * What the download cache knows of one track: its status, whether its file is downloaded, the
 * file's name in the cache directory, its mode and where its playback stood.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    boolean downloaded;
    Status status = Status.NONE;
    String fileName = "";
    int mode;
    int playPosition;

    /**
     * A new item for a track the cache does not know.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
