package com.fenvanix.vancouvercanada;

final class Radio105962$16 implements TrackInfoCallback {
	
	final Radio105962 this$0;
	final AudioItem val$item;
	
	Radio105962$16(Radio105962 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before the info dialog 2 is shown.
		this$0.removeDialog(3);
		// Resetting first keeps fields from an earlier track from showing when these are assigned
		// below.
		Radio105962.resetTrackInfoState(this$0);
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
		Radio105962.applyTrackInfoDisplay(this$0);
		this$0.showingTrackInfo = true;
		Radio105962.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
