/*
 * Runs PlaylistManager's intents under Robolectric as Android would run an IntentService, and
 * checks the broadcasts each intent sends together with the status it leaves in preferences. A
 * playlist with one track is saved and loaded back field by field; loads are checked for stale,
 * missing, unnamed and unparsable files; an expansion from resource arrays is saved and loaded; a
 * save without a name fails; a cancel stops loads and expansions; and the status queries are
 * checked against statuses written straight into preferences. The current playlist is static, so
 * each test starts by clearing it.
 */
package com.dalvofen.melody200.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions, broadcasts and the preferences file all use this prefix; the preferences name is
     * the prefix without its trailing dot.
     */
    private static final String PREFIX = "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
    private static final String EXTRA = "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.";

    private final Application application = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test, so each test starts without one.
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts = ServiceRunner.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private Intent intent(String action) {
        // An explicit intent, so ServiceRunner can find the service class from its component.
        return new Intent(PREFIX + "action." + action, null, application, PlaylistManager.class);
    }

    /** Runs the intent as Android runs an IntentService; gives the broadcasts' actions and the stored status. */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        ServiceRunner.run(intent);
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Cuts off the prefix and "broadcast.", so "…broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            actions.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        // The stored status always comes last, so each expected list ends with a status name such
        // as "SAVED".
        actions.add(PlaylistManager.readStatus(application).name());
        return actions;
    }

    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder("id-1", "Best songs");
        builder.description = "A few songs";
        builder.author = "Someone";
        builder.image = "cover.png";
        builder.genre = "Pop";
        // The four arrays are parallel: one track from each array's first element.
        return builder.addTracks(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "Song A" }, new String[] { "audio" }).build();
    }

    @Test
    public void aSavedPlaylistLoadsBackFresh() {
        PlaylistManager.setCurrentPlaylist(playlist());
        // SAVE writes the current playlist to best.json; it is then cleared so the load below must
        // read it from the file.
        assertEquals(List.of("PLAYLIST_SAVED", "SAVED"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", "best.json")));
        PlaylistManager.setCurrentPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED", "FRESH"), run(PlaylistManager.buildLoadIntent(application, "best.json")));
        // The load broadcast carries the playlist's id and the file it came from.
        assertEquals("id-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("best.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        // Loading also hands the same object to AudioService.
        assertSame(loaded, AudioService.playlist);
        assertEquals(List.of("Best songs", "A few songs", "Someone", "cover.png", "Pop"),
                List.of(loaded.name, loaded.description, loaded.author, loaded.image, loaded.genre));
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(List.of("a.mp3", "A", "Song A", "audio"), List.of(track.file, track.title, track.description, track.trackType));
    }

    @Test
    public void loadReportsStaleMissingAndEmptyFiles() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // The file is then at least 20ms old, older than the 10ms maximum age, so the load reports
        // STALE and loads nothing.
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "STALE"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "NOT_FOUND"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json")));
        // An empty file name sends ERROR, while an unparsable file below sends
        // PLAYLIST_NOT_LOADED; both leave ERROR_LOADING.
        assertEquals(List.of("ERROR", "ERROR_LOADING"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        try (java.io.OutputStream out = application.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "ERROR_LOADING"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json")));
    }

    @Test
    public void expandAddsTheArraysTracksThenSaves() {
        PlaylistManager.setCurrentPlaylist(playlist());
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json");
        // With SAVE_AFTER_EXPANDING the expansion is followed by a save in the same run, so both
        // broadcasts arrive before the SAVED status.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "SAVED"), run(expand));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The expanded playlist has 3 tracks and keeps the author of the playlist it grew from;
        // the saved file loads back with the same 3 tracks.
        assertEquals(3, expanded.tracks.size());
        assertEquals("Someone", expanded.author);
        assertEquals(List.of("PLAYLIST_LOADED", "FRESH"), run(PlaylistManager.buildLoadIntent(application, "expanded.json")));
        assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());

        PlaylistManager.setCurrentPlaylist(null);
        // Without a current playlist the same expansion fails with ERROR_EXPANDING.
        assertEquals(List.of("ERROR", "ERROR_EXPANDING"), run(expand));
    }

    @Test
    public void saveWithoutAFilenameFails() {
        PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(List.of("ERROR", "ERROR_SAVING"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", "")));
    }

    @Test
    public void cancelStopsLoadsAndExpansions() {
        PlaylistManager.setCurrentPlaylist(playlist());
        // Created but not started, so the test can call onStartCommand and onHandleIntent on the
        // same instance.
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class).create().get();
        // The CANCEL command reaches the instance before the work, and both the load and the
        // expansion below end with a cancelled status.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", "any.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(application));
        manager.onHandleIntent(intent("EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(application));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(application));
        String[] statuses = { "LOADING", "EXPANDING", "SAVING", "FRESH" };
        // One row for each status: isLoading, isExpanding and isSavingOrExpanding. EXPANDING also
        // counts as loading, SAVING only as saving, and FRESH as none of them.
        boolean[][] expected = { { true, false, false }, { true, true, true }, { false, false, true }, { false, false, false } };
        for (int i = 0; i < statuses.length; i++) {
            // The status is written straight into the manager's preferences under "STATUS", and
            // commit() writes it before the queries read it.
            application.getSharedPreferences("com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(expected[i][0], PlaylistManager.isLoading(application));
            assertEquals(expected[i][1], PlaylistManager.isExpanding(application));
            assertEquals(expected[i][2], PlaylistManager.isSavingOrExpanding(application));
        }
    }
}
