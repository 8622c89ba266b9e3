/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ralvitro.ardila;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio353246 outer;
	
	TrackInfoErrorRunnable(Audio353246 activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);						
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
