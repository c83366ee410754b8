package com.weldero.nispeyhussle;

// Status of the playlist managers' last step. Its name() is kept in their preferences and sent in
// their broadcasts, so the constants must keep their names.
public enum PlaylistStatus {
    /**
     * Renaming a constant makes valueOf() throw on a name that is already stored.
     */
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
