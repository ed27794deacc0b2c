package com.elrerex.camilacabellosongs;

/**
 * Answers a track lookup on the main thread; trackInfo is null when the file has none of its values.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
