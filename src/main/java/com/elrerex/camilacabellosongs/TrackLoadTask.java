package com.elrerex.camilacabellosongs;

/**
 * What loads tracks into the cache, and tells of each change of a track's cache state.
 */
interface TrackLoadTask {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
