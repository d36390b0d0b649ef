/*
 * Drives the main screen through Robolectric and checks, on the AudioService, that taps, menus and
 * track endings move the player through its states and keep the controls in step. Each test first
 * calls start, which waits until five rows are bound and the playlist manager reports SAVED, so
 * actions run against a ready playlist. Helpers read views by id and send long-press menu choices
 * as group and track pairs. playTrackThatEnds lets a track run to its end. Most steps wait on a
 * condition with host.runUntil rather than for a fixed time, because the service answers
 * asynchronously.
 */
package com.melratia.fullsongwalkeraladin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The player controls: play, pause, stop, next, previous, seek, repeat, shuffle and share, through
 * the screen and AudioService as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlayerTest {
    private AppHost host;
    private AudioService service;
    private Audio498803 screen;

    /**
     * Runs before each test, so each test gets a fresh AppHost and the AudioService it hands out;
     * the screen is built later so a test can choose the launching intent.
     */
    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    private ActivityController<Audio498803> start(Intent intent) {
        // setup takes the activity through create, start and resume; a null intent launches it
        // without extras.
        ActivityController<Audio498803> controller = Robolectric.buildActivity(Audio498803.class, intent).setup();
        screen = controller.get();
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Waiting on both conditions means later row clicks and menu picks find all five rows and
        // a playlist the manager has already saved.
        host.runUntil(() -> recycler.getChildCount() == 5
                && Audio498803_PlaylistManager.readStatus(host.app) == PlaylistManagerStatus.SAVED);
        return controller;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void select(int group, int track) {
        // The item id carries the track index and the group id selects what the screen does with
        // it; no real context menu is built.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Taps the row and waits until that track is current and playing, then advances the main
     * looper by AppHost.TRACK_MILLIS so the track reaches its end.
     */
    private void playTrackThatEnds(int track) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track).performClick();
        host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == track);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS));
        // Running started services and idling the looper again lets any work queued by the ending
        // be handled, so callers can assert the resulting state directly.
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedRowPlaysWithPauseButtonTitleAndDuration() {
        start(null);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.runUntil(service::isPlaying);

        // Pause and play swap: while playing, only pause shows.
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("Lamp Light", text(R.id.track_title));
        // The total time is the track length as minutes and seconds, and the seek bar's maximum is
        // the same length in milliseconds.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The AutoPlayTrack extra with value 2 starts track 2 without a tap.
        start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        host.runUntil(service::isPlaying);
        assertEquals("Carpet Ride", service.getNowPlayingText());
    }

    @Test
    public void pauseResumeAndStopFromButtonsMenuAndTrackMenu() {
        start(null);
        // Group 14 on track 0 starts playback, as the wait below confirms.
        select(14, 0);
        host.runUntil(service::isPlaying);

        click(R.id.pause);
        host.runUntil(service::isPaused);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // The paused time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        host.runUntil(service::isPlaying);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.runUntil(service::isStopped);
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // From the track menu, group 15 starts track 2, group 16 on a track that is not playing
        // leaves playback running, group 16 on the playing track pauses it, and group 17 stops it.
        select(15, 2);
        host.runUntil(service::isPlaying);
        select(16, 1);
        // With an always-true condition the wait ends at once; the state must still be Playing
        // because group 16 was chosen for track 1, not the playing track 2.
        host.runUntil(() -> true);
        assertEquals(AudioService.State.Playing, service.getState());
        select(16, 2);
        host.runUntil(service::isPaused);
        select(17, 2);
        host.runUntil(service::isStopped);
    }

    @Test
    public void nextAndPreviousGoThroughServiceOrMoveTheCursor() {
        start(null);
        // Track 3 plays first; next goes to Aladin Radio, next again to Walk in the Sand, and prev
        // goes back.
        select(14, 3);
        host.runUntil(service::isPlaying);
        click(R.id.next);
        host.runUntil(() -> service.isPlaying() && "Aladin Radio".equals(text(R.id.track_title)));
        click(R.id.next);
        host.runUntil(() -> service.isPlaying() && "Walk in the Sand".equals(text(R.id.track_title)));
        click(R.id.prev);
        host.runUntil(() -> service.isPlaying() && "Aladin Radio".equals(text(R.id.track_title)));

        // Once the service holds a playlist with another id, prev no longer reaches the service:
        // the screen's own cursor moves to index 2 after two clicks while the service still
        // reports Aladin Radio.
        Playlist mine = PlaylistTest.playlistOf(screen);
        Playlist other = new Playlist();
        other.id = "another screen";
        service.setPlaylist(other);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(2, mine.getCurrentIndex());
        assertEquals("Aladin Radio", service.getNowPlayingText());
    }

    @Test
    public void draggedSeekBarSeeksAndTrackMenuRestartsTrack() {
        start(null);
        select(14, 0);
        host.runUntil(service::isPlaying);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser true, as a drag would; 1200 ms shows as 0:01
        // since only whole seconds are shown.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        host.runUntil(() -> service.getPosition() == 1200);
        assertEquals("0:01", text(R.id.time_current));
        // Group 18 on the playing track seeks back to the start, so the position drops below 500
        // ms.
        select(18, 0);
        host.runUntil(() -> service.getPosition() < 500);
    }

    @Test
    public void trackEndGoesOnByRepeatModeAndShuffleOrder() {
        start(null);
        // Without repeat, the last track (index 4) ending stops the player.
        playTrackThatEnds(4);
        assertEquals(AudioService.State.Stopped, service.getState());

        // Repeat clicks cycle from off to one track, to all tracks, then back to off, each with a
        // toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        playTrackThatEnds(1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // With all-track repeat, track 4 ending wraps to index 0.
        playTrackThatEnds(4);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = service.getPlaylist();
        // Under shuffle the next track follows shuffleOrder, not the index: the track at shuffle
        // position 2 ending gives the one at position 3, and playback goes on.
        int track = playlist.shuffleOrder.get(2);
        playTrackThatEnds(track);
        assertEquals(playlist.shuffleOrder.get(3).intValue(), playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatAreShownSavedAndKeptAfterRestart() {
        ActivityController<Audio498803> controller = start(null);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // The shuffle button's tint while off is the reference for telling on from off.
        int offColor = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();

        click(R.id.indicator_shuffle);
        assertNotEquals(offColor, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
        // Menu items set the modes directly, so shuffle off restores the off tint.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(offColor, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        click(R.id.indicator_repeat);
        // One click from off gives one-track repeat; two more go through all tracks and back to
        // off.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        // A new screen after teardown must bring back shuffle and all-track repeat, last set from
        // the menu, in the playlist and on the repeat icon.
        controller.pause().stop().destroy();
        start(null);
        Playlist playlist = PlaylistTest.playlistOf(screen);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, playlist.playMode);
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatPlaysElseTheCurrentTrackElseTheTitleAndATrackFromItsMenu() {
        start(null);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing playing, share sends only the app title.
        assertEquals("Listening to Full Song Walker Aladin", sharedText());

        click(R.id.prev);
        host.runUntil(service::isPlaying);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Aladin Radio http://localhost:8000/stream", sharedText());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.runUntil(service::isStopped);
        // After a stop and an empty service playlist, prev only moves the screen's cursor, and
        // share then sends the current track, Desert Wind, with its address.
        service.setPlaylist(new Playlist());
        click(R.id.prev);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Desert Wind http://localhost:8000/music/desert_wind.wav", sharedText());

        // Group 4 on row 1 shares that row's track at once, by title only; goto_current_track with
        // nothing playing only shows a toast.
        select(4, 1);
        assertEquals("Listening to Lamp Light", sharedText());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        // Takes the next activity the screen started, so each share must start exactly one
        // activity to be read here.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playThatWaitsForItsPlaylistGoesOnOnceTheScreenHasExpandedIt() {
        start(null);
        // With the saved file deleted and the service holding no playlist, the play request
        // carries only the playlist id and a pending intent that loads the file; playback reaching
        // Carpet Ride shows the request went on once the playlist became available.
        host.app.deleteFile("Audio498803_playlist.json");
        service.setPlaylist(null);
        Intent load = Audio498803_PlaylistManager.createLoadIntent(host.app, "Audio498803_playlist.json");
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra("com.melratia.fullsongwalkeraladin.extra.PLAYLIST_ID", PlaylistTest.playlistOf(screen).id)
                .putExtra("com.melratia.fullsongwalkeraladin.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, 0)), 0, 1);
        host.runUntil(service::isPlaying);
        assertEquals("Carpet Ride", service.getNowPlayingText());
    }

    @Test
    public void failingTrackIsRetriedThenReportedOnScreen() {
        // Makes setting this track's data source throw an IOException in the shadow media player,
        // so every attempt fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/music/desert_wind.wav"),
                new IOException("unreachable"));
        start(null);
        select(14, 3);
        host.runUntil(() -> "Unable to play Desert Wind".equals(text(R.id.track_title)));
        assertEquals(AudioService.State.Stopped, service.getState());
        // The retries stop once retryCount reaches MAX_RETRIES, and the state is left Stopped.
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
    }
}
