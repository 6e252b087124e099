/*
 * Statuses are stored by name, so renaming or removing a constant leaves names saved earlier
 * matching nothing.
 */
package com.ixlevan.lisbonradios;

/**
 * Where a PlaylistManager is with its playlist; kept by name in its preferences and sent in its
 * broadcasts.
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
