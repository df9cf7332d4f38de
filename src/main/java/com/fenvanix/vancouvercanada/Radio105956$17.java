/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking every other
 * trackInfo field; unlike the details listener, it calls access$5400 before setting the fields.
 */
package com.fenvanix.vancouvercanada;

final class Radio105956$17 implements Runnable {
    final Radio105956 this$0;
    final AudioItem ai;
    
    Radio105956$17(Radio105956 radio, AudioItem item) {
      this$0 = radio;
      ai = item;
    }
    
    @Override
    public final void run() {
      this$0.removeDialog(3);
      Radio105956.access$5200(this$0);
      Radio105956.access$5400(this$0);
      this$0.trackInfoTitle = ai.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = ai.description;
      Radio105956.access$5000(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }
}
