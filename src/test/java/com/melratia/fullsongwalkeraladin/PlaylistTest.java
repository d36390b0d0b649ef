/*
 * Checks how the main screen gets its playlist and keeps it. Normally the playlist manager loads
 * the saved file, expands the playlist, saves it and broadcasts its status; when the playlist
 * cannot be expanded, the screen builds it from the bundled arrays instead. Tests wait on both the
 * adapter's playlist and the status the manager writes, since the two change at different times.
 * Cases covered are stop and restart, a file changed on disk, a stale file, a refresh from the
 * toolbar and the manager's error broadcasts.
 */
package com.melratia.fullsongwalkeraladin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's playlist: built from the bundled arrays or through the playlist manager (load,
 * expand, save), refreshed from the menu and kept across runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The file name, in the app's files folder, that the manager loads and saves.
     */
    private static final String FILE = "Audio498803_playlist.json";

    /**
     * The playlist bound to the screen's list adapter, or null before an adapter is set; the other
     * test classes use it too.
     */
    static Playlist playlistOf(Audio498803 screen) {
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? null : adapter.playlist;
    }

    private static PlaylistManagerStatus status(AppHost host) {
        return Audio498803_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedAgainOnRestart() {
        AppHost host = new AppHost();
        ActivityController<Audio498803> controller = Robolectric.buildActivity(Audio498803.class).setup();
        final Audio498803 screen = controller.get();
        // Waits for SAVED as well as a bound playlist, so the file exists when it is checked.
        host.runUntil(() -> playlistOf(screen) != null && status(host) == PlaylistManagerStatus.SAVED);
        final Playlist expanded = playlistOf(screen);
        assertEquals(5, expanded.getTrackCount());
        assertEquals("Full Song Walker Aladin", expanded.name);
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        screen.findViewById(R.id.next).performClick();
        // Next sets the current index to 0, which must survive the restart.
        host.runUntil(() -> expanded.getCurrentIndex() == 0);
        controller.pause().stop().restart();
        // A new Playlist object is bound after the restart, loaded from the file, and it must keep
        // index 0 and the track order.
        host.runUntil(() -> playlistOf(screen) != expanded && status(host) == PlaylistManagerStatus.SAVED);
        assertEquals(0, playlistOf(screen).getCurrentIndex());
        assertEquals("Carpet Ride", playlistOf(screen).getItem(2).title);
    }

    @Test
    public void reloadedPlaylistInAnotherOrderKeepsThePlayingTrackCurrent() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Audio498803> controller = Robolectric.buildActivity(Audio498803.class).setup();
        final Audio498803 screen = controller.get();
        final AudioService service = host.service(AudioService.class);
        host.runUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() > 0
                && status(host) == PlaylistManagerStatus.SAVED);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.runUntil(service::isPlaying);
        // Deleting the file first means the wait below ends only on a save made by this stop.
        host.app.deleteFile(FILE);
        controller.pause().stop();
        host.runUntil(() -> host.app.getFileStreamPath(FILE).exists() && status(host) == PlaylistManagerStatus.SAVED);

        JSONObject file = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        JSONArray tracks = file.getJSONObject("playlist").getJSONArray("tracks");
        Object first = tracks.get(0);
        // Swaps the first two tracks in the saved JSON, so the playing track, at index 0 before,
        // sits at index 1 in the file.
        tracks.put(0, tracks.get(1)).put(1, first);
        Files.write(host.app.getFileStreamPath(FILE).toPath(), file.toString().getBytes("UTF-8"));
        final Playlist before = playlistOf(screen);
        controller.restart();
        host.runUntil(() -> playlistOf(screen) != before && status(host) == PlaylistManagerStatus.SAVED);
        // The reloaded playlist has the playing item at its new position 1, and the service's
        // playlist follows it.
        assertEquals(service.getCurrentItem(), playlistOf(screen).getItem(1));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void staleFileIsExpandedFromTheBundledArraysInstead() throws Exception {
        FileOutputStream out = new AppHost().app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // savedTimeMillis is 90,000,000 ms, or 25 hours, in the past; the manager reports this
        // file as STALE and the screen ends with five expanded tracks rather than the file's empty
        // list.
        out.write(("{\"savedTimeMillis\":" + (System.currentTimeMillis() - 90000000L)
                + ",\"playlist\":{\"id\":\"Audio498803/playlist_935606_672877_498803\",\"tracks\":[]}}").getBytes());
        out.close();
        AppHost host = new AppHost();
        // Registered before the screen is built, so the broadcast from the first load is caught.
        List<String> statuses = record(host, Audio498803_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);

        final Audio498803 screen = Robolectric.buildActivity(Audio498803.class).setup().get();
        host.runUntil(() -> playlistOf(screen) != null && status(host) == PlaylistManagerStatus.SAVED);
        assertEquals("[STALE]", statuses.toString());
        assertEquals(5, playlistOf(screen).getTrackCount());
    }

    @Test
    public void refreshSpinsUntilThePlaylistIsExpandedAgain() {
        AppHost host = new AppHost();
        final Audio498803 screen = Robolectric.buildActivity(Audio498803.class).setup().get();
        host.runUntil(() -> playlistOf(screen) != null && status(host) == PlaylistManagerStatus.SAVED);
        final Playlist before = playlistOf(screen);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // Refresh keeps its action view expanded while the manager works and collapses it once a
        // new playlist is bound.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> playlistOf(screen) != before);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, playlistOf(screen).getTrackCount());
    }

    /**
     * Makes Playlist.isExpandable report false, so the screen builds the playlist itself;
     * instrumentedPackages lets Robolectric apply this shadow to an app class.
     */
    @Implements(Playlist.class)
    public static class ShadowBundledPlaylist {
        @Implementation
        protected static boolean isExpandable(Context context) {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowBundledPlaylist.class, instrumentedPackages = "com.melratia.fullsongwalkeraladin.Playlist")
    public void notExpandablePlaylistIsBuiltByTheScreenWithoutRefresh() {
        AppHost host = new AppHost();
        Audio498803 screen = Robolectric.buildActivity(Audio498803.class).setup().get();
        host.runUntil(() -> true);

        Playlist playlist = playlistOf(screen);
        assertEquals(5, playlist.getTrackCount());
        assertEquals(Playlist.BUNDLED_FOLDER, playlist.folder);
        // The manager's status stays UNKNOWN because it never ran, and the refresh item is left
        // out of the menu.
        assertEquals(PlaylistManagerStatus.UNKNOWN, status(host));
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void managerReportsCancelledLoadAndFailedSave() {
        AppHost host = new AppHost();
        List<String> errors = record(host, Audio498803_PlaylistManager.ACTION_ERROR);
        Audio498803_PlaylistManager manager = Robolectric.buildService(Audio498803_PlaylistManager.class).create().get();

        // A cancel sent before the load makes that load end with CANCELLED_LOADING; start ids 1, 2
        // and 3 only need to differ.
        manager.onStartCommand(new Intent(Audio498803_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onStartCommand(Audio498803_PlaylistManager.createLoadIntent(host.app, FILE), 0, 2);
        host.runUntil(() -> errors.size() == 1);
        // With no shared playlist to write, the save ends with ERROR_SAVING.
        Audio498803_PlaylistManager.setSharedPlaylist(null);
        host.service(Audio498803_PlaylistManager.class).onStartCommand(
                new Intent(Audio498803_PlaylistManager.ACTION_SAVE).putExtra(
                        "com.melratia.fullsongwalkeraladin.PlaylistManager.extra.FILENAME", FILE), 0, 3);
        host.runUntil(() -> errors.size() == 2);
        assertEquals("[CANCELLED_LOADING, ERROR_SAVING]", errors.toString());
    }

    /**
     * The STATUS extras of the manager's broadcasts of an action, as they arrive.
     */
    private static List<String> record(AppHost host, String action) {
        final List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // A broadcast matches only if the filter lists every category it carries, so DEFAULT is
        // added for broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.melratia.fullsongwalkeraladin.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // The list fills as broadcasts arrive, which is why callers poll its size.
        return statuses;
    }
}
