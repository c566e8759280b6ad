package com.brilaRia.aghanimasnawa;

/**
 * The step a playlist manager last reached. The managers store its name() in their shared
 * preferences and send it in their broadcasts, so a name once used must not change.
 */
public enum PlaylistStatus {
    /**
     * Since name() is stored, not ordinal(), constants may be reordered but never renamed.
     */
    UNKNOWN,
    // Loading: FRESH when the playlist was read, STALE when it was older than the max age.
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
