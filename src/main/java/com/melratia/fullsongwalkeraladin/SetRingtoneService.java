/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the track, asset
 * folder and sound type, setAsSound copies the track into shared storage, registers it and
 * installs it as the default, and copy moves the bytes. Success and IOException both end in one
 * local broadcast that echoes the track and type. From Android 10 the copy is written through the
 * media store; on older versions a file is written by path and registered afterwards.
 */
package com.melratia.fullsongwalkeraladin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track (a
 * bundled asset of the given folder, or a remote file) into the shared storage folder for that
 * kind of sound, registers the copy with the media store as that kind, and sets it as the system
 * default. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The class's full name prefixes every key and action, so they cannot clash with other
     * components' extras.
     */
    private static final String PREFIX = "com.melratia.fullsongwalkeraladin.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * RingtoneManager's type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";
    static final String EXTRA_SOUND_URI = PREFIX + "SOUND_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        // The name labels the worker thread on which the IntentService handles intents one at a
        // time, in arrival order.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // With no type given, the default ringtone is set.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri soundUri = setAsSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            result = new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_SOUND_URI, soundUri.toString());
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Every category an intent carries must be listed in a receiver's filter, so receivers
        // have to add CATEGORY_DEFAULT to get this.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The track and type go back with either outcome, so a receiver can tell which request the
        // result answers.
        result.putExtra(EXTRA_AUDIO_ITEM, item);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setAsSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification is stored in the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Each flag is true only for its own type, so the copy is listed as the chosen kind of
        // sound alone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        InputStream in;
        // Folder "audio" and uri "carpet_ride.wav" open the asset "audio/carpet_ride.wav"; a null
        // or empty folder opens item.uri as it is.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        Uri soundUri;
        // The input is closed in the finally below, whichever branch runs and even when copy or
        // insert throws; copy closes the output itself.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store refuses a raw path: it places the file in the
                // folder for that kind of sound itself, and the track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is created first and the bytes follow through its uri; a refused insert
                // gives null, skips the copy and ends in the IOException below.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    copy(in, getContentResolver().openOutputStream(soundUri));
                }
            } else {
                File soundDirectory = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs runs only when the folder is missing; when it cannot be made the request
                // ends in an ERROR broadcast.
                if (!soundDirectory.isDirectory() && !soundDirectory.mkdirs()) {
                    throw new IOException("Unable to create " + soundDirectory);
                }
                // A FileOutputStream overwrites an earlier copy of the same name.
                File soundFile = new File(soundDirectory, fileName);
                copy(in, new FileOutputStream(soundFile));
                // Here the file is written before the insert, since the row only records the path
                // where it already lies.
                values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
                soundUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath()), values);
            }
        } finally {
            in.close();
        }
        if (soundUri == null) {
            throw new IOException("The media store did not take " + fileName);
        }
        // The media store's uri, not the file path, is what becomes the system default.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return soundUri;
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end; only count bytes are written, as a read may fill part of
            // the buffer.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing out here completes the write on both branches; in stays open for the caller.
            out.close();
        }
    }
}
