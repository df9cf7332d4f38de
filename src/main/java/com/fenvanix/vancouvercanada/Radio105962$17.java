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
		this$0.resetTrackInfoState();
		// Unlike the callback path, the item is released before the fields are set.
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		// Only the item's own title and description are shown here; the other fields stay empty.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfoDisplay();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
