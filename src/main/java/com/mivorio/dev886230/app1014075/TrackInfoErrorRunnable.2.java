package com.mivorio.dev886230.app1014075;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio574028 owner;

	TrackInfoErrorRunnable(final Audio574028 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
