package com.elrerex.camilacabellosongs;

/**
 * The playback side of the playlist. This app has no playback code: it keeps the playlist that
 * Audio566762_PlaylistManager hands it.
 */
final class AudioService {

	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
