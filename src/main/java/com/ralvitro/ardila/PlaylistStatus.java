/*
 * Because a status is stored by name, renaming a constant leaves values stored under the old name
 * without a match.
 */
package com.ralvitro.ardila;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE, stored by name in its preferences.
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
