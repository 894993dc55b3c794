package com.mivorio.dev886230.app1014075;

final class Audio574022$17 implements TrackInfoListener
{
    final Audio574022 owner;
	final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 shows the track info.
        owner.removeDialog(3);
        Audio574022.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            Audio574022 audio574022_1 = owner;
            owner.trackInfoArtist = "";
            audio574022_1.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio574022.access$5100(owner);
        // The flag is set before the dialog is shown.
        owner.showingTrackInfo = true;
        Audio574022.access$5500(owner);
        owner.showDialog(2);
    }

    Audio574022$17(Audio574022 audio574022, AudioItem audioitem)
    {
        owner = audio574022;
		item = audioitem;
    }
}
