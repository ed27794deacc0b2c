package com.elrerex.camilacabellosongs;

/**
 * One track of a playlist: the URL of its file or stream, its title and description, and its type
 * from the track-types array.
 */
final class AudioItem {

	final String file;
	final String title;
	final String description;
	final String type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
