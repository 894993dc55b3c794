/*
 * Shows the result of a track-info lookup. The owner's fields take the item's title and
 * description and the result's artist, album and year, and the shoutcast text is blanked. The
 * dialog is then prepared and shown as dialog 2 after dialog 3 is removed.
 */
package com.mivorio.dev886230.app1014075;

final class Audio574022_TrackInfoReadyListener implements TrackInfoListener
{
    final Audio574027 owner;
	final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio574022_TrackInfoReadyListener(Audio574027 audio574027, AudioItem audioitem)
    {
        owner = audio574027;
		item = audioitem;
    }
}
