/*
 * Runs playlist loading, expansion from resource arrays, and saving as queued work on the
 * IntentService worker thread, reporting each result as a local broadcast. Progress is kept in a
 * PlaylistStatus that setStatus writes both to a field and to SharedPreferences, so the static
 * helpers (readStatus, isLoading and the others) can query it from any component even when no
 * service instance exists. Cancellation arrives through onStartCommand on the main thread and
 * marks the volatile loader, expander and flag, which onHandleIntent checks after each step. The
 * loaded or expanded playlist is published through the static currentPlaylist just before its
 * success broadcast.
 */
package com.dalvofen.melody200.bestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

  /**
   * SharedPreferences file that holds the persisted status under the key "STATUS"; putStatus and
   * readStatus must use this same name to see each other's values.
   */
  private final static String PREFS_NAME =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager";

  /**
   * The action and broadcast strings all start with the value of getActionPrefix(); the extra keys
   * below use a different prefix and do not.
   */
  private final static String ACTION_LOAD =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.LOAD";
  private final static String ACTION_EXPAND =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.EXPAND";
  private final static String ACTION_SAVE =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.SAVE";
  private final static String ACTION_CANCEL =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
   * them.
   */
  private final static String BROADCAST_PLAYLIST_LOADED =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_PLAYLIST_EXPANDED =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_SAVED =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private final static String BROADCAST_ERROR =
      "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.ERROR";

  private final static String EXTRA_FILENAME =
      "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.FILENAME";
  private final static String EXTRA_MAX_AGE_MILLISECS =
      "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_STATUS =
      "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.STATUS";
  private final static String EXTRA_PLAYLIST_ID =
      "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.PLAYLIST_ID";
  private final static String EXTRA_FILES_RES_ID =
      "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID =
      "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID =
      "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dalvofen.melody200.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static so the playlist outlives a single service instance; other classes read it through
   * getCurrentPlaylist, and it is changed only by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand (main thread) and onDestroy read and cancel these while
   * onHandleIntent (worker thread) is using them.
   */
  private volatile Playlist.Builder playlistExpander;
  private volatile Playlist.Serializer playlistLoader;
  /**
   * broadcastError and broadcastPlaylistNotLoaded copy this field into EXTRA_STATUS, so setStatus
   * has to run before either is called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, in onStartCommand; once set, later intents handled by the same instance
   * take their cancelled branches.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;

  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is accepted
   * whatever its timestamp.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the load finished, was not cancelled and is young enough.
   * Example: maxAge 86,400,000 (one day) and a file timestamp 90,000,000 ms before now gives diff
   * > maxAge, so the status becomes STALE and null is returned. A timestamp later than now (diff <
   * 0) is treated as stale as well.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
    Playlist playlist = null;

    playlistLoader = new Playlist.Serializer();
    if (playlistLoader != null) {
      PlaylistStatus status;
      try {
        // Taken before the load, so the time spent loading does not count toward the playlist's
        // age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.Serializer.State.FAILED) {
          long diff = now - playlistLoader.timestamp;
          if (maxAgeMilliSeconds > 0L && (diff < 0L || diff > maxAgeMilliSeconds)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = new Playlist(playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (playlistLoader.state == Playlist.Serializer.State.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // On cancel this path returns without calling setStatus. The caller then sets
        // CANCELLED_LOADING.
        return playlist;
      }
      catch (FileNotFoundException e) {
        // A null return with NOT_FOUND or ERROR_LOADING set leads onHandleIntent to send the
        // not-loaded broadcast carrying that status.
        status = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(status);
    }

    return playlist;
  }

  /**
   * Reads the persisted value rather than the instance field, so it works from any ContextWrapper;
   * UNKNOWN is returned when nothing has been written yet. valueOf throws if the stored name
   * matches no enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(name);
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.dalvofen.melody200.bestsongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast; only a completed save returns early with SAVED and the saved broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.Serializer(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * putStatus uses commit(), which writes synchronously, so once this returns readStatus from
   * another thread sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell error kinds apart by EXTRA_STATUS (for example ERROR_LOADING versus
   * CANCELLED_LOADING). The filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading, so isLoading is true for the whole span of both a load and an
   * expansion.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method depends on this; onCreate runs before any onHandleIntent call, so it
    // is set by then.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; otherwise a pending or running load is marked
    // cancelled. An active expansion is cancelled in either case.
    if (status != PlaylistStatus.SAVING) {
      // Cancel a load that is still in progress.
      if (playlistLoader != null) {
        if (playlistLoader.state == Playlist.Serializer.State.PENDING ||
            playlistLoader.state == Playlist.Serializer.State.RUNNING) {
          playlistLoader.state = Playlist.Serializer.State.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.state == Playlist.Builder.State.PENDING ||
          playlistExpander.state == Playlist.Builder.State.RUNNING) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is absent; buildLoadIntent always
        // supplies 0.
        final long maxAgeMilliSeconds =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
          // Checked before the result, so a playlist that finished loading just as a cancel
          // arrived is dropped and reported as CANCELLED_LOADING.
          if (cancelled ||
              (playlistLoader != null && playlistLoader.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
          }
          else {
            broadcastPlaylistNotLoaded(filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // Start expanding the current playlist.
        setStatus(PlaylistStatus.EXPANDING);
        // Local copy so a concurrent setCurrentPlaylist cannot swap the playlist in the middle of
        // the expansion.
        Playlist curPlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (curPlaylist != null) {
          // Save the ID of the playlist to use with error broadcasts.
          final String playlistId = curPlaylist.id;
          final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still makes this true when the flag is set; savePlaylist then rejects
          // it and reports ERROR_SAVING after the expansion succeeds.
          final boolean toSave = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, curPlaylist.id);
          }
          else if (curPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander =
                  new Playlist.Builder(curPlaylist.id, curPlaylist.name);
              if (playlistExpander != null) {
                // The four arrays are passed together to addTracks, which pairs them up as each
                // track's file, title, description and type.
                final String[] files = resources.getStringArray(filesId);
                final String[] titles = resources.getStringArray(titlesId);
                final String[] descriptions = resources.getStringArray(descriptionsId);
                final String[] trackTypes = resources.getStringArray(trackTypesId);
                Playlist.Builder builder = playlistExpander;
                builder.description = curPlaylist.description;
                builder.author = curPlaylist.author;
                builder.image = curPlaylist.image;
                builder.genre = curPlaylist.genre;
                expandedPlaylist =
                    builder.
                        addTracks(files, titles, descriptions, trackTypes).
                        build();
              }
            }
          }
          // A cancelled expander wins over any result. On success the order is status EXPANDED,
          // AudioService notified, broadcast (which also makes it the current playlist), then the
          // optional save, which moves the status on to SAVED or ERROR_SAVING.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              broadcastPlaylistExpanded(expandedPlaylist);
            }
            if (toSave) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Start saving the current playlist.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist sets SAVING again itself and sends the saved or error broadcast.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending so receivers that call getCurrentPlaylist on receipt see the new
      // playlist.
      setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    setCurrentPlaylist(playlist);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
