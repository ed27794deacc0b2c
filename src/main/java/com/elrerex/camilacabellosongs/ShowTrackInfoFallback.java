package com.elrerex.camilacabellosongs;

/**
 * Shows the track info dialog with only the item's own title and description, and all looked-up
 * fields blank.
 */
final class ShowTrackInfoFallback implements Runnable {

	private final Audio566762  owner;
	private final AudioItem item;

	ShowTrackInfoFallback(Audio566762 audio566762, AudioItem i) {
		this.owner = audio566762;
		this.item = i;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		Audio566762.access$4500(owner);
		Audio566762.access$4700(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio566762.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
