/*
 * When run, removes dialog 3, clears the track-info request, sets the owner's fields to the item's
 * title and description with blank artist, album, year and Shoutcast text, then refreshes and
 * shows dialog 2.
 */
package com.mivorio.dev886230.app1014075;

final class ShowTrackInfoTask implements Runnable
{
	final Audio574028 owner;
	final AudioItem item;

	ShowTrackInfoTask(final Audio574028 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.clearTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
