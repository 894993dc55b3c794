/*
 * Fills the owner's track-info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast text. It then refreshes and shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev886230.app1014075;

final class Audio574025_ShowTrackInfoRunnable implements Runnable
{
    final Audio574027 owner;
	final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        // Here the dialog is prepared before the fields are filled, whereas the ready listener
        // prepares it after refreshTrackInfo.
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

    Audio574025_ShowTrackInfoRunnable(Audio574027 audio574027, AudioItem audioitem)
    {
        owner = audio574027;
		item = audioitem;
    }
}
