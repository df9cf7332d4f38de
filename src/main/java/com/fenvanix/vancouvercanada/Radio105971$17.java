/*
 * Fallback for when no track details are available: removes dialog 3, shows only the audio item's
 * title and description with every other trackInfo field blank, and opens dialog 2. Unlike the
 * details callback, access$5400 runs here before the fields are set.
 */
package com.fenvanix.vancouvercanada;

final class Radio105971$17 implements Runnable
{
  final Radio105971 radio;
  final AudioItem audioItem;

  Radio105971$17(Radio105971 radio105971, AudioItem paramAudioItem)
  {
    this.radio = radio105971;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio105971.access$5200(this.radio);
    Radio105971.access$5400(this.radio);
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    Radio105971.access$5000(this.radio);
    this.radio.trackInfoShowing = true;
    this.radio.showDialog(2);
  }
}
