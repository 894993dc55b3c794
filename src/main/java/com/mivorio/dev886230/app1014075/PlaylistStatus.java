package com.mivorio.dev886230.app1014075;

/** What a PlaylistManager is doing or last did; kept by name in its preferences and broadcasts. */
public enum PlaylistStatus
{
	/**
	 * Renaming or removing a constant breaks statuses already saved under the old name.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
