package com.dalvofen.melody200.bestsongs;

/**
 * The playlist manager's last status, also stored in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so a rename breaks readStatus on values already saved.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
