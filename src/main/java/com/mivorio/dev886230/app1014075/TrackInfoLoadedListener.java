/*
 * When track info arrives, removes dialog 3, clears the request and fills the owner's track-info
 * fields from the item and the received TrackInfo, then refreshes, prepares and shows dialog 2.
 */
package com.mivorio.dev886230.app1014075;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio574028 owner;
	final AudioItem item;

	TrackInfoLoadedListener(final Audio574028 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();

		owner.trackInfoTitle = item.title;
		
		// A null TrackInfo still opens the dialog, with blank artist, album and year, so the title
		// and description are shown either way.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		
		// Unlike ShowTrackInfoTask, prepareTrackInfoDialog runs here after the fields are set and
		// refreshed.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}


}
