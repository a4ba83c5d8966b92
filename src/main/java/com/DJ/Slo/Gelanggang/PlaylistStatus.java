package com.DJ.Slo.Gelanggang;

/**
 * Step and outcome of a playlist manager's last job. The managers store it by name in their shared
 * preferences and send it by name in their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
