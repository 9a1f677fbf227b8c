/*
 * Tells the user through a long toast that track info could not be fetched, and leaves the
 * activity's track-info fields as they were.
 */
package com.zenrizo.dhevyreggaecover;

import android.widget.Toast;

final class Audio553356_TrackInfoErrorRunnable
		implements Runnable
{
	final Audio553356 activity;
	
	Audio553356_TrackInfoErrorRunnable(Audio553356 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Removes dialog 3 and then shows the error.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
