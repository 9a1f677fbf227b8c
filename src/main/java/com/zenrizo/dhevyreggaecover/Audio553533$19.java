package com.zenrizo.dhevyreggaecover;

import android.widget.Toast;

final class Audio553533$19
		implements Runnable
{
	final Audio553533 this$0;
	
	Audio553533$19(Audio553533 activity)
	{
		this.this$0 = activity;
	}
	
	@Override
	public final void run()
	{
		// Removes dialog 3 and then shows the error. Duration 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
