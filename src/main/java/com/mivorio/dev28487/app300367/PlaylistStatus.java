/*
 * Names each stage and outcome of a playlist manager's load, expand and save work, starting from
 * UNKNOWN.
 */
package com.mivorio.dev28487.app300367;

/** Where a playlist manager's last LOAD, EXPAND or SAVE stands; kept by name in its preferences. */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
