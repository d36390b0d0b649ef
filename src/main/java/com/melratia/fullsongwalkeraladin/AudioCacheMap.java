package com.melratia.fullsongwalkeraladin;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache of one cache file: an item per track uri. Each status change goes to
 * statusListener; the outcome of deleting a file the map no longer needs goes to deleteListener.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String from, String to, boolean deleted);
    }

    /**
     * Stands for no map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder downloaded tracks lie in, on external storage.
     */
    static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * The track's item; an empty one, not kept, when the map has none.
     */
    CacheItem getItem(String fromUri) {
        CacheItem item = fromUri == null ? null : items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        obtainItem(fromUri).status = status;
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        obtainItem(fromUri).downloaded = downloaded;
    }

    /**
     * Where the track's file lies in the cache directory; "" when it has none.
     */
    String getPath(String fromUri) {
        String fileName = getItem(fromUri).fileName;
        return fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
    }

    /**
     * A file name for a track, unique to its uri: "http://host/a/song.mp3" gives the uri's hash
     * in hex, "_song.mp3".
     */
    String createFileName(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    void setFileName(String fromUri, String fileName) {
        obtainItem(fromUri).fileName = fileName;
    }

    void setMode(String fromUri, int mode) {
        obtainItem(fromUri).mode = mode;
    }

    void setPlayPosition(String fromUri, int playPosition) {
        obtainItem(fromUri).playPosition = playPosition;
    }

    /**
     * Takes in the items of other: the tracks this map lacks, and the downloads of tracks this map
     * has not downloaded. Where both have downloaded a track to different files, the file of other
     * is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String fromUri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(fromUri);
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(fromUri, theirs);
            } else if (mine.downloaded && theirs.downloaded && !mine.fileName.equals(theirs.fileName)
                    && theirs.fileName.length() > 0) {
                final String toPath = new File(getDirectory(), theirs.fileName).getPath();
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(fromUri, toPath, success);
                        }
                    }
                }).execute(toPath);
            }
        }
    }

    /**
     * Writes the items to a file of the app's files as JSON, an object per track uri.
     */
    void write(Context context, String file) throws IOException {
        OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("fileName", item.fileName)
                        .put("mode", item.mode)
                        .put("playPosition", item.playPosition));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    /**
     * The map that write wrote to a file of the app's files; IOException when the file holds no
     * such map.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String file) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String fromUri = keys.next();
                JSONObject itemJson = json.getJSONObject(fromUri);
                CacheItem item = new CacheItem();
                item.downloaded = itemJson.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(itemJson.getString("status"));
                item.fileName = itemJson.getString("fileName");
                item.mode = itemJson.optInt("mode");
                item.playPosition = itemJson.optInt("playPosition");
                map.items.put(fromUri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem obtainItem(String fromUri) {
        synchronized (items) {
            CacheItem item = items.get(fromUri);
            if (item == null) {
                item = new CacheItem();
                items.put(fromUri, item);
            }
            return item;
        }
    }
}
