/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev886230.app1014075;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Activity mOwner;

  TrackInfoErrorRunnable(Activity audio)
  {
    this.mOwner = audio;
  }
  
  @Override
  public final void run()
  {
    this.mOwner.removeDialog(3);
    Toast.makeText(this.mOwner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
