/*
 * Runs when no metadata can be had for a track: it removes dialog 3 and shows dialog 2 with only
 * the item's title and description. Artist, album, year and the Shoutcast field are left empty.
 */
package com.zenrizo.dhevyreggaecover;

final class Audio553356_NoMetadataRunnable
		implements Runnable
{
	final Audio553356 activity;
	
	final AudioItem item;
	
	Audio553356_NoMetadataRunnable(Audio553356 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.endTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
