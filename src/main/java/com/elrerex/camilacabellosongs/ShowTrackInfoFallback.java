/*
 * Runnable that closes dialog 3 and drops the owner's pending task and dialog. It then shows
 * dialog 2 with only the item's title and description, clearing the other track-info fields.
 */
package com.elrerex.camilacabellosongs;

final class ShowTrackInfoFallback implements Runnable {

	private final Audio566762  owner;
	private final AudioItem item;

	ShowTrackInfoFallback(Audio566762 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.forgetTrackInfoTask();
		owner.dropTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.makeTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
