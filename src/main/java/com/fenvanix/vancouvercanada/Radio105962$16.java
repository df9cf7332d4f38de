package com.fenvanix.vancouvercanada;

final class Radio105962$16 implements TrackDetailsListener {
	
	final Radio105962 this$0;
	final AudioItem val$item;
	
	Radio105962$16(Radio105962 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackDetails trackInfo)
	{
		// Dialog 3 is closed before the info dialog 2 is shown.
		this$0.removeDialog(3);
		// The lookup task is released first, as showTrackInfo does.
		this$0.resetTrackInfoState();
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			// With no track info, empty strings are set so no field is left null.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfoDisplay();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
