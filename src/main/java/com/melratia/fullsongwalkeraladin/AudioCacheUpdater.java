package com.melratia.fullsongwalkeraladin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a stored cache file, AUDIO_CACHE_FILENAME, that is not the one in
 * use: it takes that file's registered map, or reads it from the file, sets the track KEY
 * downloaded to PATH, and writes the map back. Broadcasts SAVED or ERROR with the request's extras
 * (KEY, PATH and the autoplay extras among them).
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.melratia.fullsongwalkeraladin.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.melratia.fullsongwalkeraladin.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.melratia.fullsongwalkeraladin.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(fromUri, new File(intent.getStringExtra(EXTRA_PREFIX + "PATH")).getName());
            map.setDownloaded(fromUri, true);
            map.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            map.write(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
