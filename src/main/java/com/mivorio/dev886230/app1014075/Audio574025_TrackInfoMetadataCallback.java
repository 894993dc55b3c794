/*
 * Connects a track-info request to its owner: a received task's shoutcast metadata goes to
 * onTrackInfoReady with the item the request was made for, and some status codes record the URL as
 * failed.
 */
package com.mivorio.dev886230.app1014075;

final class Audio574025_TrackInfoMetadataCallback implements TrackInfoApi
{
    final AudioItem item;
    final Audio574027 owner;

    Audio574025_TrackInfoMetadataCallback(Audio574027 audio574027, AudioItem audioitem)
    {
        owner = audio574027;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfoTask<?> task)
    {
        // The item is fixed by the constructor, so each callback instance serves exactly one
        // AudioItem.
        owner.onTrackInfoReady(item, task.getShoutcastMetadata());
    }

    public final void onStatus(String url, int status)
    {
        // -3 and -1 keep the URL as the owner's last failed URL; -2 and other codes are
        // ignored.
        switch(status)
        {
        case -2: 
        default:
            break;

        case -3: 
        case -1: 
            owner.lastFailedUrl = url;
            break;
        }
    }
}
