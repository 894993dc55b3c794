/*
 * Fills the owner's track info fields from the item's own title and description and blanks artist,
 * album, year and Shoutcast text. It then marks track info as showing and, after removing dialog
 * 3, shows dialog 2.
 */
package com.mivorio.dev886230.app1014075;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio574027 mOwner;
	final AudioItem mItem;

	ShowTrackInfoRunnable(Audio574027 audio, AudioItem item) {
		this.mOwner = audio;
		this.mItem = item;
	}

	@Override
	public final void run() {
		this.mOwner.removeDialog(3);
		this.mOwner.clearTrackInfoRequest();
		this.mOwner.prepareTrackInfoDialog();
		this.mOwner.trackInfoTitle = this.mItem.title;
		this.mOwner.trackInfoArtist = "";
		this.mOwner.trackInfoAlbum = "";
		this.mOwner.trackInfoYear = "";
		this.mOwner.trackInfoShoutcast = "";
		this.mOwner.trackInfoDescription = this.mItem.description;
		this.mOwner.refreshTrackInfo();
		this.mOwner.showingTrackInfo = true;
		this.mOwner.showDialog(2);

	}
}
