package com.cynelia.fartsoundsprank;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one soundboard with the one being played. The name is the playlist's path, such as
 * "Audio545598/playlist_987297_856181_545598"; its first part is the folder that holds the
 * playlist's asset tracks.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * How the playlist is brought up to date: MANUAL is by the screen's refresh action.
     */
    public enum UpdateMode {
        MANUAL
    }

    /**
     * Why the current track changes: MANUAL is a skip asked for by the user, COMPLETED is the end
     * of the track being played.
     */
    public enum ChangeReason {
        MANUAL,
        COMPLETED
    }

    private static Random random;

    public final String id;
    public final String name;
    public final String folder;
    public String description;
    public String artwork;
    public String version;
    public String category;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The player's position in the current track, in milliseconds.
     */
    public int savedPosition;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        int slash = name != null ? name.lastIndexOf('/') : -1;
        folder = slash > 0 ? name.substring(0, slash) : null;
    }

    /**
     * A playlist is expandable when one of its tracks is remote: such a list is built and saved by
     * its playlist manager, and built again when the saved one has grown old. A list of local
     * tracks is built at once from the arrays.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.of(types[i]).isRemote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the random source that shuffling draws from, once.
     */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: a random one when shuffling, otherwise the following one. The end
     * of a track played with ONE_TRACK repeats it; past the last track the list starts again with
     * ALL_TRACKS, otherwise no track is current.
     */
    void next(ChangeReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            // The same track plays again.
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /**
     * Moves to the track before the current one; before the first comes the last with ALL_TRACKS,
     * otherwise the first stays.
     */
    void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * True for the same playlist, even as another instance, such as one loaded again from its file.
     */
    boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * True for the same playlist holding the very same track instances.
     */
    boolean contentEquals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && items.equals(playlist.items);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). The
     * playlist managers run it on their worker thread, where cancel() can stop it between tracks.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        private volatile State state = State.PENDING;
        public String id;
        public String name;
        public UpdateMode updateMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String description;
        public String artwork;
        public String version;
        public String category;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * The screen given builds the playlist, so its id is the screen's class name.
         */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when cancelled before the last track was added.
         */
        Playlist build() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.category = category;
            for (int i = 0; i < files.length; i++) {
                if (state == State.CANCELLED) {
                    return null;
                }
                playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.of(types[i])));
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * Reads or writes one playlist as a JSON file in the app's private files. The file carries the
     * time it was written, which tells the playlist's age.
     */
    public static class PlaylistStore {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a read.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file that is not a playlist leaves the store failed.
         */
        void read(Context context, String filename) throws IOException {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        Playlist toPlaylist(Context context) {
            Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                result.items.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.optString("uri", null), AudioItem.Type.of(track.optString("type"))));
            }
            return result;
        }

        void write(Context context, String filename) throws IOException {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("id", playlist.id);
                file.put("name", playlist.name);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("type", item.type.name().toLowerCase(Locale.US));
                    tracks.put(track);
                }
                file.put("tracks", tracks);
                text = file.toString();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
