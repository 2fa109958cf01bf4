/*
 * Turns track arrays or a saved JSON file into an immutable Playlist. A Builder collects tracks,
 * possibly while another thread cancels it, and build() copies them into the playlist. A
 * Serializer reads the JSON text into its private json field, and the public constructor then
 * takes the fields from there, so a load must finish before that constructor runs. save writes the
 * same layout with a fresh timestamp. Both helpers use a synchronized setState/start so that a
 * CANCELLED state set by another thread is never overwritten.
 */
package com.dalvofen.melody200.bestsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its descriptive fields and its tracks. A Builder makes one from track lists, and a
 * Serializer loads and saves one as JSON in the app's private files.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String description;
    public final String author;
    public final String image;
    public final String genre;
    /**
     * The list is unmodifiable, and build() copies it from the builder.
     */
    public final List<Track> tracks;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Makes the playlist that the serializer loaded.
     */
    public Playlist(Serializer serializer, Context context) {
        JSONObject json = serializer.json;
        // org.json's put drops a key whose value is null, so a null field saved by save is missing
        // here and reads back as null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        image = json.optString("image", null);
        genre = json.optString("genre", null);
        List<Track> loaded = new ArrayList<>();
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject track = array.optJSONObject(i);
            // The one-argument optString returns "" for a missing key, so a track field saved as
            // null comes back as "", not null.
            loaded.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
        tracks = Collections.unmodifiableList(loaded);
    }

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        author = builder.author;
        image = builder.image;
        genre = builder.genre;
        // The copy keeps tracks that a later addTracks call adds to the builder out of this
        // playlist.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Builds a playlist from its fields and track lists. cancel() may be called from another thread
     * while addTracks runs; adding stops once it is cancelled.
     */
    public static class Builder {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the addTracks loop on its next
         * step.
         */
        public volatile State state = State.PENDING;
        public String description;
        public String author;
        public String image;
        public String genre;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Only a builder that has not finished can be cancelled; calling it after build() changes
         * nothing.
         */
        public synchronized void cancel() {
            if ((state == State.PENDING) || (state == State.RUNNING)) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track per index of the four arrays.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each index of files must have an entry in the other three arrays.
            start(State.RUNNING);
            // A cancel stops adding at the next index, and the tracks already added stay.
            for (int i = 0; (i < files.length) && ! isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled builder keeps CANCELLED here yet still returns a playlist of the tracks
            // added so far.
            start(State.FINISHED);
            return new Playlist(this);
        }

        /**
         * The check and the write happen under the same lock as cancel(), so a cancel can't be
         * lost between them.
         */
        private synchronized void start(State next) {
            if (! isCancelled()) {
                state = next;
            }
        }
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a name. timestamp is the
     * time the file was saved. The state may be set to CANCELLED from another thread while a load
     * runs.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /**
         * Set by load from the file, or by save to the time it wrote.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Stays null until a load or save gets this far, which the public Playlist constructor
         * relies on.
         */
        private JSONObject json;

        public Serializer() {
            this(null);
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException, with state
         * FAILED, when it can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                String text = AudioCacheMap.readText(in);
                // After a cancel, this returns with json still null and the state left CANCELLED,
                // not FINISHED.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
            setState(State.FINISHED);
        }

        public void save(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is taken before the data is written, so it is already updated even
                // if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("image", playlist.image)
                        .put("genre", playlist.genre)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
            setState(State.FINISHED);
        }

        /**
         * A cancelled serializer stays cancelled.
         */
        private synchronized void setState(State next) {
            // CANCELLED is final: a later RUNNING, FINISHED or FAILED is ignored.
            if (! isCancelled()) {
                state = next;
            }
        }
    }
}
