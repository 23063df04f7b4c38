/*
 * Lists the states of loading, expanding and saving a playlist: in progress, done, error and, for
 * the first two, cancelled.
 */
package com.mivorio.dev452380.app449667;

/**
 * The state of a playlist manager's last job, kept in its shared preferences under "STATUS".
 */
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
