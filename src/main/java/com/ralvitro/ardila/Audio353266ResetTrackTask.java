/*
 * Shows the owner's track info dialog for an item without looked-up metadata. Dialog 3 is removed,
 * pending info and scroll are reset, and the metadata fields are blanked so that only the item's
 * title and description remain; then dialog 2 is shown.
 */
package com.ralvitro.ardila;

final class Audio353266ResetTrackTask implements Runnable {
	final Audio353266 owner;
	final AudioItem item;

	Audio353266ResetTrackTask(Audio353266 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearPendingTrackInfo();
		this.owner.resetTrackInfoScroll();
		// Reset the track info fields
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.prepareAlbumArt();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
