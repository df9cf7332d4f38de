/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the
 * activity.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105952$18
  implements Runnable
{
  final Radio105952 activity;

  Radio105952$18(Radio105952 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
