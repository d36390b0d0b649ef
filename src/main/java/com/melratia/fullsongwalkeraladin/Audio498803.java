/*
 * Drives an Android screen that lists audio tracks and controls their playback through a bound
 * AudioService, while a bound AudioCacheService keeps records of downloaded copies. The playlist
 * is either built at once from bundled string arrays or, when expandable, obtained from
 * Audio498803_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts that PlaylistManagerReceiver handles. Each loaded or expanded result
 * replaces the playlist field and is passed to the audio service through updateServicePlaylist.
 * onStart binds both services and registers the receivers, and onStop undoes all of it. Shuffle
 * and repeat modes are stored in shared preferences and mirrored into both the activity's and the
 * service's playlist. Context-menu groups route a row to ringtone setting, sharing, a details
 * dialog or cache actions.
 */
package com.melratia.fullsongwalkeraladin;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This activity is its own click listener for the playback controls. It also receives row clicks
 * and context-menu requests from TrackListAdapter, which refreshPlaylistView constructs with this
 * activity in those roles.
 */
public class Audio498803
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener
{
    /**
     * Static, so one checker instance serves every instance of this screen; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Position of this class's name in the activity_000_classes array, found in onCreate by
     * prefixing each entry with the package name. It stays -1 if no entry matches, and it is
     * passed to ActivityTitles.getTitle when share text needs a fallback.
     */
    int activityIndex;

    /**
     * Together with permissionItemIndex, remembers which context-menu group (1 ringtone, 2
     * notification, 3 alarm) and which row wait on a permission answer. That answer arrives later
     * in onActivityResult or onRequestPermissionsResult. Both fields are -1 when nothing is
     * pending and are reset after every outcome.
     */
    private int permissionRequestCode;
    private int permissionItemIndex;
    private PlaybackMode playerType;
    private Toast toast;
    /**
     * Tint for active controls. secondaryColor is the muted tint for the inactive shuffle and
     * repeat indicators, and applyThemeColors recomputes both.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceStarted is set as soon as a bind is requested, so onStart does not
     * request a second bind while the first is still connecting.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Obtained through the LocalBinder in audioServiceConnection. It is unset until the connection
     * completes and cleared in onDestroy, which is why nearly every playback action checks it for
     * null.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. When the service connects holding an equivalent list, this field
     * is pointed at the service's own Playlist object, so index and state changes made by either
     * side are seen by both.
     */
    private Playlist playlist;
    /**
     * Feature switches read by buildTrackContextMenu, onContextItemSelected and
     * onCreateOptionsMenu; the constructor turns all five on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Set when the refresh animation is requested before onCreateOptionsMenu has found the refresh
     * item; onCreateOptionsMenu then starts it. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * True when the playlist comes from Audio498803_PlaylistManager rather than from bundled
     * arrays. onStop saves the playlist and onRestart reloads it only in that case.
     */
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, and unregistered and nulled in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync is tracked: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Control views are found lazily on first use and cached here. onStop nulls trackTitleView and
     * seekBar so they are looked up again after a restart, and playTrackAt nulls trackTitleView so
     * refreshPlaybackUi reloads the title.
     */
    @Nullable
    private TextView trackTitleView;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and is -1 when absent;
     * autoPlayPending asks for track 0 instead. Whichever of refreshPlaylistView or the service
     * connection first has both a playlist and the service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    @Nullable
    private ImageButton playButton;
    @Nullable
    private ImageButton pauseButton;
    @Nullable
    private SeekBar seekBar;
    @Nullable
    private TextView currentTimeView;
    @Nullable
    private TextView totalTimeView;
    /**
     * Track whose details dialog 3 is fetching. It is saved as "GettingTrackInfo" so a recreated
     * activity restarts the fetch, and it is cleared once the result is shown or the fetch is
     * cancelled.
     */
    @Nullable
    AudioItem pendingTrackItem;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * True while the details dialog (id 2) should be shown. The track* fields hold the dialog's
     * content and are saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    @Nullable
    private View trackInfoView;
    @Nullable
    String trackTitle;
    @Nullable
    String trackAlbum;
    @Nullable
    String trackArtist;
    @Nullable
    String trackYear;
    @Nullable
    String trackShoutcast;
    @Nullable
    String trackDescription;
    /**
     * Vertical scroll offset of the details dialog. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; newly fetched details reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running metadata or Shoutcast lookup, kept so the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    @Nullable
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose Shoutcast lookup returned no data. isNewHtml compares
     * against it, so reopening details for that stream shows empty info without a new lookup.
     * Saved under "LastBad7Html". Being volatile, a write from any thread is visible to the
     * others.
     */
    @Nullable
    volatile String lastHtml;
    /**
     * Last text passed to setTrackTitle, recorded even when the view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether the title must be
     * reloaded.
     */
    @Nullable
    private String statusText;
    /**
     * Toolbar swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int swatchColor;
    /**
     * Phase of the blinking elapsed-time label while paused; each blink tick applies it and then
     * flips it.
     */
    private boolean blinkVisible;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation;

    /**
     * Defaults in place before onCreate runs: no pending permission, stream playback, all menu
     * features on and no auto-play track. Both colors start equal until applyThemeColors replaces
     * them at the end of onCreate.
     */
    public Audio498803()
    {
        activityIndex = -1;
        permissionRequestCode = -1;
        permissionItemIndex = -1;
        playerType = PlaybackMode.STREAM;
        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceStarted = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        autoPlayTrack = -1;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
    }

    /**
     * Builds share text: the title, then in parentheses the non-empty artist, composer and album
     * joined by ", ", then the URI when the item is shareable. For example, title "Song", artist
     * "Ann", no composer, album "Best" and a shareable uri "u.mp3" give "Song (Ann, Best) u.mp3".
     * An untitled item falls back to its URI alone, and every result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(@Nullable AudioItem trackItem)
    {
        String nowPlaying = "";
        if (trackItem != null)
        {
            String trackName = trackItem.title;
            if (trackName != null && trackName.length() > 0)
            {
                String artistName = trackItem.artist;
                String composerName = trackItem.composer;
                String albumName = trackItem.album;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasComposerName = composerName != null && composerName.length() > 0;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;

                nowPlaying = trackName;
                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays "Song".
                if (hasArtistName || hasComposerName || hasAlbumName)
                {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtistName)
                    {
                        nowPlaying = nowPlaying + artistName;
                        if (hasComposerName)
                        {
                            nowPlaying = nowPlaying + ", " + composerName;
                        }
                        if (hasAlbumName)
                        {
                            nowPlaying = nowPlaying + ", " + albumName;
                        }
                    }
                    else if (hasComposerName)
                    {
                        nowPlaying = nowPlaying + composerName;
                        if (hasAlbumName)
                        {
                            nowPlaying = nowPlaying + ", " + albumName;
                        }
                    }
                    else if (hasAlbumName)
                    {
                        nowPlaying = nowPlaying + albumName;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // A shareable item gets its URI after a space. An untitled item takes the branch
                // below instead, which uses the URI alone.
                if (trackItem.isShareable())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + trackItem.uri;
                }
            }
            else if (trackItem.uri != null && trackItem.uri.length() > 0)
            {
                nowPlaying = trackItem.uri;
            }
        }
        // A null item still yields the listening_to text, formatted with an empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts or finishes the storage-permission step for setting a row as a sound. type is the
     * context-menu group and doubles as the permission request code. With permission already
     * granted, setItemAsSound runs at once. Otherwise the result comes back through
     * onRequestPermissionsResult, possibly after a rationale dialog.
     */
    private void requestWriteStorageForItem(int type, int itemIndex)
    {
        int permissionCheck;

        // Stored first because the dialog handlers and the permission callback read these fields
        // rather than the arguments.
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request is made only after the
            // user confirms. Both the negative button and cancelling clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is 1, 2 or 3 here, matching the cases in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Audio498803.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
                return;
            }
            else
            {
                // Passing type as the request code lets onRequestPermissionsResult pick the sound
                // type from it. The pending fields stay set for that callback.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (type)
            {
                // Group numbers map to RingtoneManager's sound types, 3 to TYPE_ALARM. This matches
                // getSoundTypeLabel and onRequestPermissionsResult.
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared on every granted path, including a type outside 1 to 3 that matched no case
            // and set nothing.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks Audio498803_PlaylistManager to load the saved file Audio498803_playlist.json, passing
     * maxAge as the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED local broadcast handled by PlaylistManagerReceiver. onCreate passes 0
     * while track details are showing or pending, and one day otherwise.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylistIntent;

        loadPlaylistIntent = new Intent(
                "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.action.LOAD", null,
                this, Audio498803_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.melratia.fullsongwalkeraladin.PlaylistManager.extra.FILENAME",
                "Audio498803_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.melratia.fullsongwalkeraladin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadPlaylistIntent);
    }

    /**
     * Shows the details dialog for an item, adding Shoutcast data when present. The lookup state
     * is cleared right away. The dialog work is then posted to handler, so it runs on that
     * handler's thread even when called from a task callback. The posted code closes progress
     * dialog 3, fills the track* fields and shows dialog 2, whose onPrepareDialog reads them.
     */
    private void showTrackInfo(AudioItem item, @Nullable ShoutcastInfo radioInfo)
    {
        final AudioItem finalItem;
        final ShoutcastInfo finalRadioInfo;

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            finalItem = item;
            finalRadioInfo = radioInfo;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String lineEnd;
                    String newTrackTitle;
                    String newTrackShoutcast;

                    removeDialog(3);
                    // The comparison with empty() is by reference, not by equals. For a stream
                    // whose item title is "Radio" and whose song title is "Tune", the dialog title
                    // becomes "Radio", a blank line, then "Tune".
                    if (finalRadioInfo == null || finalRadioInfo == ShoutcastInfo.empty())
                    {
                        newTrackTitle = finalItem.title;
                        newTrackShoutcast = "";
                    }
                    else
                    {
                        lineEnd = System.getProperty("line.separator");
                        if (finalRadioInfo.getSongTitle().length() > 0)
                        {
                            newTrackTitle = finalItem.title
                                    + lineEnd + lineEnd
                                    + finalRadioInfo.getSongTitle();
                        }
                        else
                        {
                            newTrackTitle = finalItem.title;
                        }
                        // The Shoutcast block lists online or offline status (any nonzero
                        // streamStatus counts as online), current and unique listeners, peak and
                        // maximum listeners, and bitrate, one per line.
                        newTrackShoutcast = getString(
                                finalRadioInfo.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineEnd
                                + getString(R.string.metadata_current_listeners,
                                    finalRadioInfo.currentListeners, finalRadioInfo.uniqueListeners)
                                + lineEnd
                                + getString(R.string.metadata_peak_listeners,
                                    finalRadioInfo.peakListeners)
                                + lineEnd
                                + getString(R.string.metadata_max_listeners,
                                    finalRadioInfo.maxListeners)
                                + lineEnd
                                + getString(R.string.metadata_bitrate,
                                    finalRadioInfo.bitrate);
                    }

                    trackTitle = newTrackTitle;
                    trackShoutcast = newTrackShoutcast;
                    // Artist, album and year are blanked so values from a previously shown track
                    // cannot reappear; onPrepareDialog hides empty fields.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = finalItem.description;
                    // Fresh details start scrolled to the top; only a restored dialog keeps its
                    // old offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the primary color for SHUFFLE and with the muted secondary
     * color for SEQUENTIAL. Any other mode takes the default branch, which sets its own muted
     * filter and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlayMode playlistMode)
    {
        int primaryColor;

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    primaryColor = secondaryColor;
                    break;
                case SHUFFLE:
                    primaryColor = this.primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a play mode everywhere it lives: the activity playlist, the service's playlist, the
     * shuffle indicator and the PLAYLIST_MODE preference that getShuffleMode reads. When
     * shuffling, the service list copies the activity's order so both play the same sequence. For
     * example, a 10-entry order is copied into a 10-track service list, while a 12-track service
     * list shuffles itself.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, @Nullable String message)
    {
        Playlist serviceList;
        if (playlist != null)
        {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE)
            {
                // The activity list is shuffled first so its fresh order is what gets copied into
                // the service list below.
                playlist.shuffle();
            }
        }

        serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE)
            {
                boolean didCopy = false;
                if (playlist != null && playlist.shuffleOrder != null)
                {
                    // The copy is made only when the service list is empty or the sizes match, so
                    // the order always has one entry per service track.
                    if (serviceList.tracks == null || serviceList.tracks.size() == 0
                        || playlist.shuffleOrder.size() == serviceList.tracks.size())
                    {
                        // A new ArrayList gives the service its own copy, so a later reshuffle of
                        // one list does not reorder the other.
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        didCopy = true;
                    }
                }

                if (!didCopy)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPrefs();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to storage before returning.
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent, while the on-screen buttons pass a message
        // that is shown as a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state: the repeat-one icon in the primary color for ONE_TRACK and the plain
     * repeat icon in the primary color for ALL_TRACKS. OFF, and any mode reaching the default
     * branch, get the plain icon in the muted secondary color.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int primaryColor;

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    primaryColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    primaryColor = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtil.getColorAttribute(this,
                            R.attr.colorPrimary));
                    primaryColor = this.primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity playlist and the indicator, then stores
     * it in the REPEAT_MODE preference that getRepeatMode and the menu check marks read. Unlike
     * setPlaylistMode, no order is rebuilt.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, @Nullable String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPrefs();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Builds and shows a two-button support AlertDialog. cancelHandler runs on back or an outside
     * touch; both callers reset the pending permission in the negative path and in the cancel
     * path.
     */
    @SuppressWarnings("SameParameterValue")
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener yesButtonHandler,
            DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog confirmDialog;
        android.support.v7.app.AlertDialog.Builder dialogBuilder;

        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesButtonHandler);
        // The negative button shares the handler of the positive one.
        dialogBuilder.setNegativeButton(android.R.string.cancel, yesButtonHandler);
        dialogBuilder.setOnCancelListener(cancelHandler);
        confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Shows exactly one of the play and pause buttons. The flag is first narrowed, so a service
     * playing some other playlist still leaves the play button visible on this screen.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for that name. CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(@Nullable String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * A non-null URI counts as new unless it equals the last stream URI whose lookup failed. With
     * no failure recorded, every non-null URI is new.
     */
    private boolean isNewHtml(@Nullable String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * First step when the app may not write system settings: a confirmation dialog whose positive
     * button opens the system write-settings screen with request code 50. onActivityResult picks
     * up code 50 and continues with requestWriteStorageForItem.
     */
    private void requestWriteSettingsForItem(int type, int itemIndex)
    {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent;

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this application
                                // only.
                                intent.setData(Uri.parse("package:com.melratia.fullsongwalkeraladin"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });

    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when the playlists differ.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Returns without touching the service when the lists differ and the service's list is not
        // the same playlist as newPlaylist; the PlaylistManagerReceiver callers then hand the list
        // over themselves when startSame is true. A service with no list gets newPlaylist
        // directly, without index matching.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // The activity list counts as equal to the service list when it is the same object
                // or all ten compared fields match. Only a differing list goes through the index
                // search below.
                boolean areEqual = true;
                if (playlist != serviceList)
                {
                    if (playlist != null)
                    {
                        if (!ObjectUtil.equal(serviceList.type, playlist.type)
                                || !ObjectUtil.equal(serviceList.id, playlist.id)
                                || !ObjectUtil.equal(serviceList.name, playlist.name)
                                || !ObjectUtil.equal(serviceList.folder, playlist.folder)
                                || !ObjectUtil.equal(serviceList.playMode, playlist.playMode)
                                || !ObjectUtil.equal(serviceList.currentIndex, playlist.currentIndex)
                                || !ObjectUtil.equal(serviceList.repeatMode, playlist.repeatMode)
                                || !ObjectUtil.equal(serviceList.previousIndex, playlist.previousIndex)
                                || !ObjectUtil.equal(serviceList.tracks, playlist.tracks)
                                || !ObjectUtil.equal(serviceList.shuffleOrder, playlist.shuffleOrder))
                        {
                            areEqual = false;
                        }
                    }
                    else
                    {
                        areEqual = false;
                    }
                }
                if (!areEqual)
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only if the new list holds the item the
                    // service is actually playing at that index. Otherwise that item is searched
                    // for in the new list, first by equals and then by uri.
                    int trackIndex = serviceList.getCurrentIndex();
                    // Example: the service plays "b.mp3" at index 2, but the new list holds that
                    // item at index 4. The equals scan finds 4 and the new list is pointed there.
                    // If neither scan finds it, trackIndex stays -1 and the new list keeps its own
                    // index.
                    if (trackIndex == -1
                            || !AudioItem.same(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (trackItem != null)
                        {
                            if (newPlaylist.tracks != null)
                            {
                                int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (trackItem.equals(newPlaylist.tracks.get(i)))
                                    {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1)
                            {
                                String sourceTrackUri = trackItem.uri;
                                if (newPlaylist.tracks != null && sourceTrackUri != null)
                                {
                                    int size = newPlaylist.tracks.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        // The URI scan ignores case, so "A.MP3" and "a.mp3" match.
                                        if (sourceTrackUri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri))
                                        {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's current player state before it is
                // installed.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The retry counter is reset whenever a list is installed.
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast, created with empty text on first use, is reused for every message, so successive
     * messages go through the same Toast object. Null or empty messages are ignored.
     */
    @SuppressWarnings("SameParameterValue")
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colors. With -1, the primary color contrasts with the toolbar theme color;
     * any other value is used as the primary color directly. Because Color.WHITE is -1 as an int,
     * a white title color from onToolbarSwatchReady also takes the theme path. The secondary color
     * is the theme color muted toward the primary, or equals the primary when no toolbar_theme
     * attribute exists.
     */
    private void applyThemeColors(int swatchColor)
    {
        int toolbarTheme;
        int color;

        if (swatchColor == -1)
        {
            // Without a toolbar_theme attribute the primary color stays as it was, which on the
            // first call is the constructor's value.
            toolbarTheme = ThemeUtil.getResourceAttribute(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                swatchColor = ThemeUtil.getThemeColor(this,
                        toolbarTheme);
                color = ThemeUtil.getContrastingColor(swatchColor);
                this.primaryColor = color;
            }
        }
        else
        {
            this.primaryColor = swatchColor;
        }

        color = primaryColor;
        secondaryColor = color;
        // The theme is read again so the secondary color comes from the theme color even when a
        // swatch color was passed in.
        toolbarTheme = ThemeUtil.getResourceAttribute(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            swatchColor = ThemeUtil.getThemeColor(this,
                    toolbarTheme);
            color = ThemeUtil.getMutedColor(swatchColor, primaryColor);
            secondaryColor = color;
        }

        // Play, pause, previous, next and both time labels take the primary color. Shuffle and
        // repeat start muted until their update methods retint them for the current modes.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * type is a RingtoneManager sound type (ringtone, notification, alarm), not a menu group.
     * Checks run in order: storage, playlist, item, live stream, phone. The first one that fails
     * shows a long toast and stops.
     */
    private void setItemAsSound(int itemIndex, int type)
    {
        // The item comes from the activity playlist; an invalid index leaves it null and leads to
        // the could-not-get toast. On success SetRingtoneService receives the item, the playlist
        // folder and the RingtoneManager type. Its outcome comes back as a RINGTONE_SET or ERROR
        // broadcast to SetRingtoneReceiver.
        AudioItem item;
        Intent intent;

        item = null;
        // Read-only storage also fails here.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(itemIndex))
        {
            item = playlist.getItem(itemIndex);
        }
        if (item != null)
        {
            // Live streams are refused for every sound type, with the type's label in the message.
            if (item.trackType.isLiveStream())
            {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone type needs a phone; notification and alarm sounds are allowed on
            // devices without telephony.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.melratia.fullsongwalkeraladin.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.melratia.fullsongwalkeraladin.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.melratia.fullsongwalkeraladin.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the total-duration label, looking the view up once and caching it. A missing view is
     * skipped without error.
     */
    @SuppressWarnings("SameParameterValue")
    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Plays a row by index. The activity list moves to the index, and the item is checked through
     * the adapter's playlist. The service then receives the activity playlist and a play intent
     * carrying the index. Nothing is sent when the index has no item or the service is not
     * connected.
     */
    private void playTrackAt(int trackIndex)
    {
        AudioItem item;
        Intent intent;

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        item = null;
        // recyclerView is assigned in onCreate, before any click can reach here.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null)
        {
            item = adapter.playlist.getItem(trackIndex);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setContinuePlayback(false);
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melratia.fullsongwalkeraladin.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi treat the title as
                // missing and load the service's now-playing text.
                trackTitleView = null;
                // When unbound, the same play intent is used to bind, and serviceStarted stops
                // onStart from binding again; the connection callback then refreshes the UI. When
                // already bound, the UI is refreshed right away.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Writes the elapsed-time label, looked up once and cached. The cached view is also the one
     * blinkHelper and stopBlinking act on.
     */
    @SuppressWarnings("SameParameterValue")
    private void setCurrentTimeText(@NonNull String currentTimeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three RingtoneManager types and
     * never a menu group number.
     */
    @NonNull
    @SuppressWarnings("SameParameterValue")
    private String getSoundTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Sets the title line, recording the text in statusText first so it reaches the saved state
     * even before the view exists.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks Audio498803_PlaylistManager to rebuild the playlist from the bundled track arrays and
     * to save it afterwards. A playlist built with the fixed id, the stored shuffle and repeat
     * modes and this class name is placed in the manager's static shared slot before the service
     * starts. The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent;

        intent = new Intent(
                "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio498803_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio498803/playlist_935606_672877_498803";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio498803_PlaylistManager.setSharedPlaylist(builder.build());

        // Resource ids are sent rather than the arrays themselves; they name the same four arrays
        // onCreate reads for a bundled list.
        intent.putExtra("com.melratia.fullsongwalkeraladin.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio498803_track_files);
        intent.putExtra("com.melratia.fullsongwalkeraladin.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio498803_track_titles);
        intent.putExtra("com.melratia.fullsongwalkeraladin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio498803_track_descriptions);
        intent.putExtra("com.melratia.fullsongwalkeraladin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio498803_track_types);
        intent.putExtra("com.melratia.fullsongwalkeraladin.PlaylistManager.extra.FILENAME",
                "Audio498803_playlist.json");
        intent.putExtra("com.melratia.fullsongwalkeraladin.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Runs a CacheSyncTask once both the playlist and the cache service are there, cancelling one
     * that still runs.
     */
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null)
        {
            if (cacheSyncTask != null)
            {
                // cancel(true) also interrupts the old task's thread if it is running, and its
                // loops check isCancelled between rows.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads the playlist and
            // both services through it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Brings the list view in line with the current playlist. It attaches or updates the adapter,
     * starts a cache sync, scrolls to the saved position and consumes any pending auto-play. It
     * runs when the playlist is built, loaded or expanded.
     */
    private void refreshPlaylistView()
    {
        TrackListAdapter adapter;
        int listIndex;
        boolean startSame;
        SharedPreferences prefs;

        if (recyclerView == null)
        {
            return;
        }

        // Set the adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else
        {
            adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        // Restore the last scroll position.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The position is read from this activity's own preferences file, where
            // savePreferences wrote it, not from the shared AudioActivity file.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Start a pending auto play track, unless the service is
            // paused on this same playlist.
            if (autoPlayTrack >= 0)
            {
                startSame = playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack is 3 and the service is paused on another list, so track
                // 3 starts. If the service is playing, or paused on this same list, nothing
                // starts. In every case the request is dropped afterwards.
                if (audioService.isStopped() || (audioService.isPaused() && !startSame))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                startSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !startSame))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Nothing was pending, so both flags are left as they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes. Its name is not specific to
     * this class, unlike the file getPreferences uses for the scroll position.
     */
    @Nullable
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.melratia.fullsongwalkeraladin.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode from REPEAT_MODE, defaulting to OFF when unset. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * to the playlist, then the service, then OFF is reached only when no preferences object is
     * returned.
     */
    @NonNull
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs;

        repeatMode = null;
        prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    @NonNull
    private Playlist.PlayMode getShuffleMode()
    {
        Playlist.PlayMode shuffleMode;
        SharedPreferences prefs;

        shuffleMode = null;
        prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.PlayMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.playMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getPlayMode();
            }
            else
            {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported phone type of
     * NONE counts as no service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view if the menu already exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, to
     * this activity's preferences. The first fully visible position is -1 when no row is
     * completely visible, as with an empty list, and is stored as 0. Nothing is saved without a
     * layout manager.
     */
    private void savePreferences()
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and plays a playlist that isSameAs this screen's.
     * Most controls and every service broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runtime write-settings checks exist only from Android M; older versions always count as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    /**
     * Bound in onStart and in playTrackAt. On connect it reconciles the two playlists, restarts
     * the blink for paused playback, runs any pending auto-play and retints the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Playlist serviceList;

            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Paused playback of this list makes the elapsed-time label blink. The running flag is
            // checked first so a second blink chain is not posted.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
            {
                if (blinkHelper != null && !blinkHelper.running)
                {
                    blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.intervalMillis);
                    blinkHelper.running = true;
                }
            }

            if (playlist != null && audioService != null)
            {
                serviceList = audioService.getPlaylist();
                // A service with no tracks gets the activity's list. An equivalent list is
                // replaced by the service's own object, so the activity and adapter follow the
                // service's index and state. A different non-empty list is left in place.
                if (serviceList == null || serviceList.getTrackCount() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setContinuePlayback(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    playlist = serviceList;

                    audioService.retryCount = 0;
                    audioService.setContinuePlayback(false);

                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Auto-play also runs here because the playlist may have been ready before the
                // service connected. Clearing both flags keeps refreshPlaylistView from starting
                // it a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * The deferred request is cleared even when no refresh item exists yet.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. The seek bar
     * is looked up on every call, and nothing happens if the layout has none. While the service
     * plays this playlist the controls reflect its track; otherwise they are reset to the idle
     * no_track state and the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is reloaded only when the cached view is gone or the recorded text is
                // missing or equals no_track, so a status or error text already showing is kept.
                if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int playbackPosition = audioService.getPosition();
                String currentPositionString = "0:00";
                // -1 from the service means no position yet, which is shown as 0:00 with the bar
                // at 0.
                if (playbackPosition != -1)
                {
                    seekBar.setProgress(playbackPosition);
                    currentPositionString = TimeFormatter.format(playbackPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentPositionString);

                int playbackDuration = audioService.getDuration();
                String totalPositionString = "0:00";
                if (playbackDuration != -1)
                {
                    totalPositionString = TimeFormatter.format(playbackDuration);
                }
                setTotalTimeText(totalPositionString);

                // Starts the once-per-second progress chain; progressUpdater reposts itself only
                // while the service plays.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Each refresh installs a new listener in place of the old one. It seeks only for user
            // drags and only while this playlist plays, though the label follows any drag.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Progress set by this class's own setProgress calls also reaches this
                            // method, with fromUser false, and is ignored.
                            if (!fromUser)
                            {
                                return;
                            }
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current playlist in the manager's shared slot and asks it to write
     * Audio498803_playlist.json; the manager reports back with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent(
                "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.action.SAVE", null,
                this, Audio498803_PlaylistManager.class);
        intent.putExtra("com.melratia.fullsongwalkeraladin.PlaylistManager.extra.FILENAME",
                "Audio498803_playlist.json");
        Audio498803_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Bound in onStart. On connect it makes "audio_cache.dat" the service's current cache file,
     * asks AudioCacheLoader to merge the per-screen cache file into it, and then starts a cache
     * sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            {
                AudioCacheService cacheService = audioCacheService;
                String filename = "audio_cache.dat";
                if (filename != null && filename.length() > 0)
                {
                    // With a cache map loaded, switching files saves and closes the open file
                    // first. When no file is open, or no map is loaded, the new file is set
                    // without that step.
                    if (cacheService.cacheMap != null)
                    {
                        if (!filename.equals(cacheService.currentFile))
                        {
                            if (cacheService.currentFile != null && cacheService.currentFile.length() > 0) {
                                cacheService.saveCache(cacheService.currentFile);
                                cacheService.closeCache(cacheService.currentFile);
                                cacheService.setCurrentFile(filename, false);
                            }
                            else
                            {
                                cacheService.setCurrentFile(filename, true);
                            }
                        }
                    }
                    else
                    {
                        cacheService.setCurrentFile(filename, false);
                    }
                }
            }

            {
                AudioCacheService cacheService = audioCacheService;
                // Hands the per-screen cache file to AudioCacheLoader with MERGE_AND_DELETE,
                // unless isNotFound reports it for this service or it is already the open cache.
                String filename = "Audio498803_cache.dat";
                if (filename != null && filename.length() > 0)
                {
                    if (!AudioCacheService.isNotFound(cacheService, filename))
                    {
                        if (!filename.equals(cacheService.currentFile))
                        {
                            Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                            mergeIntent.putExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME",
                                    filename);
                            mergeIntent.putExtra(
                                    "com.melratia.fullsongwalkeraladin.extra.MERGE_AND_DELETE", true);
                            cacheService.startService(mergeIntent);
                        }
                    }
                }
            }

            startCacheSync();
        }

        // cacheSyncTask is set to null, so the next startCacheSync creates a new task without
        // cancelling this one.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSyncTask = null;
        }
    };

    /**
     * Blinks the elapsed-time label while paused: each run applies blinkVisible and flips it.
     * Callers start it by posting its runnable after intervalMillis and setting running;
     * stopBlinking removes the runnable and leaves the label visible.
     */
    private PeriodicRunner blinkHelper = new PeriodicRunner(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed label once per second during playback. It reposts itself
     * only while the service reports playing, so pausing or stopping ends the chain. It returns
     * early if the service or the seek bar reference is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar == null)
            {
                return;
            }

            int playbackPosition = audioService.getPosition();
            if (playbackPosition != -1)
            {
                seekBar.setProgress(playbackPosition);
                setCurrentTimeText(TimeFormatter.format(playbackPosition));
            }
            else
            {
                // -1 is passed straight to the seek bar, while the label reads 0:00.
                seekBar.setProgress(playbackPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Does nothing until the elapsed-time view has been looked up, since the blink only ever
     * changes that view.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.handler.removeCallbacks(blinkHelper.runnable);
            blinkHelper.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrackAt.
     */
    @Override
    public void onTrackClicked(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Fills the long-press menu for one row. Each entry's group id selects the action and its item
     * id carries the row position, which onContextItemSelected reads back. Rows outside the
     * playlist get no entries, and the ringtone entry also needs telephony.
     */
    @Override
    public void buildTrackContextMenu(ContextMenu menu, int position)
    {
        AudioItem trackItem;

        if ((playlist != null) && playlist.isValidIndex(position))
        {
            trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                // A row with no item gets a generic header and no details entry, but the sound and
                // share entries can still be added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio498803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names from the activity_000_classes array, the same array onCreate searches to set
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage-permission step runs next with the same group and row. If
     * writing is still not allowed, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (permissionItemIndex != -1))
                    {
                        requestWriteStorageForItem(permissionRequestCode, permissionItemIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Handles the control buttons. Play hands the activity playlist to the service and starts the
     * current index, or 0 without a playlist. Previous and next go through the service only while
     * it plays this list. Otherwise they just move the local index and redraw the rows, or show a
     * toast when there is no playlist.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melratia.fullsongwalkeraladin.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melratia.fullsongwalkeraladin.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads the stored mode, not the playlist's field, so it flips what the
                // menu and the indicator show.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Acts on a row's context entry. The item id is the row position and the group id the action.
     * Groups 1 to 3 set sounds through the permission flow, 4 shares, 6 opens details, and 11 to
     * 13 download or cancel. Groups 14 and 15 play, 16 pauses, 17 stops, 18 restarts and 19
     * deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackPosition;
        Intent shareIntent;
        Intent intent;
        String shareText;
        AudioItem trackItem;

        trackPosition = menuItem.getItemId();
        // Entries without a position, with item id -1, are passed to the superclass.
        if (trackPosition == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // Write-settings access is secured before storage access. Each step may wait
                    // for user input and resumes through onActivityResult or
                    // onRequestPermissionsResult.
                    if (canWriteSettings())
                    {
                        requestWriteStorageForItem(1, trackPosition);
                    }
                    else
                    {
                        requestWriteSettingsForItem(1, trackPosition);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStorageForItem(2, trackPosition);
                    }
                    else
                    {
                        requestWriteSettingsForItem(2, trackPosition);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStorageForItem(3, trackPosition);
                    }
                    else
                    {
                        requestWriteSettingsForItem(3, trackPosition);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    shareIntent = null;

                    if (playlist != null)
                    {
                        trackItem = playlist.getItem(trackPosition);
                        if (trackItem != null)
                        {
                            shareText = buildNowPlayingText(trackItem);
                            // An empty text falls back to listening_to with the screen title from
                            // ActivityTitles.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(
                                                        this,
                                                        activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null)
                    {
                        // The item is only recorded here; showing dialog 3 triggers
                        // onPrepareDialog, which starts the lookup.
                        pendingTrackItem = trackItem;

                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
                    {
                        // Download then play. The PLAY intent carries the position, playlist id,
                        // the manager's action prefix, the title and a PendingIntent that reloads
                        // the playlist file. The whole PLAY intent is wrapped in a second
                        // PendingIntent, which is handed to the download as its autoplay intent.
                        // Separate request codes from RequestCodeGenerator keep the two
                        // PendingIntents from matching each other.
                        int requestCode = RequestCodeGenerator.next();
                        String trackTitle = trackItem.title;
                        intent = new Intent("com.melratia.fullsongwalkeraladin.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.melratia.fullsongwalkeraladin.extra.TRACK_INDEX",
                                trackPosition);
                        intent.putExtra("com.melratia.fullsongwalkeraladin.extra.PLAYER_TYPE", 0);
                        intent.putExtra("com.melratia.fullsongwalkeraladin.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.melratia.fullsongwalkeraladin.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio498803_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            intent.putExtra("com.melratia.fullsongwalkeraladin.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio498803_PlaylistManager.createLoadIntent(
                                this, "Audio498803_playlist.json");
                        intent.putExtra("com.melratia.fullsongwalkeraladin.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.melratia.fullsongwalkeraladin.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY", true);
                                intent.putExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(trackPosition);
                    // Plain download with no autoplay; live streams and non-downloadable items are
                    // skipped.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "com.melratia.fullsongwalkeraladin.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null)
                    {
                        AudioCacheService service = audioCacheService;
                        String fromUri = trackItem.uri;
                        // A cancel goes to FileDownloader only for a track whose cache status is
                        // QUEUED or DOWNLOADING, together with a timestamp and the cache file that
                        // is currently open.
                        if (service.cacheMap != null && fromUri != null && fromUri.length() > 0)
                        {
                            CacheItem.Status status = service.cacheMap.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent(
                                        "com.melratia.fullsongwalkeraladin.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI",
                                        fromUri);
                                cancelIntent.putExtra("com.melratia.fullsongwalkeraladin.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra(
                                        "com.melratia.fullsongwalkeraladin.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(trackPosition);
                break;
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause applies only when the row is the current track of the playlist the
                    // service plays; otherwise the entry does nothing. Stop below follows the same
                    // rule.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition))
                    {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition))
                    {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restart. For the playing track it seeks to 0 and resets the stored position. For any
            // other track only the cache service's stored position is reset, which needs the cache
            // service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean didRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition))
                    {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPlayPosition(playlist.getTrackUri(trackPosition), 0);
                        }
                        didRefresh = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPlayPosition(playlist.getTrackUri(trackPosition), 0);
                            didRefresh = true;
                        }
                    }

                    if (didRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or, when the cache service is not bound, through a
            // DELETE intent.
            case 19:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(trackItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent;
                            cacheIntent = new Intent(
                                    "com.melratia.fullsongwalkeraladin.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI",
                                    trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen: toolbar title, the inflated music controls and their click listeners, the
     * track list, and the restored dialog and status state. The playlist is then either requested
     * from the manager or built at once from bundled arrays. Last come the volume stream, an ad,
     * the display rotation and the theme colors.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        String[] activityClasses;
        String myClassName;
        String packageName;
        int classIndex;

        setToolbarTitle(R.string.Audio498803_activity_title);

        ViewStub viewStub;

        ImageButton prevButton;
        ImageButton nextButton;
        ImageButton shuffleButton;
        ImageButton repeatButton;

        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // ViewStub.inflate replaces the stub in the hierarchy; the stub is hidden only if no
            // view came back.
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Example: with the package "com.melratia.fullsongwalkeraladin", an array entry
        // "Audio498803" matches this class, and its position becomes activityIndex.
        if (activityIndex == -1) {
            activityClasses = getResources().getStringArray(
                    R.array.activity_000_classes);
            myClassName = this.getClass().getName();

            packageName = getPackageName() + ".";
            for (classIndex = 0; classIndex < activityClasses.length; classIndex++) {
                if (myClassName.equals(packageName + activityClasses[classIndex])) {
                    activityIndex = classIndex;
                    break;
                }
            }
        }
        boolean trackInfoShowing = false;
        if (savedInstanceState != null)
        {
            // trackInfoShowing also becomes true when a details fetch was pending, so the playlist
            // below is loaded with a zero max age.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoShowing = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            //Restore current Activity instance state information.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // -1 when the extra is absent, meaning no auto-play.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        }

        //If the playlist manager is not already loading or
        //expanding the playlist, get the playlist now.
        autoPlayPending = false;
        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (!Audio498803_PlaylistManager.isLoadingOrExpanding(this))
        {
            //A playlist that is not expandable is built
            //from the bundled track arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A zero max age is passed while track details are showing or pending; otherwise
                // the limit is one day.
                loadPlaylist((trackInfoShowing
                        || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Resources resources = getResources();
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio498803/playlist_935606_672877_498803";
                builder.source = Playlist.Builder.Source.BUNDLED;
                // These are the same four arrays that expandPlaylist passes to the manager by
                // resource id.
                builder.addTracks(
                        resources.
                                getStringArray(R.array.Audio498803_track_files),
                        resources.
                                getStringArray(R.array.Audio498803_track_titles),
                        resources.
                                getStringArray(R.array.Audio498803_track_descriptions),
                        resources.
                                getStringArray(R.array.Audio498803_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // The bundled list is complete now, so the view is refreshed immediately instead
                // of waiting for a broadcast.
                refreshPlaylistView();
            }
        }
        else
        {
            //On a fresh start, check whether the playlist
            //is expandable.
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these two flags; after recreation the restored
                // values are kept.
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }
            //If the expansion is still going, start the
            //progress animation on the refresh menu item.
            if (Audio498803_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Display an ad.
        AdManager.showContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        {
            WindowManager windowManager;
            Display display;

            windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
            display = windowManager.getDefaultDisplay();
            if (display != null)
            {
                displayRotation = display.getRotation();
            }
        }

        // -1 asks for colors derived from the toolbar theme; onToolbarSwatchReady later applies
        // the title color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the details dialog, built around the inflated audio_track_info view and kept in
     * trackInfoView so onPrepareDialog can fill it; OK and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final ProgressDialog infoDialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                return dialogBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling tears down only when a lookup exists. removeDialog discards
                        // the dialog, so the next showDialog(3) creates and prepares a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return infoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins the share item to the bar when sharing is enabled, and keeps
     * the refresh item only when needRefreshAction is set. A refresh requested earlier through
     * startProgressWhenReady starts once the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        MenuItem menuItem;

        inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running details lookup and drops the service reference before destruction;
     * unbinding is handled in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle entries leave result false, so the superclass handler still runs and its return
     * value decides. Repeat entries take effect only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        result = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Share text prefers the service's now-playing text unless it equals no_track,
            // followed by the current item's URI when shareable. Without a service track, the
            // playlist's current item is used. When neither yields text, the screen title is used.
            case R.id.share:
            {
                Intent shareIntent;
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null)
                    {
                        if (nowPlayingItem.isShareable())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + nowPlayingItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it afterwards.
                savePreferences();
                expandPlaylist();
                result = true;
                break;
            }
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        if (!result)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position and track state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();

        retainingConfig = false;
    }

    /**
     * For dialog 2, fills the saved fields: the heading, divider and value of artist, album, year,
     * Shoutcast and description are shown together when the field has text and hidden together
     * otherwise. For dialog 3, starts the lookup suited to the pending item, or removes the dialog
     * when none is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        View lineView;
        TextView textView;
        View headingView;
        TextView valueView;

        switch (id)
        {
            case 2:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // The title row is always shown, falling back to track_has_no_title.
                            if ((trackTitle != null) && (trackTitle.length() > 0))
                            {
                                textView.setText(trackTitle);
                            }
                            else
                            {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valueView != null)
                            {
                                valueView.setText(trackArtist);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valueView != null)
                            {
                                valueView.setText(trackAlbum);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valueView != null)
                            {
                                valueView.setText(trackYear);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (valueView != null)
                            {
                                valueView.setText(trackShoutcast);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (valueView != null)
                            {
                                valueView.setText(trackDescription);
                                valueView.setVisibility(View.VISIBLE);
                                // The scroll position is restored via post, after layout, because
                                // before layout the lineView has no content height to scroll into.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (valueView != null)
                            {
                                valueView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null)
                {
                    final AudioItem getInfoItem = pendingTrackItem;
                    //Live streams get their details from the stream's
                    //server, other tracks from their own metadata.
                    if (getInfoItem.trackType.isLiveStream())
                    {
                        // A stream whose URI is recorded as failed skips the network and shows the
                        // item with empty Shoutcast data.
                        if (isNewHtml(getInfoItem.uri))
                        {
                            pendingTrackItem = getInfoItem;
                            ShoutcastInfoTask.Listener shoutcastCallback =
                                    new ShoutcastInfoTask.Listener()
                                    {
                                        @Override
                                        public void onShoutcastInfoLoaded(ShoutcastInfo info)
                                        {
                                            if (info == null)
                                            {
                                                // A null result records this stream URI as failed,
                                                // so the next request for it skips the lookup.
                                                lastHtml = getInfoItem.uri;
                                            }
                                            showTrackInfo(getInfoItem, info);
                                        }
                                    };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(shoutcastCallback);
                            trackInfoTask = task;
                            task.execute(new String[] { getInfoItem.uri });
                        }
                        else
                        {
                            showTrackInfo(getInfoItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = getInfoItem;
                        TrackInfoTask.MetadataListener cb =
                                new TrackInfoTask.MetadataListener()
                                {
                                    @Override
                                    public void onMetadataLoaded(String title, String artist,
                                            String album, String year)
                                    {
                                        // The metadata callback closes the progress dialog itself
                                        // and shows dialog 2 directly, using the item's own title
                                        // when the metadata title is empty.
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(3);

                                        trackTitle = (title != null && title.length() > 0)
                                                ? title : getInfoItem.title;
                                        trackArtist = artist;
                                        trackAlbum = album;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = getInfoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };
                        if (getInfoItem.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(cb);
                            trackInfoTask = task;
                            try
                            {
                                String fromUri = getInfoItem.uri;
                                String folderName = playlist.folder;
                                // Assets are opened under the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (!(folderName == null || "".equals(folderName)))
                                {
                                    fromUri = folderName + "/" + fromUri;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(fromUri) });
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the details dialog still
                                // appears, showing the item's own title and description.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(getInfoItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(cb);
                            trackInfoTask = task;
                            task.execute(new String[] { getInfoItem.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item, the empty progress dialog is removed through a posted
                    // runnable, which runs after preparation has finished.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes, the same values
     * getShuffleMode and getRepeatMode return elsewhere.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mainMenuItem;
        SubMenu mainSubmenu;
        MenuItem subMenuItem;

        mainMenuItem = menu.findItem(R.id.shuffle_mode);
        if (mainMenuItem != null)
        {
            mainSubmenu = mainMenuItem.getSubMenu();
            if (mainSubmenu != null)
            {
                subMenuItem = mainSubmenu.findItem(
                        getShuffleMode() == Playlist.PlayMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        mainMenuItem = menu.findItem(R.id.repeat_mode);
        if (mainMenuItem != null)
        {
            mainSubmenu = mainMenuItem.getSubMenu();
            if (mainSubmenu != null)
            {
                // repeat_mode_off is preset, so a mode not listed in the switch checks the off
                // entry.
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = mainSubmenu.findItem(menuItemId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group passed by requestWriteStorageForItem. A grant sets the
     * stored row as the matching sound type, and a denial does nothing. The pending fields are
     * cleared afterwards in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Only for expandable playlists: the manager's last saved status decides whether to expand
     * again (EXPANDED) or reload the saved file with a one-day max age (SAVED). Any other status
     * changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            //Continue with the playlist according to the
            //playlist manager's last status.
            {
                PlaylistManagerStatus status =
                        Audio498803_PlaylistManager.readStatus(this);
                if (status == PlaylistManagerStatus.EXPANDED)
                {
                    expandPlaylist();
                }
                else if (status == PlaylistManagerStatus.SAVED)
                {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Marks that a configuration change is under way; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and status state under the keys onCreate reads back. The scroll offset is
     * stored only while details are showing and the view exists; otherwise onCreate reads its
     * default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        View view;

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //Pass on status text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to both services, registers the local receivers and refreshes the controls on every
     * start. onStop undoes each step, so the two calls must stay paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlaybackMode(this);
        
        // A bind is requested only when the service is neither bound nor already connecting.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            Intent intent = new Intent("com.melratia.fullsongwalkeraladin.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.melratia.fullsongwalkeraladin.extra.PLAYER_TYPE", 0);
            
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.melratia.fullsongwalkeraladin.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            // Calling startService before bindService keeps the cache service running after this
            // screen unbinds in onStop.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track-change and error
        // broadcasts through LocalBroadcastManager, so only broadcasts sent within this app
        // arrive.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.melratia.fullsongwalkeraladin.broadcast.STATE_CHANGED");
            filter.addAction("com.melratia.fullsongwalkeraladin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melratia.fullsongwalkeraladin.broadcast.POSITION_CHANGED");
            filter.addAction("com.melratia.fullsongwalkeraladin.broadcast.TRACK_CHANGED");
            filter.addAction("com.melratia.fullsongwalkeraladin.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.melratia.fullsongwalkeraladin.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melratia.fullsongwalkeraladin.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // audioService may still hold the reference from an earlier connection, so the controls
        // are synced now as well as on connect.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, forgets the cached
     * views and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            //Save the playlist unless the playlist manager
            //is already saving or expanding it.
            if (!Audio498803_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // serviceStarted is reset along with serviceBound so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        //Stop the menu item progress wheel.
        stopRefreshAnimation();
    }

    /**
     * The title text color becomes the primary control color through applyThemeColors, regardless
     * of whether the swatch was used as the background.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextRgb)
    {
        LinearLayout controlsGroup;

        // Opaque white is not used as the controls background; the title color is
        // applied either way.
        if (rgb != Color.WHITE)
        {
            swatchColor = rgb;

            controlsGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsGroup != null)
            {
                controlsGroup.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(titleTextRgb);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Called by the base class to set this screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles AudioService broadcasts and ignores them all unless the service plays this playlist.
     * A state change updates the buttons, title, time and blink for Preparing, Playing, Paused or
     * Stopped, then redraws the rows. Position and now-playing broadcasts update their labels, and
     * errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioService.State audioState;
            String nowPlayingText;
            String errorMessage;
            String state;
            int seekPosition;
            String action;

            action = intent.getAction();

            //Ignore broadcasts while the service plays
            //another playlist.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.melratia.fullsongwalkeraladin.broadcast.STATE_CHANGED".equals(action))
            {
                state = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.STATE");
                // The STATE extra must name a State constant; valueOf throws for an unknown name
                // and for a missing extra.
                audioState = AudioService.State.valueOf(state);
                switch (audioState)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the bar and elapsed
                        // time to zero.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && !blinkHelper.running)
                        {
                            blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.intervalMillis);
                            blinkHelper.running = true;
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melratia.fullsongwalkeraladin.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra(
                            "com.melratia.fullsongwalkeraladin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.melratia.fullsongwalkeraladin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlayingText = intent.getStringExtra(
                        "com.melratia.fullsongwalkeraladin.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something else, incoming text is blanked, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.melratia.fullsongwalkeraladin.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.melratia.fullsongwalkeraladin.broadcast.ERROR".equals(action))
            {
                errorMessage = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the playlist in the
     * manager's shared slot with the stored modes, pass it to the service and refresh the list.
     * LOADED also saves it, syncs the controls and restarts the paused blink, while EXPANDED ends
     * the refresh animation. NOT_LOADED starts an expansion instead, and an expansion error ends
     * the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean startSame;
            PlaylistManagerStatus status;
            String statusString;
            Playlist.RepeatMode repeatMode;
            Playlist.PlayMode shuffleMode;
            Playlist expandedPlaylist;
            String action;

            action = intent.getAction();

            //The playlist has been loaded: use it as the activity
            //playlist and hand it to the audio service.
            if ("com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list or holds one equivalent to the old activity list, and in that case the
                // service is switched to the new list below.
                startSame = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                expandedPlaylist = Audio498803_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved right after loading, with the stored repeat and shuffle
                    // modes applied to it.
                    savePlaylist();

                    if (startSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinkHelper != null && !blinkHelper.running)
                        {
                            blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.intervalMillis);
                            blinkHelper.running = true;
                        }
                    }
                }
            }
            else if ("com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                //The playlist was not loaded. Expand it instead.
                expandPlaylist();
            }
            else if ("com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                startSame = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                expandedPlaylist = Audio498803_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {

            }
            else if ("com.melratia.fullsongwalkeraladin.Audio498803.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                statusString = intent.getStringExtra(
                        "com.melratia.fullsongwalkeraladin.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf requires a known status name. Saving and loading errors need no
                    // action here.
                    status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on storage and with what the service plays.
     * doInBackground returns true when any record changed, and onPostExecute then redraws the rows
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio498803 activity;

        CacheSyncTask() {}

        @Override
        protected Object doInBackground(Object[] params)
        {
            AudioCacheService audioCacheService;
            Playlist playlist;
            boolean refreshList;
            boolean sameList;
            boolean sameTrack;
            AudioItem serviceTrackItem;
            AudioItem playlistTrackItem;
            int trackCount;
            CacheItem item;
            CacheItem.Status cacheStatus;
            boolean isMounted;
            boolean onWifi;
            String fromUri;

            // Activity fields are read from the background thread through the activity reference
            // that startCacheSync sets before execute.
            playlist = activity.playlist;
            refreshList = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                audioCacheService = activity.audioCacheService;
                {
                    String state = Environment.getExternalStorageState();
                    // Read-only storage counts as mounted here, since cached files can still be
                    // read from it.
                    isMounted = Environment.MEDIA_MOUNTED.equals(state)
                            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                }
                // The Wi-Fi state decides whether queued downloads start during this pass.
                onWifi = ConnectivityUtil.isOnWifi();

                if (activity.audioService != null)
                {
                    sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (sameList)
                    {
                        serviceTrackItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another list, the comparison uses
                        // AudioItem.empty(); sameList is false then, so no row is treated as
                        // current.
                        serviceTrackItem = AudioItem.empty();
                    }

                    trackCount = activity.playlist.getTrackCount();
                    for (int j = 0; j < trackCount && !isCancelled(); j++)
                    {
                        playlistTrackItem = activity.playlist.getItem(j);
                        if (playlistTrackItem == null)
                        {
                            continue;
                        }
                        fromUri = playlistTrackItem.uri;
                        sameTrack = false;
                        if ((serviceTrackItem != null)
                                && (playlistTrackItem.uri != null)
                                && (serviceTrackItem.uri != null))
                        {
                            // Track identity compares normalized URIs, ignoring case.
                            sameTrack = AudioItem.normalizeUri(playlistTrackItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(serviceTrackItem.uri));
                        }
                        if (audioCacheService.hasItem(fromUri))
                        {
                            item = audioCacheService.getItem(fromUri);
                            // A record flagged downloaded whose file is missing, or whose storage
                            // is unmounted, loses the flag. A record with DOWNLOADED status but no
                            // flag gains the flag when the file exists, and falls back to NONE
                            // otherwise.
                            if (item.downloaded)
                            {
                                //The downloaded file is gone.
                                if (!(isMounted && activity.cacheFileExists(item.fileName)))
                                {
                                    audioCacheService.setDownloaded(fromUri, false);
                                    refreshList = true;
                                }
                            }
                            else if (item.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (isMounted && activity.cacheFileExists(item.fileName))
                                {
                                    audioCacheService.setDownloaded(fromUri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                }
                                refreshList = true;
                            }

                            cacheStatus = item.status;
                            //Queued downloads start once on Wi-Fi.
                            if (onWifi && cacheStatus == CacheItem.Status.QUEUED)
                            {
                                // Live streams and non-downloadable items are skipped even when
                                // queued.
                                if (playlistTrackItem.isDownloadable()
                                        && !playlistTrackItem.trackType.isLiveStream())
                                {
                                    audioCacheService.download(playlistTrackItem.uri);
                                }
                            }
                            //Tracks no longer playing are marked stopped.
                            else if ((cacheStatus == CacheItem.Status.PLAYING
                                    || cacheStatus == CacheItem.Status.STREAMING)
                                    && (!sameList || !sameTrack))
                            {
                                // A row counts as no longer playing when the service plays another
                                // list or another track.
                                audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                refreshList = true;
                            }
                        }
                        //Only the current track gets its play status updated.
                        if (sameList && sameTrack)
                        {
                            // The current row's record follows the service: STREAMING or PLAYING
                            // while it plays, and PAUSED while paused. In any other service state
                            // the record is left unchanged and no redraw is requested.
                            CacheItem.Status playStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playStatus = CacheItem.Status.STREAMING;
                                }
                                else
                                {
                                    playStatus = CacheItem.Status.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                playStatus = CacheItem.Status.PAUSED;
                            }
                            audioCacheService.setStatus(fromUri, playStatus);
                            refreshList = true;
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run, and rows whose files match
                    // their records are skipped.
                    trackCount = activity.playlist.getTrackCount();
                    for (int j = 0; j < trackCount && !isCancelled(); j++)
                    {
                        playlistTrackItem = activity.playlist.getItem(j);
                        if (playlistTrackItem != null)
                        {
                            fromUri = playlistTrackItem.uri;
                            if (audioCacheService.hasItem(fromUri))
                            {
                                item = audioCacheService.getItem(fromUri);
                                if (item.downloaded)
                                {
                                    if (isMounted && activity.cacheFileExists(item.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(fromUri, false);
                                }
                                else
                                {
                                    // Records neither flagged downloaded nor in DOWNLOADED status
                                    // need no file check.
                                    if (item.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (isMounted && activity.cacheFileExists(item.fileName))
                                    {
                                        audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed to Boolean, which onPostExecute casts and unboxes.
            return refreshList;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object refreshListObj)
        {
            boolean refreshList;
            RecyclerView.Adapter adapter;

            refreshList = (Boolean) refreshListObj;

            // A cancelled task leaves the list as it is.
            if (!isCancelled())
            {
                if (refreshList)
                {
                    if (activity.recyclerView != null)
                    {
                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
