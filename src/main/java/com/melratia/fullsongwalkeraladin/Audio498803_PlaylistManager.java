/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome to the app through
 * LocalBroadcastManager. Every step is recorded twice: in the status field and, through setStatus,
 * in a private SharedPreferences entry that the static readStatus helpers read from any context,
 * even after the service has stopped. A successful load or expand replaces the static shared
 * playlist. A later expand or save uses that playlist as its input, so an expand needs a prior
 * load or setSharedPlaylist in the same process. Cancel requests are caught in onStartCommand on
 * the main thread, without waiting behind queued work, and flag the running file operation or
 * expander.
 */
package com.melratia.fullsongwalkeraladin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manager of a playlist.
 * <p/>
 * The result is broadcast to the corresponding broadcast manager.
 * The status of the activity/manager can be queried at any point,
 * including after the stopping the manager
 *
 */
public class Audio498803_PlaylistManager extends IntentService {

    /**
     * To signal to all the thread it should stop what it's doing
     */
    private volatile boolean cancelled;
    /**
     * Last status set by setStatus; volatile because onDestroy on the main thread reads it while
     * the worker thread writes it.
     */
    private volatile PlaylistManagerStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Current load or save operation, replaced at the start of each; volatile because
     * onStartCommand and onDestroy on the main thread mark it CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander of the most recent expand request, kept after it finishes; cancel handling and
     * onDestroy reach it from the main thread.
     */
    private volatile Playlist.Expander expander;
    /**
     * The playlist loaded and/or expanded and/or saved (after a
     * successful load/expand/save)
     */
    private static Playlist sharedPlaylist;

    /**
     * The name is given to IntentService for its worker thread. The in-memory status starts
     * UNKNOWN, while the stored status keeps whatever an earlier instance wrote until the first
     * setStatus.
     */
    public Audio498803_PlaylistManager() {
        super("Audio498803_PlaylistManager");
        this.status = PlaylistManagerStatus.UNKNOWN;
    }

    /**
     * Returns a playlist only when the file loaded without cancel or failure and is fresh.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the
     * caller's LOADING when the file was cancelled or failed without an exception.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist loadedPlaylist = null;

        if (this.playlistFile != null) {
            try {
                // Taken before load, so the measured age does not include the time spent reading.
                long nowMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);

                if (!this.playlistFile.isCancelled() &&
                    this.playlistFile.state != Playlist.PlaylistFile.State.FAILED) {

                    long fileAgeMillis =
                            nowMillis - this.playlistFile.savedTimeMillis;
                    // A max age of 0 or less turns the check off, and a negative age, from a save
                    // time later than now, counts as stale. Example: a max age of 86,400,000 (one
                    // day) and a file saved 90,000,000 ms ago gives STALE, while one saved
                    // 3,600,000 ms ago gives FRESH.
                    if (maxAgeMillis > 0 &&
                        (fileAgeMillis < 0 ||
                        fileAgeMillis > maxAgeMillis)) {

                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        // Only a fresh file becomes a Playlist, and AudioService is told before
                        // onHandleIntent broadcasts it.
                        loadedPlaylist = new Playlist(this.playlistFile, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Returns the status most recently stored by the playlist manager.
     *
     * @param context
     * @return the stored status, or UNKNOWN if none was stored.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus readStatus = PlaylistManagerStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes; valueOf needs the stored string to
        // be the exact name of a constant.
        SharedPreferences sp =
                context.getSharedPreferences(
                        "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            readStatus =
                    PlaylistManagerStatus.valueOf(sp.getString("STATUS",
                            PlaylistManagerStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    /**
     * Create an Intent to load a playlist
     *
     * @param context  the calling context/activity
     * @param filename the name of the file from which to load the playlist
     * @return the Intent to pass to {@link android.content.Context#startService(android.content.Intent)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio498803_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra would get one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * These helpers see only the stored status, so they reflect the last state written by any
     * instance, not intents still waiting in the queue.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus currentStatus =
                readStatus(context);

        return currentStatus == PlaylistManagerStatus.LOADING
                || currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus currentStatus =
                readStatus(context);

        return currentStatus == PlaylistManagerStatus.SAVING || currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Shared leading part of every ACTION_ string, each of which continues with either action. or
     * broadcast.; the EXTRA_ keys use EXTRA_PREFIX instead.
     */
    public static String getActionPrefix() {
        return "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.";
    }

    /**
     * The shared playlist is static, so it outlives each service instance; ACTION_EXPAND and
     * ACTION_SAVE read it.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio498803_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Writes the playlist to an app-private file, replacing any earlier content, then broadcasts
     * PLAYLIST_SAVED with the filename or an error. A null playlist or a null or empty name skips
     * the write and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true, so any path that never reaches the write counts as a failure.
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            if (this.playlistFile != null) {
                try {
                    this.playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
                    // Cleared once the write begins and set back by either catch block.
                    error = false;

                    DataOutputStream dos = null;
                    try {
                        // Buffered stream over openFileOutput; the DataOutputStream is what
                        // PlaylistFile.write receives.
                        dos = new DataOutputStream(
                                new BufferedOutputStream(
                                        openFileOutput(filename,
                                                Context.MODE_PRIVATE)));
                        this.playlistFile.write(dos);

                        this.playlistFile.state = Playlist.PlaylistFile.State.FINISHED;
                    } catch (IOException e) {
                        error = true;
                        this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        // Rethrown after marking FAILED so the outer catch logs it; error is
                        // already true at this point.
                        throw e;
                    } finally {
                        // dos stays null if openFileOutput threw, so there is nothing to close.
                        // close runs even when flush throws, and an IOException from either
                        // reaches the outer catch and marks the save as failed even after a
                        // complete write.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        // An outcome broadcast is sent on every call, including calls with invalid input.
        if (!error) {
            setStatus(PlaylistManagerStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes before returning, unlike
     * apply.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;

        SharedPreferences sp =
                getSharedPreferences(
                        "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, so callers set the failing status first.
     * The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained in onCreate, before any onHandleIntent, because every result is sent through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file state is left unchanged; otherwise a pending or running load is
        // marked CANCELLED.
        if (this.status != PlaylistManagerStatus.SAVING) {
            if (this.playlistFile != null &&
                    (this.playlistFile.state == Playlist.PlaylistFile.State.PENDING ||
                            this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        // Only a pending or running expander is cancelled; a finished one is left as is.
        if (this.expander != null &&
                (this.expander.state == Playlist.Expander.State.PENDING ||
                        this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets a working status first,
     * then a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always supplies 0,
                // which disables it.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, which has no filename extra when the name is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel flag takes precedence over a result, even one set after the load
                    // finished; the shared playlist is then not replaced.
                    if (this.cancelled ||
                            ((this.playlistFile != null && this.playlistFile.isCancelled()) ||
                                    (this.expander != null && this.expander.isCancelled()))) {

                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(ACTION_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting, so a receiver that reacts by requesting an
                        // expand or save finds the new playlist.
                        sharedPlaylist = loadedPlaylist;

                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);

                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        // Reached when the file was stale, missing or unreadable, or was cancelled
                        // or failed without the cancel being seen above; the status extra tells
                        // which.
                        Intent bcast = new Intent();
                        bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, this.status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Expands the current shared playlist; without a prior load or setSharedPlaylist
                // there is nothing to expand.
                Playlist loadedPlaylist = sharedPlaylist;
                if (loadedPlaylist != null) {
                    // Id captured before expansion for the error broadcasts below.
                    String savePlaylistId = loadedPlaylist.id;

                    // Each resource id defaults to 0 when absent; all four are read as
                    // string-array resources through getStringArray.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after an expand needs the flag and a filename that is not empty. A
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);

                    Playlist expandedPlaylist = null;

                    // A cancel flagged before expansion starts reports CANCELLED_EXPANDING without
                    // building anything.
                    if (this.cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                        broadcastError(null, loadedPlaylist.id);
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            // A new Expander for each request, given the source playlist's id and
                            // name.
                            this.expander =
                                    new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.expander != null) {
                                String[] trackFiles =
                                        r.getStringArray(filesResId);
                                String[] trackTitles =
                                        r.getStringArray(titlesResId);
                                String[] trackDescriptions =
                                        r.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        r.getStringArray(trackTypesResId);

                                // The current index, play and repeat modes and position of the
                                // source playlist are copied to the expander before the tracks are
                                // added and build runs.
                                this.expander.currentIndex = loadedPlaylist.currentIndex;
                                this.expander.playMode = loadedPlaylist.playMode;
                                this.expander.repeatMode = loadedPlaylist.repeatMode;
                                this.expander.position = loadedPlaylist.position;

                                expandedPlaylist =
                                        this.expander.addTracks(trackFiles,
                                                trackTitles,
                                                trackDescriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build, through onStartCommand or onDestroy, is
                    // reported here ahead of any result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                        broadcastError(null, savePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // AudioService is told first, then the shared playlist is replaced and
                        // ACTION_PLAYLIST_EXPANDED is sent with only the id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent bcast = new Intent();
                        bcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        sharedPlaylist = expandedPlaylist;

                        bcast.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                        broadcastManager.sendBroadcast(bcast);

                        // The save runs afterwards on the same worker thread, so EXPANDED is
                        // followed by SAVING and then SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Loaded playlist wasn't expanded
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, savePlaylistId);
                    }
                } else {
                    // With no shared playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when savePlaylist then rejects a null playlist or
                // filename.
                setStatus(PlaylistManagerStatus.SAVING);

                savePlaylist(sharedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // 'cancelled' is signalled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
     * effect during a running load or expand instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Sets the service flag, the current file's state and the expander's cancel, then
                // asks the service to stop. Nothing resets the flag for the rest of this instance.
                this.cancelled = true;

                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, a cancel included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action for loading a playlist. The file and maximum age should be specified
     * by the intent's extras {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS}.
     * <p/>
     * After the manager completes loading the playlist it will broadcast the event for the
     * new playlist to all components of this App
     */
    public static final String ACTION_LOAD =
            "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.action.LOAD";
    /**
     * Action for expanding an already loaded playlist.
     * <p/>
     * After the manager completes expanding the loaded playlist it will broadcast the
     * event for the new playlist to all components of this App
     */
    public static final String ACTION_EXPAND =
            "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.action.EXPAND";
    /**
     * Save request: the filename extra names the file, and the shared playlist is what gets
     * written.
     */
    public static final String ACTION_SAVE =
            "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
     * see them; each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.ERROR";

    /**
     * Every extra key is this prefix plus a name; it is not the prefix that getActionPrefix
     * returns.
     */
    private static final String EXTRA_PREFIX =
            "com.melratia.fullsongwalkeraladin.PlaylistManager.extra.";
    /**
     * The maximum age (in milliseconds) of a file to be eligible for loading.
     * If the age exceeds the maximum, it's considered stale
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * File name should be the file to load/save.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * Name of the manager's current {@link PlaylistManagerStatus}.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /**
     * Public extras: the playlist id that result broadcasts carry, and the inputs that an expand
     * request reads.
     */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
