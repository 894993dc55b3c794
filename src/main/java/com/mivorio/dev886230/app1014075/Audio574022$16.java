package com.mivorio.dev886230.app1014075;

final class Audio574022$16 implements TrackInfoApi
{
    final AudioItem item;
    final Audio574027 owner;

    Audio574022$16(Audio574027 audio574022, AudioItem audioitem)
    {
        owner = audio574022;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfoTask<?> task)
    {
        owner.onTrackInfoReady(item, task.getShoutcastMetadata());
    }

    public final void onStatus(String s_result, int substringPos)
    {
        // -3 and -1 keep the returned text as the owner's last bad HTML; -2 and other codes are
        // ignored.
        switch(substringPos)
        {
        case -2: 
        default:
            break;

        case -3: 
        case -1: 
            owner.lastFailedHtml = s_result;
            break;
        }
    }
}
