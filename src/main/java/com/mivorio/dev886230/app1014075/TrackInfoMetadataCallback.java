package com.mivorio.dev886230.app1014075;

final class TrackInfoMetadataCallback implements TrackInfoApi {
	final Audio574027 mOwner;
	final AudioItem mItem;

	TrackInfoMetadataCallback (Audio574027 audio574027, AudioItem item) {
		this.mOwner = audio574027;
		this.mItem = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfoTask<?> task) {
		this.mOwner.onTrackInfoReady(this.mItem, task.getShoutcastMetadata());
	}

	public final void onFailure(String url, int status) {
		// Only statuses -3 and -1 keep the URL on the owner; all other failures are
		// ignored.
		switch (status) {
			case -3:
			case -1:
				this.mOwner.lastFailedUrl = url;
				break;
		}

	}
}
