package com.elrerex.camilacabellosongs;

/**
 * One track in the audio cache: where its file is, its size, whether it has been downloaded, and
 * where its download stands.
 */
final class CacheItem {

	enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	int size;
	boolean downloaded;
	CacheState status = CacheState.READY;

	static CacheItem empty() {
		return new CacheItem();
	}
}
