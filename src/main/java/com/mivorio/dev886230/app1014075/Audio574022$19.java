package com.mivorio.dev886230.app1014075;

import android.widget.Toast;

final class Audio574022$19 implements Runnable
{
    final Audio574027 owner;

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio574022$19(Audio574027 audio574022)
    {
        owner = audio574022;
    }
}
