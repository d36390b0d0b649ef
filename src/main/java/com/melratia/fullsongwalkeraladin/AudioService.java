package com.melratia.fullsongwalkeraladin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the playlist's asset folder, remote files
 * and live streams by url. Screens bind it (LocalBinder) and send it actions as start intents; it
 * reports through local broadcasts. At a track's end it goes on by the playlist's repeat and play
 * modes. A track that fails is tried again up to MAX_RETRIES times before the error is reported.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.melratia.fullsongwalkeraladin.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String BROADCAST_PREFIX = "com.melratia.fullsongwalkeraladin.broadcast.";
    private static final String EXTRA_PREFIX = "com.melratia.fullsongwalkeraladin.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";

    static final int MAX_RETRIES = 2;

    /**
     * The running service, for the playlist manager's calls from its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Failed tries of the current track since it last played.
     */
    int retryCount;
    /**
     * When set, a PLAY starts the track where the playlist's position stands; otherwise at 0.
     * It is set again after each PLAY.
     */
    private boolean continuePlayback = true;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private int startPosition;
    private AudioItem currentItem;
    private String nowPlayingText;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * A PLAY that waits for its playlist to be loaded: the playlist's id and the track to play.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * Called by the playlist manager when it has loaded a playlist; a PLAY that waits for it goes
     * on.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playPending(loadedPlaylist);
    }

    /**
     * Called by the playlist manager when it has expanded a playlist; a PLAY that waits for it
     * goes on.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playPending(expandedPlaylist);
    }

    private static void playPending(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = newPlaylist;
                        service.retryCount = 0;
                        service.continuePlayback = false;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            } else if (ACTION_PREVIOUS.equals(action)) {
                skip(false);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * A PLAY for another playlist that carries a PLAYLIST_LOAD_INTENT has that playlist loaded
     * first; the track is played once the manager hands it on.
     */
    private void onPlayIntent(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null && (playlist == null || !ObjectUtil.equal(playlist.id, playlistId))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            nowPlayingText = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        play(trackIndex);
    }

    /**
     * Plays the playlist's track at index; an index the playlist does not have plays the first
     * track in play order. The current track, paused, resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (state == State.Paused && prepared && index == playlist.getCurrentIndex()
                && AudioItem.same(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.next(Playlist.AdvanceMode.MANUAL)) {
            return;
        }
        if (!continuePlayback) {
            playlist.position = 0;
        }
        continuePlayback = true;
        startTrack();
    }

    /**
     * Prepares the playlist's current track, to start at the playlist's position.
     */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
        startPosition = playlist.position;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor file = getAssets().openFd(folder == null || folder.length() == 0
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        retryCount = 0;
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playlist.position = 0;
        if (playlist.next(Playlist.AdvanceMode.AUTO)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack();
        } else {
            String title = nowPlayingText;
            stop();
            broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                    getString(R.string.error_playing_track, title)));
        }
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            playlist.position = player.getCurrentPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (playlist != null) {
            playlist.position = 0;
        }
        setState(State.Stopped);
    }

    private void skip(boolean forward) {
        if (playlist != null && (forward ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous())) {
            playlist.position = 0;
            startTrack();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    State getState() {
        return state;
    }

    boolean hasTrack() {
        return prepared;
    }

    /**
     * The current track's length in milliseconds; -1 while none is prepared.
     */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Where playback of the current track stands in milliseconds; -1 while none is prepared.
     */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the current track comes over the network.
     */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            playlist.position = millis;
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    Playlist.PlayMode getPlayMode() {
        return playlist == null ? Playlist.PlayMode.SEQUENTIAL : playlist.playMode;
    }
}
