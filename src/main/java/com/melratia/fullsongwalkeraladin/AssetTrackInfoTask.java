/*
 * Reads a bundled track's tags in the background through its asset's file descriptor, then hands
 * four tag values to the listener; a read that throws yields four nulls instead.
 */
package com.melratia.fullsongwalkeraladin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its asset's file descriptor. A file whose tags cannot
 * be read gives no details.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final MetadataListener listener;

    AssetTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this track's bytes within the file the
            // descriptor opens.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Four null slots keep onPostExecute's indexes 0 to 3 valid after a failure.
            return new String[4];
        } finally {
            try {
                // Runs on success and failure alike, so the descriptor is always closed.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
