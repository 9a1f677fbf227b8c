/*
 * Carries one TrackInfoFetcher request back to the activity that started it. The error path shows
 * nothing to the user; at most it stores the failing address in the activity's lastBadUrl field.
 */
package com.zenrizo.dhevyreggaecover;

/**
 * Passes fetched track info to the activity, together with the item this listener was created
 * with.
 */
final class Audio553533_StreamInfoListener implements TrackInfoFetcher.Listener
	{
		final Audio553533 activity;
		
		final AudioItem item;
		
		Audio553533_StreamInfoListener(Audio553533 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(ShoutcastInfo info)
		{
			activity.showTrackInfo(item, info);
		}
		
		@Override
		public final void onError(String address, int errorCode)
		{
			// Keeps the address only for an unreadable page or one that is no Shoutcast status.
			// Other errors leave lastBadUrl unchanged.
			if (errorCode == TrackInfoFetcher.ERROR_NOT_SHOUTCAST || errorCode == TrackInfoFetcher.ERROR_UNREADABLE) activity.lastBadUrl = address;
		}
	}
