/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105971$18 implements Runnable
{
  final Radio105971 radio;

  Radio105971$18(Radio105971 radio105971)
  {
    this.radio = radio105971;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
