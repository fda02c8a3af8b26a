/*
 * Load, expand and save states of a playlist; each step has a running, a finished and an error
 * value, and loading and expanding also have a cancelled one.
 */
package com.soldeno.sabyan.gambus;

/** What a playlist manager last did with its playlist; persisted by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
