/*
 * Handles the result of a metadata lookup for one track by filling the activity's track-info
 * fields and showing dialog 2 after removing dialog 3. The title and description always come from
 * the item; a null result leaves artist, album and year empty, and the Shoutcast field is cleared
 * either way.
 */
package com.zenrizo.dhevyreggaecover;

final class Audio553356_MetadataListener
		implements TrackMetadataListener
{
	final Audio553356 activity;
	
	final AudioItem item;
	
	Audio553356_MetadataListener(Audio553356 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.endTrackInfoLookup();
		activity.showDialog(2);
	}
}
