package com.zenrizo.dhevyreggaecover;

/**
 * Passes fetched track info to the activity, together with the item this listener was created
 * with.
 */
final class Audio553533$16 implements TrackInfoFetcher.Listener
	{
		final Audio553533 this$0;
		
		final AudioItem val$item;
		
		Audio553533$16(Audio553533 activity, AudioItem audioitem)
		{
			this.this$0 = activity;
			val$item = audioitem;
		}
		
		@Override
		public final void onTrackInfo(ShoutcastInfo trackinfo)
		{
			this$0.showTrackInfo(val$item, trackinfo);
		}
		
		@Override
		public final void onError(String html, int errorCode)
		{
			// Keeps the html only for error codes -3 and -1. Other errors leave lastBadHtml
			// unchanged.
			if (errorCode == -3 || errorCode == -1) this$0.lastBadHtml = html;
		}
	}
