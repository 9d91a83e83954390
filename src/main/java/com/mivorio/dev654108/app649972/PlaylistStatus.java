package com.mivorio.dev654108.app649972;

/**
 * What a playlist manager last did or is doing; the managers store its name in their shared
 * preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    /**
     * Each step has in-progress, done, error and cancelled states; names are stored, so renaming a
     * constant orphans stored values.
     */
    LOADING,
    /** The saved file was loaded and is within the maximum age. */
    FRESH,
    /** The saved file is older than the maximum age; it is not used. */
    STALE,
    /** There is no saved file. */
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
