/*
 * Robolectric tests of AudioCacheService, AudioCacheMap and the player screen that drives them.
 * Each test gets a fresh AppHost, a loopback HttpServer on a free port that serves the bundled
 * wav, an HTML page, a 404 or a slow stream, and a receiver that records every cache broadcast in
 * seen. Tests start work through context-menu groups, started intents or direct calls, let
 * host.runUntil pump services and the looper until a status or broadcast shows, then check the
 * cache directory, cache state and the service's foreground notification.
 */
package com.melratia.fullsongwalkeraladin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download cache: downloads, cancels and deletes from the player screen's context menu and
 * the cache service's intents, saving, loading and merging cache files, and the rules they rest
 * on. Tracks come from a loopback HTTP server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CacheTest {
    /**
     * The cache file that the service holds as currentFile once the screen is up, as the restart
     * test waits for.
     */
    private static final String FILE = "audio_cache.dat";
    /**
     * Prefixes joined to short names such as "FROM_URI" and "DOWNLOAD" to form the extra keys and
     * cache actions.
     */
    private static final String EXTRA = "com.melratia.fullsongwalkeraladin.extra.";
    private static final String ACTION = "com.melratia.fullsongwalkeraladin.AudioCache.action.";

    private AppHost host;
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    /**
     * Every non-slow track the server sends is these bytes, so a downloaded file can be compared
     * byte for byte.
     */
    private byte[] wav;
    /**
     * Every broadcast received, in order of arrival; seen(action) returns the first match.
     */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        wav = read(host.app.getAssets().open("audio/carpet_ride.wav"));
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // Each exchange runs on a pooled thread, so a slow response sleeping between writes does
        // not hold up a second request, as when two slow downloads run at once.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The receiver listens to the five cache broadcasts; the filter also lists
        // CATEGORY_DEFAULT so broadcasts carrying that category match.
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // AppHost has already dropped the old LocalBroadcastManager, so this registers on the
        // instance the app uses in this test.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // shutdownNow interrupts the handler threads, which ends a slow response's sleep.
        executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The slow response announces 1 << 20 = 1048576 bytes but writes at most 500 × 1000 =
        // 500000, one block each 20 ms over ten seconds, so its download stays running long enough
        // to be cancelled and never completes.
        if (path.startsWith("/slow")) {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.sendResponseHeaders(200, 1 << 20);
            OutputStream out = ex.getResponseBody();
            try {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // the test is over
            }
            ex.close();
            return;
        }
        // An .html path gets a short page sent as text/html, which the refused-type test expects
        // to end in ERROR; every other path gets the wav.
        boolean page = path.endsWith(".html");
        byte[] body = page ? "<html></html>".getBytes() : wav;
        ex.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/x-wav");
        // A path containing "missing" answers 404, still with a body of the declared length.
        ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The player screen with its playlist loaded and the remote track pointed at the test server.
     */
    private Audio498803 screen(String remotePath) {
        // setup takes the activity through create, start and resume; five rows mean the playlist
        // has loaded.
        Audio498803 screen = Robolectric.buildActivity(Audio498803.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        host.runUntil(() -> rows.getChildCount() == 5);
        // The track at index 3 is the one the menu items act on, so its uri is pointed at the test
        // server.
        Audio498803_PlaylistManager.getSharedPlaylist().getItem(3).uri = base + remotePath;
        return screen;
    }

    /**
     * The item reaches the screen as if chosen from a row's context menu; its id is 3 and the
     * group picks the action: the tests use 12 to download, 11 to download and play, 13 to cancel,
     * 14 to play and 19 to delete.
     */
    private static void select(Audio498803 screen, int group) {
        RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItem.Status status(String uri) {
        return cache().getItem(uri).status;
    }

    private Intent seen(String action) {
        for (Intent intent : seen) {
            // Matching the part after the last dot lets "ERROR" find the broadcast whose action
            // ends in ".ERROR".
            if (intent.getAction().endsWith("." + action)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadFromMenuThenDelete() throws Exception {
        Audio498803 screen = screen("/music/desert_wind.wav");
        String uri = base + "/music/desert_wind.wav";
        select(screen, 12);
        host.runUntil(() -> seen("DOWNLOADED") != null);
        File file = new File(cache().getPath(uri));
        // The download is stored in the cache directory, not beside the track's url path.
        assertEquals(AudioCacheMap.getDirectory(), file.getParent());
        assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, status(uri));
        assertTrue(cache().isDownloaded(uri));
        assertEquals(uri, seen("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // With no download left running, the service has left the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Asked again, the cached track is not downloaded and the service stays in the background.
        select(screen, 12);
        // READY is the status a request for an already cached track leaves.
        assertEquals(CacheItem.Status.READY, status(uri));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        select(screen, 19);
        host.runUntil(() -> seen("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(uri));
        // DELETED carries the removed file's path under TO_PATH.
        assertEquals(file.getPath(), seen("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadWithAutoplayPlaysTrack() {
        Audio498803 screen = screen("/music/desert_wind.wav");
        AudioService player = host.service(AudioService.class);
        // The player holds no playlist, as when it was started anew, so the play intent that
        // comes with the download has the screen's playlist loaded first.
        player.setPlaylist(null);
        select(screen, 11);
        host.runUntil(() -> player.getState() == AudioService.State.Playing);
        assertTrue(cache().isDownloaded(base + "/music/desert_wind.wav"));
        assertEquals("Desert Wind", player.getCurrentItem().title);
        // The autoplayed track is made the current one, index 3 of the loaded playlist.
        assertEquals(3, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void refusedTypeAndMissingFileEndInError() {
        String page = base + "/page.html";
        String missing = base + "/music/missing.wav";
        for (String uri : new String[] {page, missing}) {
            // The downloads are asked for by intent alone, without the screen.
            host.app.startService(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                    .putExtra(EXTRA + "FROM_URI", uri));
        }
        host.runUntil(() -> status(page) == CacheItem.Status.ERROR
                && status(missing) == CacheItem.Status.ERROR);
        assertNotNull(seen("ERROR"));
        assertFalse(cache().isDownloaded(page) || cache().isDownloaded(missing));
        // A refused or missing file leaves nothing behind in the cache directory.
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelRunningDownloadFromMenu() {
        Audio498803 screen = screen("/slow/desert_wind.wav");
        String uri = base + "/slow/desert_wind.wav";
        NotificationManager manager =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        select(screen, 12);
        // The progress of the running download is shown in the service's notification.
        host.runUntil(() -> progress(manager) != null);
        assertEquals(CacheItem.Status.DOWNLOADING, status(uri));
        assertEquals(new File(cache().getPath(uri)).getName(),
                progress(manager).extras.getString(Notification.EXTRA_TEXT));
        // The bar's maximum is the length the slow response announced, 1 << 20.
        assertEquals(1 << 20, progress(manager).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        select(screen, 13);
        host.runUntil(() -> status(uri) == CacheItem.Status.CANCELLED);
        // Cancelling also removes the partly written file.
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    private static Notification progress(NotificationManager manager) {
        Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // A notification with zero progress counts as none yet.
        return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0 ? n : null;
    }

    @Test
    public void syncOnRestartClearsAGoneDownloadAndMarksThePlayingTrack() {
        ActivityController<Audio498803> controller = Robolectric.buildActivity(Audio498803.class).setup();
        Audio498803 screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The wait also covers the service opening FILE, so the entry made below lands in that
        // file's map.
        host.runUntil(() -> rows.getChildCount() == 5 && cache().currentFile.equals(FILE));
        String uri = base + "/music/desert_wind.wav";
        Audio498803_PlaylistManager.getSharedPlaylist().getItem(3).uri = uri;
        // The track is marked downloaded under a file name that does not exist in the cache
        // directory.
        cache().cacheMap.setFileName(uri, "gone.wav");
        cache().setDownloaded(uri, true);
        select(screen, 14);
        host.runUntil(host.service(AudioService.class)::isPlaying);

        // Going through stop and restart makes the screen sync with the cache again, which finds
        // the file gone and, as the track is playing, marks it STREAMING.
        controller.pause().stop().restart();
        host.runUntil(() -> status(uri) == CacheItem.Status.STREAMING);
        assertFalse(cache().isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsInNewServiceInstance() {
        String uri = base + "/music/desert_wind.wav";
        AudioCacheService first = cache();
        first.setCurrentFile(FILE, false);
        first.setDownloaded(uri, true);
        first.setStatus(uri, CacheItem.Status.PAUSED);
        // A play position of 700 ms is one of the fields the save must keep.
        first.setPlayPosition(uri, 700);
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.runUntil(() -> seen("SAVED") != null);
        first.onDestroy();

        // A new process: no map in memory, a new service that loads the stored file.
        AudioCacheService.putCacheMap(FILE, null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // The second instance is driven directly, since AppHost still routes started intents to
        // the first one it created.
        second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", FILE), 0, 1);
        // The load runs off the main thread; the map shows in the static registry once it is read.
        host.runUntil(() -> AudioCacheService.getCacheMap(FILE) != null);
        second.setCurrentFile(FILE, false);
        CacheItem item = second.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(700, item.playPosition);
    }

    @Test
    public void screenMergesItsOwnCacheFileThenDeletesIt() throws Exception {
        String uri = base + "/music/desert_wind.wav";
        String screenFile = "Audio498803_cache.dat";
        // A map without a delete callback, written under the screen's own cache file name as if
        // left from an earlier run.
        AudioCacheMap stored = new AudioCacheMap(null);
        stored.setFileName(uri, "desert.wav");
        stored.setDownloaded(uri, true);
        stored.write(host.app, screenFile);
        // The track file really exists, so the merged entry points at a file on disk.
        File track = new File(AudioCacheMap.getDirectory(), "desert.wav");
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), wav);

        screen("/music/desert_wind.wav");
        File storedFile = host.app.getFileStreamPath(screenFile);
        // The screen loads its own file, merges it, broadcasts LOADED with that name and then
        // deletes the file.
        host.runUntil(() -> seen("LOADED") != null && !storedFile.exists());
        assertEquals(screenFile, seen("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache().isDownloaded(uri));
        assertEquals(track.getPath(), cache().getPath(uri));
        assertTrue(AudioCacheService.isNotFound(host.app, screenFile));
    }

    @Test
    public void foregroundWhileDownloadsRunAndPendingUriCountsOnce() {
        AudioCacheService cache = cache();
        String a = base + "/slow/a.wav";
        String b = base + "/slow/b.wav";
        // download returns true for every request, the repeated one included.
        assertTrue(cache.download(a));
        assertTrue(cache.download(a));
        assertTrue(cache.download(b));
        // The second request of the pending uri starts no second download.
        assertEquals(2, shadowOf(host.app).getAllStartedServices().size());
        // The first download moved the service to the foreground with the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        cancel(a);
        // While b still downloads, cancelling a does not take the service out of the foreground.
        host.runUntil(() -> status(a) == CacheItem.Status.CANCELLED && status(b) == CacheItem.Status.DOWNLOADING);
        assertFalse(shadowOf(cache).isForegroundStopped());
        cancel(b);
        host.runUntil(() -> status(b) == CacheItem.Status.CANCELLED);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    private void cancel(String uri) {
        host.app.startService(new Intent("com.melratia.fullsongwalkeraladin.FileDownloader.action.CANCEL",
                null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        AudioCacheService cache = cache();
        String uri = base + "/music/desert_wind.wav";
        // The download starts while other.dat is the current file, so its mark belongs to that
        // file.
        cache.setCurrentFile("other.dat", false);
        cache.download(uri);
        // Another cache file is opened before the download ends, as the screen does.
        cache.closeCache("other.dat");
        cache.setCurrentFile(FILE, false);
        host.runUntil(() -> seen("DOWNLOADED") != null);
        // The mark is read back from stored other.dat, not from the map now current.
        assertTrue(AudioCacheMap.read(host.app, "other.dat").isDownloaded(uri));
        assertFalse(cache.hasItem(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mergeTakesMissingTracksAndDownloadsAndDropsTheOtherFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records each file deletion as "from ok", so "[both true]" means exactly one
        // deletion, which succeeded.
        AudioCacheMap mine = new AudioCacheMap((from, to, ok) -> deleted.add(from + " " + ok));
        AudioCacheMap theirs = new AudioCacheMap(null);
        mine.setFileName("both", "mine.wav");
        mine.setDownloaded("both", true);
        mine.setStatus("later", CacheItem.Status.QUEUED);
        theirs.setFileName("both", "theirs.wav");
        theirs.setDownloaded("both", true);
        theirs.setFileName("later", "later.wav");
        theirs.setDownloaded("later", true);
        theirs.setStatus("new", CacheItem.Status.PAUSED);
        File dropped = new File(AudioCacheMap.getDirectory(), "theirs.wav");
        dropped.getParentFile().mkdirs();
        Files.write(dropped.toPath(), wav);

        // For "both" mine keeps its own file and the other copy is deleted; "later", only a status
        // in mine, takes their file and download; "new", only in theirs, is added with its status.
        mine.merge(theirs);
        // The deletion finishes later, so the test waits for the callback before checking.
        host.runUntil(() -> !deleted.isEmpty());
        assertEquals("[both true]", deleted.toString());
        assertFalse(dropped.exists());
        assertEquals("mine.wav", mine.getItem("both").fileName);
        assertEquals("later.wav", mine.getItem("later").fileName);
        assertTrue(mine.isDownloaded("later"));
        assertEquals(CacheItem.Status.PAUSED, mine.getStatus("new"));
    }
}
