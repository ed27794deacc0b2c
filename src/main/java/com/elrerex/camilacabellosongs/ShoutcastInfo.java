package com.elrerex.camilacabellosongs;

/**
 * What a Shoutcast server's 7.html says of its stream that the track info dialog shows.
 */
final class ShoutcastInfo {

	final int currentListeners;
	final int bitrate;
	final String songTitle;

	ShoutcastInfo(int currentListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}
}
