package com.dalvofen.melody200.bestsongs;

/**
 * The app's player side, which the playlist manager tells about playlists. It keeps the playlist
 * it is handed last as the one the player plays.
 */
public class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen on another. Null until one is handed over.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
