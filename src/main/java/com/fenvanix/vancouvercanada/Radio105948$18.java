/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105948$18 implements Runnable
{
  final Radio105948 outer;

  Radio105948$18(Radio105948 this$0)
  {
    outer = this$0;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
