package com.elrerex.camilacabellosongs;

/**
 * The steps of Audio566762_PlaylistManager's work, as its status preference and broadcasts name them.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
