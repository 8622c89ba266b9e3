/*
 * Removes the owner's dialog 3 and shows a long toast that track info is unavailable; the
 * callbacks run this task when no metadata arrives.
 */
package com.ralvitro.ardila;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio353258 owner;

	TrackInfoErrorTask(Audio353258 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
