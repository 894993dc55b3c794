package com.mivorio.dev886230.app1014075;

final class Audio574022$18 implements Runnable
{
    final Audio574022 owner;
	final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the info dialog with just the item's title and description, clearing the other
        // fields.
        owner.removeDialog(3);
        Audio574022.access$5300(owner);
        Audio574022.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio574022.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio574022$18(Audio574022 audio574022, AudioItem audioitem)
    {
        owner = audio574022;
		item = audioitem;
    }
}
