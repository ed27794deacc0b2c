/*
 * Handles a finished track-info lookup for one AudioItem. It closes dialog 3 and drops the owner's
 * task, then fills the owner's track-info fields from the result, using empty strings when the
 * result is null. Finally it rebuilds the text and shows dialog 2.
 */
package com.elrerex.camilacabellosongs;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	private final Audio566762  owner;
	private final AudioItem item;

	ShowTrackInfoCallback(Audio566762 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);
		owner.forgetTrackInfoTask();

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.makeTrackInfoText();
		owner.showingTrackInfo = true;
		owner.dropTrackInfoDialog();
		owner.showDialog(2);
	}
}
