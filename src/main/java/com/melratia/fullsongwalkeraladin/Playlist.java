package com.melratia.fullsongwalkeraladin;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the cursor that playback follows. The cursor moves by play mode
 * (in list order, or in shuffleOrder) and by repeat mode.
 */
public class Playlist {

    public enum Type {
        AUTOMATIC
    }

    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL: the listener asked for another track. AUTO: the current track has ended.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTO
    }

    /**
     * The asset folder the bundled tracks lie in.
     */
    static final String BUNDLED_FOLDER = "audio";

    private static Random random;

    String id;
    String name;
    /**
     * The asset folder of the playlist's bundled tracks.
     */
    String folder;
    Type type = Type.AUTOMATIC;
    String className;
    PlayMode playMode = PlayMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    int currentIndex = -1;
    int previousIndex = -1;
    List<AudioItem> tracks = new ArrayList<AudioItem>();
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Where playback of the current track stands, in milliseconds.
     */
    int position;

    Playlist() {
    }

    /**
     * The playlist a loaded file holds. context is the component that loaded it.
     */
    Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        className = json.optString("className", null);
        playMode = PlayMode.valueOf(json.optString("playMode", PlayMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        currentIndex = json.optInt("currentIndex", -1);
        previousIndex = json.optInt("previousIndex", -1);
        position = json.optInt("position", 0);

        JSONArray trackArray = json.optJSONArray("tracks");
        for (int i = 0; trackArray != null && i < trackArray.length(); i++) {
            JSONObject track = trackArray.optJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null),
                    AudioItem.TrackType.valueOf(track.optString("trackType")));
            item.artist = track.optString("artist", null);
            item.composer = track.optString("composer", null);
            item.album = track.optString("album", null);
            tracks.add(item);
        }

        JSONArray orderArray = json.optJSONArray("shuffleOrder");
        if (orderArray != null) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < orderArray.length(); i++) {
                shuffleOrder.add(orderArray.optInt(i));
            }
        }
    }

    /**
     * Readies what all playlists share: the random source of shuffle orders.
     */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the app's settings have the playlist go through the playlist manager, which loads,
     * expands and saves it, instead of the screen building it from the bundled arrays.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * The track of the arrays at index: a bundled track's file is its asset name.
     */
    static AudioItem createTrack(String[] files, String[] titles, String[] descriptions,
            String[] types, int index) {
        return new AudioItem(files[index], titles[index], descriptions[index],
                AudioItem.TrackType.valueOf(types[index]));
    }

    /**
     * Draws a new shuffle order: every track index once, in random order.
     */
    void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < getTrackCount(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the track after the current one, in list order or, in SHUFFLE, in shuffleOrder.
     * When a track has ended (AUTO), ONE_TRACK stays on it, and past the last track OFF stops
     * while ALL_TRACKS starts over. A listener's request (MANUAL) always moves, past the last track
     * to the first. Returns false, and stays, when there is no track to go to.
     */
    boolean next(AdvanceMode mode) {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int step = getStep(currentIndex) + 1;
        if (step >= count) {
            if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        setCurrentIndex(getIndexAt(step));
        return true;
    }

    /**
     * Moves to the track before the current one, from the first to the last. Returns false when
     * the playlist has no tracks.
     */
    boolean previous() {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        int step = getStep(currentIndex) - 1;
        setCurrentIndex(getIndexAt(step < 0 ? count - 1 : step));
        return true;
    }

    /**
     * Where a track index stands in play order; -1 for none.
     */
    private int getStep(int index) {
        List<Integer> order = getPlayOrder();
        return order == null ? index : order.indexOf(index);
    }

    private int getIndexAt(int step) {
        List<Integer> order = getPlayOrder();
        return order == null ? step : order.get(step);
    }

    /**
     * The shuffle order in SHUFFLE, drawn anew when it does not fit the tracks; null in
     * SEQUENTIAL.
     */
    private List<Integer> getPlayOrder() {
        if (playMode != PlayMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.size() != getTrackCount()) {
            shuffle();
        }
        return shuffleOrder;
    }

    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        previousIndex = currentIndex;
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < getTrackCount();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    int getTrackCount() {
        return tracks == null ? 0 : tracks.size();
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Builds a playlist on a screen: its settings, and its tracks from the bundled arrays.
     */
    public static class Builder {

        /**
         * Where the tracks' files lie: BUNDLED in the app's asset folder.
         */
        public enum Source {
            BUNDLED
        }

        String id;
        Type type = Type.AUTOMATIC;
        PlayMode playMode = PlayMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        Source source;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * A builder for a screen's playlist, which is named after the screen's title.
         */
        public Builder(Context context) {
            name = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(createTrack(files, titles, descriptions, types, i));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.type = type;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.folder = source == Source.BUNDLED ? BUNDLED_FOLDER : null;
            playlist.tracks.addAll(tracks);
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist as the app's files keep it: JSON with the playlist and the time it was saved.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        volatile State state = State.PENDING;
        long savedTimeMillis;
        private Playlist playlist;
        /**
         * The playlist that load read.
         */
        JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file of the app's files. A file that is not a saved playlist leaves the
         * state FAILED; a cancel while reading leaves it CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                if (!isCancelled()) {
                    state = State.RUNNING;
                }
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject fileJson = new JSONObject(text.toString("UTF-8"));
                savedTimeMillis = fileJson.getLong("savedTimeMillis");
                json = fileJson.getJSONObject("playlist");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its saved time.
         */
        void write(DataOutputStream out) throws IOException {
            savedTimeMillis = System.currentTimeMillis();
            try {
                JSONArray trackArray = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    trackArray.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("composer", item.composer)
                            .put("album", item.album)
                            .put("description", item.description)
                            .put("trackType", item.trackType.name()));
                }
                JSONObject playlistJson = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("className", playlist.className)
                        .put("playMode", playlist.playMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("previousIndex", playlist.previousIndex)
                        .put("position", playlist.position)
                        .put("tracks", trackArray);
                if (playlist.shuffleOrder != null) {
                    playlistJson.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(new JSONObject()
                        .put("savedTimeMillis", savedTimeMillis)
                        .put("playlist", playlistJson)
                        .toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the bundled arrays on the playlist manager's worker thread, carrying
     * the playback state copied into it. cancel() stops it between tracks.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        volatile State state = State.PENDING;
        int currentIndex = -1;
        PlayMode playMode = PlayMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int position;
        private final String id;
        private final String title;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The expanded playlist, or null when cancelled. A current index the new tracks do not
         * have is dropped.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = title;
            playlist.folder = BUNDLED_FOLDER;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(createTrack(files, titles, descriptions, types, i));
            }
            if (playlist.isValidIndex(currentIndex)) {
                playlist.currentIndex = currentIndex;
                playlist.position = position;
            }
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.FINISHED;
            return playlist;
        }
    }
}
