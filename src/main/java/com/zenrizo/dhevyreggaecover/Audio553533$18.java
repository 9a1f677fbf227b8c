package com.zenrizo.dhevyreggaecover;

final class Audio553533$18
		implements Runnable
{
	final Audio553533 this$0;
	
	final AudioItem val$item;
	
	Audio553533$18(Audio553533 activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoViews();
		this$0.resetPlayerState();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
