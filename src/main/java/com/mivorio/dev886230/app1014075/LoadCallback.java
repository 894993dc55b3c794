/*
 * Passes track-info results for one AudioItem to its Audio574028 owner: a received task's
 * Shoutcast metadata is shown, and for error codes -3 and -1 the message is saved as the owner's
 * lastFailedUrl.
 */
package com.mivorio.dev886230.app1014075;

final class LoadCallback implements TrackInfoApi
{
	final Audio574028 owner;
	final AudioItem item;

	LoadCallback(final Audio574028 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfoTask<?> task)
	{
		owner.showTrackInfo(item, task.getShoutcastMetadata());
	}

	public final void onFailure(String message, int errorCode)
	{
		switch(errorCode)
		{
			case -3:
			// Both cases run the same assignment; any other code is ignored.
			case -1:
				owner.lastFailedUrl = message;
		}
	}
}
