/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched; the
 * callbacks run this task when metadata is missing.
 */
package com.ralvitro.ardila;

import android.widget.Toast;

final class Audio353266TrackInfoErrorTask implements Runnable {
	final Audio353266 owner;

	Audio353266TrackInfoErrorTask(Audio353266 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
