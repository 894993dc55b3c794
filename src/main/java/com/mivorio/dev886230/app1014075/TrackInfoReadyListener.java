/*
 * Copies a track info result into the owner's fields, always using the item's title and
 * description. When the result is null, artist, album and year are set to empty strings. Dialog 3
 * is removed first, and dialog 2 is shown last, after the fields are refreshed.
 */
package com.mivorio.dev886230.app1014075;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio574027 mOwner;
	final AudioItem mItem;

	TrackInfoReadyListener (Audio574027 audio, AudioItem item) {
		this.mOwner = audio;
		this.mItem = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.mOwner.removeDialog(3);
		this.mOwner.clearTrackInfoRequest();
		this.mOwner.trackInfoTitle = this.mItem.title;
		if (trackInfo != null) {
			this.mOwner.trackInfoArtist = trackInfo.artist;
			this.mOwner.trackInfoAlbum = trackInfo.album;
			this.mOwner.trackInfoYear = trackInfo.year;
		} else {
			this.mOwner.trackInfoArtist = "";
			this.mOwner.trackInfoAlbum = "";
			this.mOwner.trackInfoYear = "";
		}

		this.mOwner.trackInfoShoutcast = "";
		this.mOwner.trackInfoDescription = this.mItem.description;
		this.mOwner.refreshTrackInfo();
		this.mOwner.showingTrackInfo = true;
		this.mOwner.prepareTrackInfoDialog();
		this.mOwner.showDialog(2);

	}
}
