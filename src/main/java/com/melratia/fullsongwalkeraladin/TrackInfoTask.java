package com.melratia.fullsongwalkeraladin;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's details for the track info dialog, off the main thread.
 * P is what the task reads from; the tasks that read a file's tags hand them to a
 * MetadataListener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    interface MetadataListener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of the retriever's file, each null where the file has none.
     * The retriever is released.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        try {
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
