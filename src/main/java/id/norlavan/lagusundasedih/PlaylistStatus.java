/*
 * Constants are kept by name, so renaming one leaves a status saved under the old name matching no
 * constant.
 */
package id.norlavan.lagusundasedih;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands; kept by name in its shared
 * preferences.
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
