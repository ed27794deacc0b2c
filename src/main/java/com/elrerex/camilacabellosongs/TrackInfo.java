package com.elrerex.camilacabellosongs;

/**
 * What a track's file says of it; a value it lacks is null.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
