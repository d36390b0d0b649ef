package com.melratia.fullsongwalkeraladin;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url. A file whose tags cannot be read gives no
 * details.
 */
class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final MetadataListener listener;

    UrlTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
