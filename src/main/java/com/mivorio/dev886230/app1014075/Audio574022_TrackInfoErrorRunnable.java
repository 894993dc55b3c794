/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev886230.app1014075;

import android.widget.Toast;

final class Audio574022_TrackInfoErrorRunnable implements Runnable
{
    final Audio574027 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio574022_TrackInfoErrorRunnable(Audio574027 audio574027)
    {
        owner = audio574027;
    }
}
