/*
 * Opens the player screen before each test, asks a row for its track info and reads back the
 * dialog that follows. For each lookup, pickTrackInfo, shownInfo and closeInfo run in that order:
 * the first opens the spinner, the second waits for the details dialog and flattens it into one
 * string, and the third closes that dialog so the next lookup gets a freshly prepared one. File
 * tracks take their tags from Robolectric's metadata shadow, keyed by asset offset or by url. The
 * live row is pointed at a loopback StreamServer, which is either running or already stopped. A
 * last test calls the status-line parser directly.
 */
package com.melratia.fullsongwalkeraladin;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.melratia.fullsongwalkeraladin.stubs.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The track info dialog: a row's "Track info" entry shows the spinner (dialog 3), then dialog 2
 * with the details of a bundled or remote file's tags or of a live stream's server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TrackInfoTest {
    /**
     * Five dialog rows given as triples of heading, line and text. shownInfo steps through them by
     * 3 and reads index i + 2 as the text, so each triple must keep that order.
     */
    private static final int[] ROWS = {
        R.id.artist_heading, R.id.artist_line, R.id.artist_text,
        R.id.album_heading, R.id.album_line, R.id.album_text,
        R.id.year_heading, R.id.year_line, R.id.year_text,
        R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
        R.id.description_heading, R.id.description_line, R.id.description_text };
    /**
     * The path is relative to the test's working directory; StreamServer reads the whole file when
     * it is constructed.
     */
    private static final Path WAV = Paths.get("src/main/assets/audio/lamp_light.wav");

    private AppHost host;
    private Audio498803 screen;
    private RecyclerView recycler;

    @Before
    public void openScreen() {
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio498803.class).setup().get();
        recycler = screen.findViewById(R.id.recycler);
        host.runUntil(() -> recycler.getChildCount() == 5);
    }

    /** Long-presses a row and picks the first entry of its menu, "Track info": the spinner shows. */
    private void pickTrackInfo(int row) {
        // The menu is built straight from the row's view. Item 0 is asserted to be "Track info",
        // so a reordered menu fails here instead of running some other action.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getChildAt(row).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals("Track info", info.getTitle().toString());
        screen.onContextItemSelected(info);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The spinner must already be showing right after the selection, before the looper runs,
        // so it is shown synchronously and the lookup finishes later.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
    }

    /**
     * Waits for dialog 2 and gives its title and rows joined by "|", "-" for a hidden row (its
     * heading, line and text all hidden).
     */
    private String shownInfo() {
        // While the lookup runs, the latest dialog is the spinner; the wait ends only once the
        // newest dialog is a showing AlertDialog.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder(
                ((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int i = 0; i < ROWS.length; i += 3) {
            TextView text = dialog.findViewById(ROWS[i + 2]);
            boolean visible = text.getVisibility() == View.VISIBLE;
            // A row counts as hidden only if its heading and line are hidden along with its text;
            // a row that is only partly hidden fails these checks.
            assertEquals(visible, dialog.findViewById(ROWS[i]).getVisibility() == View.VISIBLE);
            assertEquals(visible, dialog.findViewById(ROWS[i + 1]).getVisibility() == View.VISIBLE);
            // For example, a stream with only a description gives "Aladin Radio|-|-|-|-|The live
            // radio stream.".
            shown.append('|').append(visible ? text.getText() : "-");
        }
        return shown.toString();
    }

    /**
     * Closes dialog 2 with OK. Robolectric prepares a managed dialog only when it creates it
     * (Android does on every showDialog), so the test drops it for the next one to be prepared.
     */
    private void closeInfo() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    @Test
    public void fileTrackInfoShowsItsTags() throws Exception {
        // Each open asset has its own descriptor; its start offset in the apk names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset;
        try (AssetFileDescriptor file = host.app.getAssets().openFd("audio/walk_in_the_sand.wav")) {
            asset = "asset@" + file.getStartOffset();
        }
        addMetadata(asset, METADATA_KEY_TITLE, "Sand Walk (Live)");
        addMetadata(asset, METADATA_KEY_ARTIST, "Aladin Band");
        addMetadata(asset, METADATA_KEY_ALBUM, "Desert Songs");
        addMetadata(asset, METADATA_KEY_YEAR, "2019");
        // The remote file's tags, by its url (the metadata reader is Robolectric's: no request).
        addMetadata("http://localhost:8000/music/desert_wind.wav", METADATA_KEY_ARTIST, "Nomad Trio");

        pickTrackInfo(0);
        // The title tag replaces the playlist title, the year comes from the tag, and the
        // SHOUTcast row stays hidden for a file.
        assertEquals("Sand Walk (Live)|Aladin Band|Desert Songs|2019|-|A slow walk across the dunes.",
                shownInfo());
        closeInfo();
        pickTrackInfo(3);
        // With only an artist tag, the title falls back to the playlist name, and the album and
        // year rows are hidden.
        assertEquals("Desert Wind|Nomad Trio|-|-|-|A track fetched from the music server.", shownInfo());
    }

    @Test
    public void liveStreamInfoShowsServerFigures() throws Exception {
        // Capacity 8 and bitrate 128 reappear as "Maximum listeners: 8" and "Bitrate: 128 kbps" in
        // the expected text.
        StreamServer server = new StreamServer(WAV, 8, 128);
        server.setSong("Lamp Light, live");
        // This repoints row 4 in the shared playlist, so the app's lookup reaches this server.
        Audio498803_PlaylistManager.getSharedPlaylist().getItem(4).uri = server.url("/stream");
        try (InputStream listener = new URL(server.url("/stream")).openStream()) {
            // A successful read means the server has already counted this listener, because it
            // increments the count before sending the headers. The status line therefore reads 1
            // now, 1 peak and 1 unique.
            assertTrue(listener.read(new byte[100]) > 0);
            pickTrackInfo(4);
            assertEquals("Aladin Radio\n\nLamp Light, live|-|-|-|Stream is online\n"
                    + "Listeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 8\n"
                    + "Bitrate: 128 kbps|The live radio stream.", shownInfo());
        } finally {
            // Stopping the server in finally ends its streaming loop and frees the port even when
            // an assertion fails.
            server.stop();
        }
    }

    @Test
    public void streamWhoseServerIsDownShowsPlainInfoAndIsNotAskedAgain() throws Exception {
        StreamServer server = new StreamServer(WAV, 8, 128);
        String url = server.url("/stream");
        // Stopped before use, the server's port refuses connections, so the lookup gets no status
        // line.
        server.stop();
        Audio498803_PlaylistManager.getSharedPlaylist().getItem(4).uri = url;

        pickTrackInfo(4);
        assertNotNull(screen.trackInfoTask);
        assertEquals("Aladin Radio|-|-|-|-|The live radio stream.", shownInfo());
        // The screen records the url of the server it failed to reach.
        assertEquals(url, screen.lastHtml);
        closeInfo();

        pickTrackInfo(4);
        // The second lookup starts no task but still shows the same plain details.
        assertNull(screen.trackInfoTask);
        assertEquals("Aladin Radio|-|-|-|-|The live radio stream.", shownInfo());
    }

    @Test
    public void statusLineParsing() {
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>3,1,5,32,4,96,Song, with, commas</body></html>\n");
        // Fields are read in the order current, status, peak, maximum, unique and bitrate.
        // Everything after the sixth comma, including any further commas, is the song title.
        assertEquals("3 1 5 32 4 96 Song, with, commas", info.currentListeners + " "
                + info.streamStatus + " " + info.peakListeners + " " + info.maxListeners + " "
                + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
        // A trailing comma with nothing after it gives an empty title rather than null.
        assertEquals("", ShoutcastInfo.parse("0,0,0,0,0,0,").getSongTitle());
        // A missing title field, a field that is not a number, or a body without a status line
        // each make parse return null.
        assertNull(ShoutcastInfo.parse("3,1,5,32,4,96"));
        assertNull(ShoutcastInfo.parse("3,1,many,32,4,96,Song"));
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
    }
}
