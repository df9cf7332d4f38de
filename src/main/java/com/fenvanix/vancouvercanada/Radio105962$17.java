package com.fenvanix.vancouvercanada;

final class Radio105962$17 implements Runnable {
	
	final Radio105962 this$0;
	final AudioItem val$item;
	
	Radio105962$17(Radio105962 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio105962.resetTrackInfoState(this$0);
		// Unlike the callback path, the dialog is prepared before the fields are set.
		Radio105962.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Only the item's own title and description are shown here; the other fields stay empty.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio105962.applyTrackInfoDisplay(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
