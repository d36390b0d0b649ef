package com.melratia.fullsongwalkeraladin;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME (AudioCacheService.getCacheMap) to that file of the
 * app's files, and broadcasts SAVED, CANCELLED or ERROR with the file's name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.melratia.fullsongwalkeraladin.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.melratia.fullsongwalkeraladin.extra.FILENAME";

    /**
     * Set when the service is stopped while it still works.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that was started with startForegroundService in the foreground, as Android O
     * and later ask, with a notification on the download cache's channel.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        if (map != null) {
            try {
                map.write(this, file);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, file));
    }
}
