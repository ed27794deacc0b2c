package com.elrerex.camilacabellosongs;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	private final Audio566762  owner;
	private final AudioItem item;

	ShowTrackInfoCallback(Audio566762 audio566762, AudioItem i) {
		this.owner = audio566762;
		this.item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		owner.removeDialog(3);
		Audio566762.access$4500(owner);

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with blank artist, album and year rather than
			// values left from an earlier track.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio566762.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio566762.access$4700(owner);
		owner.showDialog(2);
	}
}
