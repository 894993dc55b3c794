package com.mivorio.dev886230.app1014075;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio574027 mOwner;

  TrackInfoErrorRunnable(Audio574027 audio)
  {
    this.mOwner = audio;
  }
  
  @Override
  public final void run()
  {
    this.mOwner.removeDialog(3);
    // The duration value 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.mOwner, R.string.unable_to_get_track_info, 1).show();
  }
}
