/*
 * Fills the owner's track info fields from loaded metadata for the item this callback was created
 * with, then shows dialog 2. Dialog 3 is removed and pending info cleared first. A null result
 * hands off to TrackInfoErrorTask instead, which leaves the title already set but the dialog not
 * shown.
 */
package com.ralvitro.ardila;

final class TrackInfoCallback implements InfoCallback {
	final Audio353258 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio353258 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackMetadata info) {
		this.owner.removeDialog(3);

		// Load the new info
		this.owner.clearPendingTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null result means the file could not be read: TrackInfoErrorTask tells the user.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			new TrackInfoErrorTask(this.owner).run();
			return;
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.prepareAlbumArt();
		this.owner.showingTrackInfo = true;
		this.owner.resetTrackInfoScroll();
		this.owner.showDialog(2);
	}

}
