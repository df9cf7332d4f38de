/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.fenvanix.vancouvercanada;

import android.widget.Toast;

final class Radio105945$18 implements Runnable {

  final Radio105945 owner;

  Radio105945$18(Radio105945 owner_) {
    this.owner = owner_;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
